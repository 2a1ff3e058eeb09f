/*
 * Lets the user write a message with a group, title, content and file attachments, then saves it
 * either into the local database (offline) or by uploading each attachment and creating the
 * message on the server (online). Attachments come from a file-selection command, the image
 * picker, the camera or a sound recorder, and reach the shared m_fileList through onActivityResult
 * and setData. doSubmit starts an async task whose id (OFFLINE_SUBMIT or 1) picks the branch in
 * doAsyncTask, and doUpdateWindow then opens the message preview or shows the error. The
 * attachment list outlives the view: saveData and restoreData carry it, myOnStop copies edited row
 * titles into its entries, and a file arriving before the list exists waits in m_tempFile.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskSetting;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFHttpErrorHandler;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.util.UIFFileUtil;
import com.melvalor.android.engine.validate.UIFInputValidationEntity;
import com.melvalor.android.engine.validate.UIFInputValidationResult;
import com.melvalor.android.engine.view.dialog.UIFDialogTask;
import com.melvalor.android.engine.view.list.UIFListView;
import com.melvalor.android.engine.view.spinner.UIFSpinnerView;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MediaEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.UploadFileInfo;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.service.ProgressListener;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.service.UploadFileServiceUtil;
import com.melvalor.msg.system.MsgBodyWithTopBottomSubmittableFragment;
import com.melvalor.msg.system.MsgSystemManager;
import com.melvalor.msg.util.DataBaseUtility;
import com.melvalor.msg.util.FileUtility;
import com.melvalor.msg.util.Utility;
import com.melvalor.msg.view.MyListView;
import com.melvalor.msg.view.MyListViewAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Implements UIFAsyncTaskAction so the submit work runs through doAsyncTask and doUpdateWindow,
 * and ProgressListener so ServerService can report uploaded bytes to informProgress.
 */
