/*
 * Screen for composing a message: a title, a rich-text body with images inserted from the camera
 * or gallery, and a target group chosen from a popup list. Picked images are shrunk and shown
 * inline as WPImageSpan objects that keep their source URI. On submit, a background task uploads
 * each image, swaps its span for the server's HTML, uploads a thumbnail made from the first image,
 * and creates the message from the body converted to HTML. doUpdateWindow then either opens the
 * message preview or, when a channel was passed in through setData, starts a second task that
 * publishes the message to that channel.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ChannelEntity;
import com.melvalor.msg.entity.MediaEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.PublicationEntity;
import com.melvalor.msg.entity.ThumbnailEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.ChannelManager;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.service.ProgressListener;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.service.UploadFileServiceUtil;
import com.melvalor.msg.util.FileUtility;
import com.melvalor.msg.util.ImageHelper;
import com.melvalor.msg.util.WPHtml;
import com.melvalor.msg.util.WPImageSpan;
import com.melvalor.msg.view.WPEditText;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * getAsyncTaskManager().execute is given this fragment as the action, so doAsyncTask produces each
 * result and doUpdateWindow reacts to it, both keyed by the task id.
 */
public class MsgNewMsgFragment1 extends UIFBodyFragment implements UIFAsyncTaskAction, ProgressListener {
		
	/**
	 * Sliding menu of the hosting MainActivity1; swiping is turned off when this screen's view is
	 * built.
	 */
	private SlidingMenu sm = null;
	
	/**
	 * Task ids shared by doAsyncTask and doUpdateWindow; the upload task chains into the publish
	 * task only when channel is set.
	 */
	private final static int TASK_UPLOAD_MSG = 100;
	private final static int TASK_CREATE_PUB = 200;
	/**
	 * Body editor; its Editable holds both the text and the WPImageSpan objects that addMedia
	 * inserts.
	 */
	private WPEditText mContentText = null;
	/**
	 * When not null, its title and HTML content prefill the form in onActivityCreated.
	 */
	private MsgEntity mMsg = null;
    /**
     * Groups shown in the popup, indexed by list position; the adapter and the item click both
     * read it, so it must be non-null when the popup opens.
     */
    private List<MsgGroupEntity> groupEntities = null;   
    
    private PopupWindow groupNamePop = null;
    /**
     * Group the message is filed under: starts as the manager's default group and is replaced by a
     * popup selection.
     */
    private MsgGroupEntity msgGroup = null;
	
	/**
	 * Output file handed to the camera app; onActivityResult finds the photo through this path
	 * rather than through the returned Intent.
	 */
	private String mMediaCapturePath = null;	
	
	/**
	 * Caret start recorded by addMedia before the selection bounds are reordered.
	 */
	private int mStyleStart;
	
	private static final int ACTIVITY_REQUEST_CODE_PICTURE_LIBRARY = 0;
	private static final int ACTIVITY_REQUEST_CODE_TAKE_PHOTO = 1;
	/**
	 * Full command name built from the current package; the message preview command is opened
	 * after a submit without a channel.
	 */
	private String mMsgViewCommand = null;
    private String mPubViewCommand = null;
    
    /**
     * Target channel received through setData; when set, the group row is hidden and a successful
     * upload is followed by a publish task.
     */
    private ChannelEntity channel = null;
    
    private int uploadSize = 0;
    private int fileIndex = 0;
    private int fileNum = 0;
    private long dataSize = 0L;
    
	public MsgNewMsgFragment1(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
        this.mMsgViewCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_ARTICLE_PREVIEW");
        this.mPubViewCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_PUB_PREVIEW");
        // Groups are read once here, so the popup lists the groups known when this fragment was
        // constructed.
        this.groupEntities = (List<MsgGroupEntity>) MsgManager.getInstance().getAllGroups().getData();
        this.msgGroup = MsgManager.getInstance().getDefaultGroup();
	}

	/* (non-Javadoc)
	 * @see com.melvalor.android.engine.fragment.UIFBodyFragment#myOnCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	protected View myOnCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host to be MainActivity1; any other host throws
		// ClassCastException.
		MainActivity1 a = (MainActivity1)this.getActivity();
		sm = a.getSlidingMenu();
        sm.setSlidingEnabled(false);
		return super.myOnCreateView(inflater, container, savedInstanceState);	
	}

	/* (non-Javadoc)
	 * @see com.melvalor.android.engine.fragment.UIFBodyFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mContentText = (WPEditText) findViewById(R.id.newmsg_content);
                
        mContentText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setInputChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        if (msgGroup != null) {
            ((TextView)findViewById(R.id.newmsg_groupname)).setText(msgGroup.getTitle());          
        }
		
		if (mMsg != null) {
			((EditText)findViewById(R.id.newmsg_title)).setText(mMsg.title);
			// Stored content is HTML; the ImageGetter returns null for every image, so no image
			// source is loaded while parsing.
			mContentText.setText(Html.fromHtml((String)mMsg.getLazyContent().getData(), new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					return null;
				}
			}, null));
		}
						
		findViewById(R.id.newmsg_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	final Dialog d = new Dialog(getActivity(), R.style.MsgDialog);
            	ViewGroup vg = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.dialog_function_detail_message, null);
            	((TextView)vg.findViewById(R.id.message)).setText("确定离开编辑?");
            	((TextView)vg.findViewById(R.id.name)).setText("提示");
            	vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
						// Goes back without submitting anything.
						getCommandTransferManager().previous();
					}
            	});
            	vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
            	});
            	d.setContentView(vg);
            	d.show();
            }
        });
		
		findViewById(R.id.newmsg_submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Both conditions must hold, so only zero-length content is rejected; text made of
            	// whitespace alone is still submitted.
            	if (getContent().toString().trim().equals("") && getContent().length() == 0) {
            		Toast.makeText(getActivity().getApplicationContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
            	} else {
            		// The task gets a copy carrying the same spans, so replacing image spans in
            		// doAsyncTask does not alter the editor's text.
            		SpannableStringBuilder ssb = new SpannableStringBuilder(getContent());
            		getAsyncTaskManager().execute(TASK_UPLOAD_MSG, "正在上传...", new Object[]{ssb}, MsgNewMsgFragment1.this);
            	}
            }
        });
		
		findViewById(R.id.newmsg_groupname_select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {            
                // The button toggles the list: a popup that is hidden or was never built is
                // rebuilt from scratch, a showing one is dismissed.
                if (groupNamePop == null) {
                    initGroupnamePop();
                } else {
                    if (!groupNamePop.isShowing()) {
                        initGroupnamePop();
                    } else {
                        groupNamePop.dismiss();
                    }
                }
            }
        });
		
		findViewById(R.id.msgview_comment_edit_area_more_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {            	
            	// The capture target lives on external storage, so the camera is started only when
            	// that storage is mounted.
            	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
					dialogBuilder.setTitle("需要SD卡");
					dialogBuilder.setMessage("上传媒体需要已装载的 SD 卡。");
					dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					dialogBuilder.setCancelable(true);
					dialogBuilder.create().show();
            	} else {
            		String dcimFolderName = Environment.DIRECTORY_DCIM;
            		// Falls back to the literal folder name if the platform constant is null.
            		if (dcimFolderName == null) {
            			dcimFolderName = "DCIM";
            		}
    				
    				// Example: a capture at time 1000 gives <external
    				// dir>/DCIM/Camera/kk-1000.jpg; the timestamp gives each capture its own file.
    				mMediaCapturePath = Environment.getExternalStorageDirectory() + File.separator + dcimFolderName + File.separator + "Camera" + File.separator + "kk-" + System.currentTimeMillis() + ".jpg";
    				Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);    
    				takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mMediaCapturePath)));

    				// Ensure that the path to the file can be created.
    				File directory = new File(mMediaCapturePath).getParentFile();
    				// If the folder is missing and cannot be made, the error is only logged and
    				// the camera is still launched.
    				if (!directory.exists() && !directory.mkdirs()) {
    					try {
    						throw new IOException("Path to file could not be created.");
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
    				startActivityForResult(takePictureFromCameraIntent, ACTIVITY_REQUEST_CODE_TAKE_PHOTO);
            	}
            }
        });
                		
		findViewById(R.id.msgview_comment_edit_area_more_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that returns image content can answer; the chosen URI arrives in
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, ACTIVITY_REQUEST_CODE_PICTURE_LIBRARY);
            }
        });		

        // When a channel was set beforehand, the group row is hidden and the message goes to
        // whatever msgGroup holds, normally the default group.
        if (channel != null) {
        	findViewById(R.id.group).setVisibility(View.GONE);
        }
	}

	@Override
    public void setData(String name, Object data) {
        super.setData(name, data);
        // Only the channel key is handled here; every other name is left to the superclass.
        if (name.equals("main--COMMAND_CHANNEL")) {
        	channel  = (ChannelEntity)data;
        }
    }
	

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_msgnewmsg1;
	}
	
	private String getTitle() {
		EditText e = (EditText)findViewById(R.id.newmsg_title);
		return e.getText().toString();
	}
	
	private MsgGroupEntity getGroup() {
		return this.msgGroup;
		
	}
	
	/**
	 * Returns the live Editable, so callers see and can change the editor's own text and spans.
	 */
	private Editable getContent() {
		return mContentText.getText();
	}
		