public class MsgNewMsgFragment extends MsgBodyWithTopBottomSubmittableFragment implements
		UIFAsyncTaskAction ,ProgressListener{
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; they
	 * only need to differ from each other.
	 */
	public static final int RESULT_LOAD_IMAGE = 100;
	public static final int RESULT_CAMERA_IMAGE = 200;
	public static final int RESULT_RECORD_SOUND= 300;

	/**
	 * Task id for the offline save; the online upload uses the literal id 1, so the two values
	 * must stay distinct for the switches in doAsyncTask and doUpdateWindow.
	 */
	public static final int OFFLINE_SUBMIT = 10;

	/**
	 * Created once in myOnCreateView and then reused when the view is rebuilt; it is null before
	 * the first view exists, which is why setData and checkInputValidation test it.
	 */
	protected UIFListView m_fileList = null;
	protected boolean m_attachShown = true;

	/**
	 * Snapshot taken in myOnStop; m_groupEntity is read back in myOnCreateView to restore the
	 * spinner selection.
	 */
	protected String m_content;
	protected String m_title;
	protected MsgGroupEntity m_groupEntity;

	/**
	 * Each command name is qualified with the current package and later sent through
	 * getCommandTransferManager().command.
	 */
	public MsgNewMsgFragment(final UIFCommand cmd,
			final UIFApplicationActivity act) {
		super(cmd, act);

		m_command_selfile = UIFCommand.getFullCommandName(
				this.getCurrentPackage(), "COMMAND_MENU2_NEWMSG_SELFILE");
		m_command_preview_image = UIFCommand.getFullCommandName(
				this.getCurrentPackage(), "COMMAND_NEWMSG_PREVIEWIMAGE");
		m_command_preview_audio = UIFCommand.getFullCommandName(
				this.getCurrentPackage(), "COMMAND_NEWMSG_PREVIEWAUDIO");
		m_command_preview_video = UIFCommand.getFullCommandName(
				this.getCurrentPackage(), "COMMAND_NEWMSG_PREVIEWVIDEO");

		m_command_preview_msg = UIFCommand.getFullCommandName(this.getCurrentPackage(),
				"COMMAND_MSG_MSG_PREVIEW");

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected View myOnCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View body = super.myOnCreateView(inflater, container,
				savedInstanceState);


		UIFSpinnerView groupView = (UIFSpinnerView) body.findViewById(R.id.view_body_grouplist);
		// The spinner lists every group from MsgManager; the selection saved by myOnStop wins,
		// otherwise the default group is preselected.
		List groups = (List) MsgManager.getInstance().getAllGroups().getData();
		groupView.setDataList(groups, getInflater());
		    if (this.m_groupEntity !=null){
				groupView.setData(this.m_groupEntity);
			}else{
				groupView.setData(MsgManager.getInstance().getDefaultGroup());
			}
		    
		findViewById(R.id.view_body_localfile).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(final View src) {
						getCommandTransferManager().command(
								MsgNewMsgFragment.this.m_command_selfile, null);

					}
				});

		findViewById(R.id.view_body_image).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(final View src) {

						// The picker returns a content Uri, which onActivityResult turns into a
						// file path through getUriPath.
						final Intent i = new Intent();
						
						i.setType("image/*");
					    i.setAction(Intent.ACTION_GET_CONTENT);
					    i.addCategory(Intent.CATEGORY_OPENABLE);
					    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


						MsgNewMsgFragment.this.startActivityForResult(i,
								MsgNewMsgFragment.RESULT_LOAD_IMAGE);

					}
				});

		findViewById(R.id.view_body_recorder).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(final View src) {
						// A fresh numbered .amr file is made empty before launch so the recorder
						// can write into it. If the recorder returns no Uri, onActivityResult
						// falls back to getCurrentSoundTempFile, so soundTempNum must not change
						// between launch and result. getNextSoundTempFile already skips existing
						// names, so the delete branch only runs if the file appeared after that
						// check.
						File f = getNextSoundTempFile();
						if(!f.exists()){
							try {
								f.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}else{
							f.delete();
							try {
								f.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						

						Uri capturedImageUri =Uri.fromFile(f);
						// 创建Intent，准备打开录音程序
						Intent i = new Intent( MediaStore.Audio.Media.RECORD_SOUND_ACTION);
						// 录音结果存储在capturedImageUri中
						i.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
						// 根据Intent调用录音程序
						MsgNewMsgFragment.this.startActivityForResult(i,
								MsgNewMsgFragment.RESULT_RECORD_SOUND);

					}
				});

		findViewById(R.id.view_body_camera).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(final View src) {
						 // Same scheme as the recorder, with the .jpg counter;
						 // getCurrentImageTempFile names this file again when the camera returns
						 // no Uri.
						 File f = getNextImageTempFile();
						 if(!f.exists()){
							try {
								f.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						 }else{
							f.delete();
							try {
								f.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						 }

						Uri capturedImageUri =Uri.fromFile(f);


						// 创建Intent，准备打开摄像机或照像机
						Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// 调用 putExtra（）方法表示点击相机的拍照按钮返回图片并且存储在capturedImageUri中
						i.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
						// 根据Intent调用照相程序
						MsgNewMsgFragment.this.startActivityForResult(i,
								MsgNewMsgFragment.RESULT_CAMERA_IMAGE);

					}
				});

		// Data list

		ViewGroup list = (ViewGroup) this.findViewById(R.id.view_body_filelist);
		// Rows go into the list view group, which sits inside this scroll view.
		ScrollView sView = (ScrollView) this.findViewById(R.id.view_body_filelist_container);
		
		// On first creation the list gets a new adapter and empty data, and a file stored in
		// m_tempFile by setData before the list existed is added and cleared. On later creations
		// the existing list, with its entries, is only rebound to the new parent views.
		if (this.m_fileList == null) {
			MyFileListViewAdapter folderViewAdapter = this.new MyFileListViewAdapter(
					inflater);
			this.m_fileList = new MyListView(sView,list,folderViewAdapter, inflater);
			this.m_fileList.setDatas(new ArrayList());
			if (this.m_tempFile != null) {
				this.m_fileList
						.addData(new UploadFileInfo(this.m_tempFile));
				this.m_tempFile = null;
			}
		} else {
			this.m_fileList.resetParentView(sView,list);
		}

		// Must run after m_fileList exists, since it reads the attachment count.
		this.setAttatchAreaStatus();

		TextView s = (TextView) findViewById(R.id.view_body_attatch_summary);
		s.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View src) {
				if (m_attachShown) {
					m_attachShown = false;
				} else {
					m_attachShown = true;
				}
				setAttatchAreaStatus();

			}
		});
		return body;
	}

	/**
	 * The summary text always shows the current attachment count, so this is called after every
	 * add and remove. Expanded, the area is shown and setAreaHight is applied to the list
	 * container with 30; collapsed, the area is set to GONE so it takes no space.
	 */
	private void setAttatchAreaStatus() {
		TextView s = (TextView) findViewById(R.id.view_body_attatch_summary);
		View v = findViewById(R.id.view_body_attatch_area);
		int num = this.m_fileList.getSize();
		if (this.m_attachShown) {
			s.setText("- 目前有" + num + "个附件，点击隐藏");
			this.setAreaHight(R.id.view_body_filelist_container, 30);
			v.setVisibility(View.VISIBLE);
		} else {
			s.setText("+ 目前有" + num + "个附件，点击查看/添加新附件");
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Before the view goes away, the form values are copied into fields, and resetViewDatas lets
	 * the adapter's resetViewData write each row's edited title into its UploadFileInfo, so
	 * renamed titles survive the view being rebuilt.
	 */
	@Override
	protected void myOnStop() {
		Log.i("TAG", "--myOnStart");
    
		this.m_groupEntity = this.getGroup();
		this.m_title = this.getTitle();
		this.m_content = this.getContent();
	
		this.m_fileList.resetViewDatas();

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		try{
			super.onActivityResult(requestCode, resultCode, data);
	
			// For picked images the path comes from the MediaStore DATA column; the title is left
			// empty so the row shows the file name.
			if (requestCode == MsgNewMsgFragment.RESULT_LOAD_IMAGE
					&& resultCode == this.getActivity().RESULT_OK) {
				Uri selectedImage = data.getData();
			    String picturePath = this.getUriPath(selectedImage);
			    String title="";
			    
			    this.setData(title, new File(picturePath));
				
			}else if (requestCode == MsgNewMsgFragment.RESULT_CAMERA_IMAGE
					&& resultCode == this.getActivity().RESULT_OK) {
					
				// A returned Uri is used through getPath directly, not through the content
				// resolver; without one, the temp file created at launch holds the photo.
				if(data!=null&&data.getData()!=null){
					Uri selectedImage = data.getData();
					String picturePath = selectedImage.getPath();
					String title="";
					this.setData(title, new File(picturePath));
						
				} else{
					// 没有返回Uri时使用拍照前创建的临时文件
					File image = this.getCurrentImageTempFile();
					String title="";
					this.setData(title, image);						
				}
						
			} else if (requestCode == MsgNewMsgFragment.RESULT_RECORD_SOUND
					&& resultCode == this.getActivity().RESULT_OK) {
				
				// A returned audio Uri is resolved through getUriPath; without one, the numbered
				// .amr file made before launch is used.
				if(data!=null&&data.getData()!=null){
					Uri selectedAudio = data.getData();
				    
				    String audioPath = this.getUriPath(selectedAudio);		

				    String title = "";

				    this.setData(title, new File(audioPath));
					
				}else{
					File sound = this.getCurrentSoundTempFile();
					String title="";
					this.setData(title, sound);

				}

				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	 
	 /**
	  * Counters start at 0 and are bumped before each launch past any file already there (it may be
	  * the attachment of a message saved offline), so the first files are msg1.jpg and msg1.amr.
	  * Images and sounds share the "msg" prefix and differ only by extension.
	  */
	 private int imgTempNum=0;
	 private int soundTempNum=0;
	 /**
	  * Example: with msg1.jpg and msg2.jpg on disk and imgTempNum at 0, the counter goes to 1, the
	  * loop finds msg1 and then msg2 taken, and msg3.jpg is returned with imgTempNum left at 3.
	  */
	 public File getNextImageTempFile(){
		 this.imgTempNum++;
		 while(getCurrentImageTempFile().exists()) this.imgTempNum++;
		 return new File(FileUtility.getApplicationPath(),"msg"+this.imgTempNum+".jpg");
	 }
	 /**
	  * Names the file for the counter's current value without advancing it.
	  */
	 public File getCurrentImageTempFile(){
		 return new File(FileUtility.getApplicationPath(),"msg"+this.imgTempNum+".jpg");
	 }
	 public File getNextSoundTempFile(){
		 this.soundTempNum++;
		 while(getCurrentSoundTempFile().exists()) this.soundTempNum++;
		 return new File(FileUtility.getApplicationPath(),"msg"+this.soundTempNum+".amr");
	 }
	 public File getCurrentSoundTempFile(){
		 return new File(FileUtility.getApplicationPath(),"msg"+this.soundTempNum+".amr");
	 }
	 
	 /**
	  * Reads the DATA column of the first row the content resolver returns for the Uri; a null Uri
	  * gives an empty string, and the cursor is closed even when reading fails.
	  */
	 public String getUriPath(Uri uri){
		 String filePath="";
		 if (uri!=null){
			    String[] filePathColumn =  { MediaStore.MediaColumns.DATA };
	
			    Cursor cursor = this.getActivity().getContentResolver().query(uri,
			                       filePathColumn, null, null, null);
			    try {
			    	cursor.moveToFirst();
			    	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			    	filePath = cursor.getString(columnIndex);
			    } finally {
			    	cursor.close();
			    }
		 }
		 return filePath;
	 }
	 

	/**
	 * Offline, the save runs as task OFFLINE_SUBMIT. Online, the cancel flag and the upload state
	 * are reset first, and a cancellable dialog is shown whose button sets m_canceled and stops
	 * the running upload; the upload runs as task 1.
	 */
	@Override
	public void doSubmit() {
		if (Utility.ISOFFLINE){
			this.getAsyncTaskManager().execute(OFFLINE_SUBMIT, "正在创建…",null, this);			
		}else{
			//在线模式
			this.m_canceled = false;
			ServerService.getInstance().resetUploadFile();
			
			
			UIFAsyncTaskSetting  taskDialogSetting = new UIFAsyncTaskSetting();	
			taskDialogSetting.m_cancellable = true;
			taskDialogSetting.m_cancelButtonTitle = "终止上传";
			taskDialogSetting.m_task = new UIFDialogTask(){

				@Override
				public void buttonTask1(Dialog src) {
					m_canceled = true;
					ServerService.getInstance().cancelUploadFile();
				}

				@Override
				public void buttonTask2(Dialog src) {								
				}
			};
	
			this.getAsyncTaskManager().execute(1, this.getStringById(R.string.message_operation_upload), null, this,taskDialogSetting);
		}


	}
	/**
	 * Set by the dialog's cancel button and read in doUpdateWindow to replace the network error
	 * that the cancelled upload produces.
	 */
	boolean m_canceled = false;
	
	/**
	 * Each failed check adds one entity with its own code. The group check and the
	 * content-or-attachment check add at most one each, but the size and type checks run per file,
	 * so one file can add two entities. The size test is strict, so a file of exactly 10485760
	 * bytes passes.
	 */
	@Override
	public UIFInputValidationResult checkInputValidation() {
		UIFInputValidationResult result = new UIFInputValidationResult();
		if (this.getGroup() == null)
			result.addInputValidationEntity(new UIFInputValidationEntity(
					2, "所属分组",
					null));
		if (this.getContent().trim().length() == 0
				&& (this.m_fileList == null||this.m_fileList.size()==0))
			result.addInputValidationEntity(new UIFInputValidationEntity(
					1, "收藏内容或者附件",
					null));
		if(this.m_fileList!=null){
			List<UploadFileInfo> datas=this.m_fileList.getDataList();	
			for (int i=0;i<datas.size();i++){
				File f=datas.get(i).getFile();
				// 文件大小上限为10MB
				if (UIFFileUtil.getFileSize(f)>10485760L){
					 result.addInputValidationEntity(new UIFInputValidationEntity(
								4, null,
								UIFFileUtil.getFileName(f)));		
				}
				if (!FileUtility.ifSupportedType(f)){
					result.addInputValidationEntity(new UIFInputValidationEntity(
							5, null,
							UIFFileUtil.getFileType(f)));	
				}
			}
		}
		return result;
	}

	/**
	 * Returns the spinner's selected group, which can be null; checkInputValidation reports that
	 * case.
	 */
	protected MsgGroupEntity getGroup() {
		UIFSpinnerView groupView = (UIFSpinnerView) this
				.findViewById(R.id.view_body_grouplist);
		return (MsgGroupEntity) groupView.getData();
	}

	protected String getTitle() {
		TextView titleView = (TextView) this
				.findViewById(R.id.view_body_title);
		return titleView.getText().toString();
	}

	protected String getContent() {
		TextView contentView = (TextView) this
				.findViewById(R.id.view_body_content);
		return contentView.getText().toString();
	}
	String m_command_preview_msg=null;

	/**
	 * Upload progress state for task 1: dataSize is the total bytes of all attachments, uploadSize
	 * the bytes reported so far, and fileIndex and fileNum the current file position and count.
	 */
	private long dataSize;
	private int uploadSize;
	private int fileIndex;
	private int fileNum;
	String m_command_selfile=null;
	/**
	 * Called by ServerService during an upload; the running total is reset to 0 at the start of
	 * task 1.
	 */
	@Override
	public void informProgress(int num) {
		this.uploadSize+=num;
	}
	
	/**
	 * Each row, and each of its buttons, is tagged with its UploadFileInfo, so the click handlers
	 * and the read-back methods find the entry from the view alone.
	 */
	protected class MyFileListViewAdapter extends MyListViewAdapter {
		
		public MyFileListViewAdapter(final LayoutInflater inf) {
			super(inf);
		}

		@Override
		public ViewGroup inflate(final Object g) {
			ViewGroup row = (ViewGroup) this.inflater.inflate(
					R.layout.row_file_upload_show, null);
			this.setData(row, g);
			return row;

		}

		@Override
		public void setData(View row, Object data) {
			final UploadFileInfo d = (UploadFileInfo) data;
			File file = d.getFile();

	
		    row.setTag(d);

			TextView nameView = (TextView) row
					.findViewById(R.id.view_body_row_filename1);
			
			nameView.setTag(d);
			
			// The name field is editable, so the user can rename an attachment; getViewData and
			// resetViewData read the edited text back as the title.
			if (d.getTitle()!=null){
				nameView.setText(d.getTitle(),TextView.BufferType.EDITABLE);//计算文件名称
			}else{
				nameView.setText(UIFFileUtil.getFileName(file),TextView.BufferType.EDITABLE);//计算文件名称
	        }
			
			TextView typeView = (TextView) row
					.findViewById(R.id.view_body_row_filetype);
			typeView.setText("文件类型："+UIFFileUtil.getFileType(file));
			
			TextView sizeView = (TextView) row
					.findViewById(R.id.view_body_row_filesize);
			sizeView.setText("文件大小:"+UIFFileUtil.getSizeString(UIFFileUtil.getFileSize(file)));
			
			
			View v=row.findViewById(R.id.view_body_row_delete);		
			v.setTag(d);
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the entry tagged on the delete button, then refreshes the summary
					// count.
					m_fileList.removeData(v.getTag());
					MsgNewMsgFragment.this.setAttatchAreaStatus();
					
				}
			});
			View r=row.findViewById(R.id.view_body_row_view);			
			r.setTag(d);
			r.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UploadFileInfo u = (UploadFileInfo)v.getTag();
					// Audio previews get the path string, while images and videos get the File;
					// any other type value does nothing.
					int type=FileUtility.getFileBasicType(u.getFile());
					// 1:图片 2:音频 3:视频
					switch(type){
					case 1:
						getCommandTransferManager().command(m_command_preview_image,
								u.getFile());						
						break;
					case 2:
						getCommandTransferManager().command(m_command_preview_audio,
								u.getFile().getPath());
						break;
					case 3:
						getCommandTransferManager().command(m_command_preview_video,
								u.getFile());
						break;
					}
                
					
				}
			});


		}

		/**
		 * Builds a new UploadFileInfo with the row's current text as title and leaves the tagged
		 * entry unchanged; the upload uses this, so unsaved renames are sent.
		 */
		@Override
		public Object getViewData(ViewGroup view) {

			TextView nameView = (TextView) view
					.findViewById(R.id.view_body_row_filename1);
			String title=nameView.getText().toString();
			UploadFileInfo file = (UploadFileInfo) view.getTag();	  
	
			return new UploadFileInfo(file.getFile(), title);
		}
		
		/**
		 * Unlike getViewData, this writes the edited title into the given entry itself and retags
		 * the row with it.
		 */
		@Override
		public void resetViewData(ViewGroup view,Object data) {

			TextView nameView = (TextView) view
					.findViewById(R.id.view_body_row_filename1);
			String title=nameView.getText().toString();
			UploadFileInfo file = (UploadFileInfo) data;
			file.setTitle(title);		
	
			view.setTag(file);
		}

	}
	

	@Override
	public UIFServiceData doAsyncTask(final Object[] objs,
			final int taskId) {
		UIFServiceData sd = null;
		switch (taskId) {
		case OFFLINE_SUBMIT:{
			// Offline branch. The id is a random six-digit number: nextInt(900000) gives 0 to
			// 899999, plus 100000 gives 100000 to 999999. An empty title is replaced by the
			// timestamp, and a fixed suffix is appended to the stored and displayed title.
			SimpleDateFormat  sDateFormat    =   new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
			String date    =    sDateFormat.format(new    java.util.Date()); 
			String username = MsgSystemManager.getInstance().getUser().m_userName;
			Random random = new Random(); 
			int id = random.nextInt(900000)+100000;
			String title = this.getTitle();
			if(this.getTitle().equals(""))
				title = date;
			ContentValues c_msg = new ContentValues();
			c_msg.put("c_username", username);
			c_msg.put("c_id", id);
			c_msg.put("c_utime", date);
			c_msg.put("c_ctime",date);
			c_msg.put("c_group", this.getGroup().toString());
			c_msg.put("c_groupid", this.getGroup().id);
			c_msg.put("c_group_isdefault", String.valueOf(this.getGroup().isDefault));
			c_msg.put("c_group_systype", String.valueOf(this.getGroup().isSystype));
			c_msg.put("c_title", title+" [待同步]");
			c_msg.put("c_content", this.getContent());
			
			c_msg.put("c_uploaded", "false");

			// The message row goes into MyMsg first, then one MyMsgFile row per attachment under
			// the same c_id; the ContentValues object is cleared and reused for each file row.
			DataBaseUtility.getInstance(this.getActivity()).insertData("MyMsg",c_msg);
			List<UploadFileInfo> datas=this.m_fileList.getDataList();
			for (int i=0;i<datas.size();i++){
				c_msg.clear();
				c_msg.put("c_id", id);
				String filePath = ((UploadFileInfo) this.m_fileList.getViewData(i)).getFile().toString();
				c_msg.put("c_filepath", filePath);
				DataBaseUtility.getInstance(this.getActivityObj()).insertData("MyMsgFile",c_msg);
			}	
			// The new entity is added to its group and at the front of the full message list, so
			// it shows up first without a reload, and it is returned as the success data for
			// doUpdateWindow.
			MsgEntity newmsg = new MsgEntity();
			newmsg.id = id;
			newmsg.setUtime(date);
			newmsg.setCtime(date);
			newmsg.group = this.getGroup();
			newmsg.groupId = this.getGroup().id;
			newmsg.title = title +" [待同步]";
			newmsg.setContent(this.getContent());
			this.getGroup().addMsg(newmsg);		
			((List)MsgManager.getInstance().getAllMsgs().getData()).add(0,newmsg);				
			sd = UIFErrorManager.createSuccessServiceData(newmsg);
			break;
		}
		case 1:{
			// Online branch: progress is routed to informProgress, the total size is summed, and
			// then the files are uploaded in list order with an "i / n" hint.
			this.uploadSize=0;
			ServerService.getInstance().setUploadFileProgressListener(this);
			
			
			
			StringBuffer msgHtml = new StringBuffer();
			msgHtml.append(this.getContent());
			List<UploadFileInfo> datas=this.m_fileList.getDataList();	
			this.dataSize = 0;
			for (int i=0;i<datas.size();i++){
				UploadFileInfo fileInfo=(UploadFileInfo) this.m_fileList.getViewData(i);
				File file=fileInfo.getFile();
				this.dataSize += file.length();
				
	           
				
				
			}
			this.fileNum = datas.size();
			this.fileIndex = 0;
	
			for (int i=0;i<datas.size();i++){
				
				this.getAsyncTaskManager().setHint(this.getStringById(R.string.message_operation_upload)+" "+(i+1)+" / "+this.fileNum );
				this.fileIndex = i;
				
				UploadFileInfo fileInfo=(UploadFileInfo) this.m_fileList.getViewData(i);
				File file=fileInfo.getFile();
                

				UIFServiceData uploadData = ServerService.getInstance().uploadFile(file, fileInfo.getTitle());
				// The first failed upload is returned at once and no message is created; files
				// uploaded before it stay on the server.
				if (!UIFErrorManager.isSuccess(uploadData)){
					return uploadData;
				}else{
					MediaEntity media=(MediaEntity)uploadData.getData();
					//处理html内容
					String html=UploadFileServiceUtil.getUploadFileHtml(media, this.getActivity());	
					// Each uploaded file's HTML is appended after a line break, following the
					// typed content.
					msgHtml.append(" <br/> ");
					msgHtml.append(html);
				}
				
			}
	        
			// The message is created with the selected group, or the default group if none is
			// selected, and the content is sent as HTML.
			MsgGroupEntity group = this.getGroup();
			if (group==null){
				group = MsgManager.getInstance().getDefaultGroup();
			}	
			 sd = MsgManager.getInstance().newMsg(
						group, this.getTitle(),
						msgHtml.toString(), null);
			break;}
		
		}
		return sd;
	}

	/**
	 * On success both branches open the message preview with the returned data. For an online
	 * failure after the user pressed cancel, a network-code error is replaced by a fixed message
	 * saying creation was stopped.
	 */
	@Override
	public void doUpdateWindow(final UIFServiceData data, final int taskId) {
		switch (taskId) {
		case OFFLINE_SUBMIT:{
			if (UIFErrorManager.isSuccess(data)) {

				this.getCommandTransferManager().command(
						this.m_command_preview_msg, 0,
						data.getData());
			} else {
				this.getMessageManager().showMessage(data.getMessage());
			}break;
		}
		case 1:
			if (UIFErrorManager.isSuccess(data)) {

				this.getCommandTransferManager().command(
						this.m_command_preview_msg, 0,
						data.getData());
			} else {
				UIFServiceData errordata = data;
				if(this.m_canceled && data.getCode() == UIFHttpErrorHandler.CODE_NETWORK){
					errordata = new UIFServiceData(UIFErrorManager.CODE_FAILURE,"新建收藏被终止",null);
					
				}
				this.getMessageManager().showMessage(errordata.getMessage());
			}break;
		}
	}

	
	//Data - a File or a List of Files
	@Override
	public void setData(String fileKey, Object data) {
		if (data != null&&data instanceof File) {
			this.setInputChanged();
			File file = (File) data;

			if (this.m_fileList != null) {
				this.m_fileList.addData(new UploadFileInfo(file));
				this.setAttatchAreaStatus();
			} else {
				this.m_tempFile = file;
			}
		} else if (data != null&&data instanceof List) {
			this.setInputChanged();
			List<File> files = (List<File>) data;
			for(int i = 0;i<files.size();i++){
				 if (this.m_fileList != null) {
						this.m_fileList.addData(new UploadFileInfo(files.get(i)));
						this.setAttatchAreaStatus();
				 }
			}
			
		}
	}
	File m_tempFile = null;
	/**
	 * The list object itself is carried as the first element; restoreData only replaces m_fileList
	 * when that element is present.
	 */
	@Override
	public List saveData() {
		List out = new ArrayList();
		out.add(this.m_fileList);
		return out;
	}

	@Override
	public void restoreData(List lst) {
		if (lst != null && lst.size() > 0) {
			this.m_fileList = (UIFListView) lst.get(0);
		}
	}
	
	/**
	 * Walks every row of the external audio media store, reading each item's id and title and
	 * building its content Uri.
	 */
	private void getAllMusic() {
		ContentResolver cr = this.getActivity().getContentResolver();
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		 
		 
		Cursor cur = cr.query(uri, null, null, null, null);
		 
		if (cur != null && cur.moveToFirst()) {

		 
		    int titleIndex = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
		 
		    int idIndex = cur.getColumnIndex(MediaStore.Audio.Media._ID);
		 
		    do {
		 
		        long thisId = cur.getLong(idIndex);
		 
		        String thisTitle = cur.getString(titleIndex);
		 
		        Uri contentUri = ContentUris.withAppendedId(uri,thisId);
		    } while (cur.moveToNext());

		}
	}
	
	String m_command_preview_image=null;

	String m_command_preview_audio=null;

	String m_command_preview_video=null;


	@Override
	public String getSubmitTitle() {
		return "保存";
	}

	@Override
	public void cancelTask() {
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_msgnewmsg;
	}


}