	@Override
	/*
	* (non-Javadoc)
	* 
	* @see android.app.Activity#onActivityResult(int, int,
	* android.content.Intent)
	*/
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Proceeds unless the result is cancelled, and then only for RESULT_OK or a result
		// carrying data.
		if (resultCode != Activity.RESULT_CANCELED
				&& (resultCode == Activity.RESULT_OK || data != null)) {
			Uri selectedImage = null;
			switch (requestCode) {
				case ACTIVITY_REQUEST_CODE_PICTURE_LIBRARY:
					// The gallery URI string is used both as the path for reading the image and,
					// with the URI, as the span's source.
					selectedImage = data.getData();

					// Let's read picked image data - its URI
					String picturePath = selectedImage.toString();
					addMedia(picturePath, selectedImage);
					break;

				case ACTIVITY_REQUEST_CODE_TAKE_PHOTO:					
					// The camera result is located through the path saved before launch, not
					// through the Intent.
					File f = new File(mMediaCapturePath);
					Uri capturedImageUri = Uri.fromFile(f);
					addMedia(capturedImageUri.toString(), capturedImageUri);
					break;
			}
		}
	}
	
	/**
	 * Shrinks the chosen image and inserts it at the caret as a centred WPImageSpan that keeps
	 * curStream, which doAsyncTask later uses to find the file to upload. Shows a short error
	 * toast and inserts nothing if the bytes or the thumbnail cannot be produced.
	 */
	private void addMedia(String imgPath, Uri curStream) {
		ImageHelper ih = new ImageHelper();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// width becomes the shorter screen side, so the image size does not depend on screen
		// orientation.
		if (width > height) {
			width = height;
		}

		Map<String, Object> mediaData = ih.getImageBytesForPath(imgPath,
				getActivity());

		if (mediaData == null) {
			Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
			return;
		} else {

			// Resize the image to the desired screen size
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true; // get size only

			byte[] bytes = (byte[]) mediaData.get("bytes");

			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

			// Landscape images get 40 percent of the short side, others 25 percent; with a
			// 720-pixel short side that is 288 or 180 pixels.
			float conversionFactor = (float) 0.25;
			if (opts.outWidth > opts.outHeight) {
				conversionFactor = (float) (0.40);
			}

			int imageSize = (int) (width * conversionFactor);
			// The target size goes to ImageHelper as a decimal string, together with the
			// orientation read from mediaData.
			byte[] finalBytes = ih.createThumbnail(bytes,
					String.valueOf(imageSize),
					(String) mediaData.get("orientation"), true);
			if (finalBytes == null) {
				Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			Bitmap resizedBitmap = BitmapFactory.decodeByteArray(finalBytes, 0,
					finalBytes.length);

			// Insert resized bitmap into Editor at the current cursor position.
			int start = mContentText.getSelectionStart();
			mStyleStart = start;
			int end = mContentText.getSelectionEnd();
			// A selection made backwards reports start after end; swapping keeps start <= end for
			// the inserts below.
			if (start > end) {
				int temp = end;
				end = start;
				start = temp;
			}

			// Insert image
			Editable s = mContentText.getText();
			WPImageSpan is = new WPImageSpan(getActivity(), resizedBitmap,
					curStream);
			// The span width is fixed at 30 here.
			String width_str = "30";
			if (!width_str.equals("Original Size")) {
				try {
					is.setWidth(Integer.valueOf(width_str));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			is.setTitle((String) mediaData.get("title"));
			is.setImageSource(curStream);

			if (imgPath.contains("video"))
				is.setVideo(true);

			// line and column locate the caret within its layout line; if the layout is not ready
			// the call throws and both stay 0, which counts as being at a line start.
			int line = 0;
			int column = 0;
			try {
				line = mContentText.getLayout().getLineForOffset(start);
				column = mContentText.getSelectionStart()
						- mContentText.getLayout().getLineStart(line);
			} catch (Exception e) {
			}

			WPImageSpan[] image_spans = s.getSpans(start, end,
					WPImageSpan.class);

			// Example: caret at 10 inside an existing image span: two newlines go in at 10 and the
			// new image starts at 12, so the old span is not split.
			if (image_spans.length != 0) { // move this to the end of the selection instead of splitting
											// the text
				s.insert(end, "\n\n");
				start += 2;
				end += 2;
			} else {
				// Caret mid-line, e.g. at 5 with column 3: a newline is inserted at 5 and the
				// image moves to 6, so it starts its own line.
				if (column != 0) {
					s.insert(end, "\n");
					start++;
					end++;
				}
			}
			// A single space carries the image; with no selection the span covers just that space,
			// with a selection it also covers the selected text.
			s.insert(start, " ");
			s.setSpan(is, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			AlignmentSpan as = new AlignmentSpan.Standard(
					Layout.Alignment.ALIGN_CENTER);
			s.setSpan(as, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Two newlines after the image keep following text off its line; the caret then jumps
			// to the end of the body.
			s.insert(end + 1, "\n\n");
			
			try {
				mContentText.setSelection(s.length());	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Decodes the full image, passes it through ImageHelper.corp, writes it as msgThumbnail.jpg at
	 * JPEG quality 85 and sends that file to ServerService. Returns null if the bitmap cannot be
	 * decoded.
	 */
	private UIFServiceData createThumbnail(Uri imgUri) {
		ImageHelper ih = new ImageHelper();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		Map<String, Object> mediaData = ih.getImageBytesForPath(imgUri.toString(),
				getActivity());
		BitmapFactory.Options opts = new BitmapFactory.Options();
		byte[] bytes = (byte[]) mediaData.get("bytes");
		Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (photo != null) {
			photo = ImageHelper.corp(photo);
		}
		UIFServiceData data = null;
		if (photo != null) {
			// One fixed file name is reused, so an earlier thumbnail is deleted before the new one
			// is written.
			File f = new File(FileUtility.getApplicationPath(), "msgThumbnail.jpg");
			 if (f.exists()) {
				 f.delete();
				 try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			 } else {
				 try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			 }
			try { 
			    FileOutputStream fos = new FileOutputStream(f); 
			    photo.compress(Bitmap.CompressFormat.JPEG, 85, fos); 
			    fos.flush(); 
			    fos.close(); 
			} catch (FileNotFoundException e) { 
			    e.printStackTrace(); 
			} catch (IOException e) { 
			    e.printStackTrace(); 
			} 
			
			// Write failures above are only logged, so the server call is made even if the file
			// was not fully written.
			data = ServerService.getInstance().createThumbnail(f);
		}
		
		return data;
	}

	/* (non-Javadoc)
	 * @see com.melvalor.android.engine.asynctask.UIFAsyncTaskAction#doAsyncTask(java.lang.Object[], int)
	 */
	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData data = null;
		switch (taskId) {
			case TASK_UPLOAD_MSG:
				SpannableStringBuilder sb = (SpannableStringBuilder)datas[0];
				// Image spans are uploaded in the order getSpans returns them; each span's range
				// is read before the span is replaced.
				WPImageSpan[] click_spans = sb.getSpans(0, sb.length(), WPImageSpan.class);
				
				for (int i = 0; i < click_spans.length; i++) {
					WPImageSpan wpIS = click_spans[i];
					int start = sb.getSpanStart(wpIS);
					int end = sb.getSpanEnd(wpIS); 
					File uploadFile = null;
					if (wpIS.getImageSource().toString().contains("content:")) {
						String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.ORIENTATION};
						
						Uri imgPath = wpIS.getImageSource();
						Cursor cur = getActivity().getContentResolver().query(imgPath, projection, null, null, null);
						// If the query returns no cursor or no row, uploadFile stays null and is
						// still passed to uploadFile, which then reports the failure.
						if (cur != null && cur.moveToFirst()) {
							int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
							String fpath = cur.getString(dataColumn);
							uploadFile = new File(fpath);
						}
						if (cur != null) {
							cur.close();
						}
					} else {
						uploadFile = new File(wpIS.getImageSource().toString().replace("file://", ""));
					}
					// The first failed upload is returned at once; images before it were already
					// uploaded, later ones are skipped and no message is created.
					data = ServerService.getInstance().uploadFile(uploadFile, wpIS.getTitle());
					if (UIFErrorManager.isSuccess(data)) {
						MediaEntity media = (MediaEntity)data.getData();
						String html = UploadFileServiceUtil.getUploadFileHtml(media, getActivity());
						SpannableString ss = new SpannableString(html);
						// The server HTML is attached as a span over the image's range and the
						// image span is removed, so WPHtml.toHtml sees the uploaded HTML span in
						// place of the local image.
						sb.setSpan(ss, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.removeSpan(wpIS);
					} else {
						return data;						
					}
				}
				
				// Messages without images are sent with thumbnail id "0"; otherwise the first
				// returned span's source is used, and a thumbnail failure is returned instead of
				// creating the message.
				String thumbnailId = "0";
				if (click_spans.length > 0) {
					data = createThumbnail(click_spans[0].getImageSource());
					if (UIFErrorManager.isSuccess(data)) {
						ThumbnailEntity thumbnail  = (ThumbnailEntity)data.getData();
						thumbnailId = String.valueOf(thumbnail.id);
					} else {
						break;
					}
				}
				
				// getGroup and getTitle are read at this point, after all uploads have finished.
				data = MsgManager.getInstance().newMsg(getGroup(), getTitle(), WPHtml.toHtml(sb), thumbnailId);	
				break;
				
			 case TASK_CREATE_PUB:
				 // datas[0] is the message id boxed as Integer by doUpdateWindow; on success the
				 // new publication is put first in the channel's list.
				 data = ChannelManager.getInstance().createPub((Integer)datas[0], channel);
				 if (UIFErrorManager.isSuccess(data)) {
					 channel.pubs.add(0, (PublicationEntity)data.getData());
				 }
				 break;
		}
		return data;
	}

	/* (non-Javadoc)
	 * @see com.melvalor.android.engine.asynctask.UIFAsyncTaskAction#doUpdateWindow(com.melvalor.android.engine.error.UIFServiceData, int)
	 */
	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		// Reacts to each finished task using the data doAsyncTask returned; failures show the
		// service's message as a toast.
		switch (taskId) {
			case TASK_UPLOAD_MSG:
				if (UIFErrorManager.isSuccess(data)) {
					MsgEntity msg = (MsgEntity)data.getData();
					// With a channel, the new message is published next and the screen closes only
					// after that succeeds; without one the message preview opens with the new
					// message.
					if (channel != null) {
						getAsyncTaskManager().execute(TASK_CREATE_PUB, "正在投稿...", new Object[]{msg.id}, MsgNewMsgFragment1.this);
					} else {
						getCommandTransferManager().command(mMsgViewCommand, 1, data.getData());
					}
				} else {
					Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
				
			case TASK_CREATE_PUB:
				if (UIFErrorManager.isSuccess(data)) {
					Toast.makeText(getActivity().getApplicationContext(), "投稿成功", Toast.LENGTH_SHORT).show();
					getCommandTransferManager().previous();
				} else {
					Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	/* (non-Javadoc)
	 * @see com.melvalor.android.engine.asynctask.UIFAsyncTaskAction#cancelTask()
	 */
	@Override
	public void cancelTask() {
		
	}
    
	/**
	 * Builds a new popup list of groups under the group name field; choosing a row updates both
	 * the label and msgGroup, then closes the popup.
	 */
	private void initGroupnamePop() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_usernamelist_pop, null);
        ListView nameListview = (ListView) view.findViewById(R.id.usernamelist_list);
        nameListview.setAdapter(new MyGroupNameListAdapter());
        nameListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) findViewById(R.id.newmsg_groupname)).setText(groupEntities.get(position).getTitle());
                msgGroup = groupEntities.get(position);
                groupNamePop.dismiss();
            }
        });
        int[] location = new int[2];
        findViewById(R.id.newmsg_groupname).getLocationOnScreen(location);
        // Moves the anchor from the field's top-left corner to just below it, so the list opens
        // under the label at the label's width.
        location[1] += findViewById(R.id.newmsg_groupname).getHeight();
        int width = findViewById(R.id.newmsg_groupname).getWidth();
        int i = findViewById(R.id.newmsg_groupname).getHeight() * 2;
        groupNamePop = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        groupNamePop.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        groupNamePop.setOutsideTouchable(false);
        // Focusable so the list receives touches and key events while shown.
        groupNamePop.setFocusable(true);
        groupNamePop.showAtLocation(findViewById(R.id.newmsg_groupname_select_btn), Gravity.NO_GRAVITY, location[0], location[1]);
    }
    
    /**
     * Adapter over groupEntities by position; getItem returns null, so the click listener reads
     * groupEntities directly.
     */
    private class MyGroupNameListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groupEntities.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated fresh; convertView is not reused.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.row_login_user_sel1, null);
            TextView name = (TextView) view.findViewById(R.id.username);
            name.setText(groupEntities.get(position).getTitle());
            return view;
        }

    }


	@Override
	public void informProgress(int value) {

	}
}
