/*
 * Displays one message and everything around it: its web content, its comments, its share history
 * and the forms for sharing it or commenting on it. The constructor gathers contact groups and
 * contacts before any view exists. myOnCreateView starts task 2, and only a successful task 2
 * result lets doUpdateWindow wire the top-bar buttons, the two-page share pager, the comment area
 * and the web content. Each background job goes through getAsyncTaskManager().execute with a task
 * id; doAsyncTask does the work and doUpdateWindow receives the result under the same id,
 * sometimes chaining a reload task. The two halves share state: shareEntities, commentEntities and
 * records are filled in doAsyncTask and read on the view side, and contactSelected is read and
 * changed by every contact adapter and by the share submit. Media chosen for a comment returns
 * through onActivityResult or the location listener into addMedia, and sending a comment uploads
 * each media span's file first.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.android.engine.util.UIFUtilManager;
import com.melvalor.android.engine.view.list.UIFListView;
import com.melvalor.android.engine.view.list.UIFListViewAdapter;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.BusinessEntity;
import com.melvalor.msg.entity.ChannelEntity;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.entity.MediaEntity;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.PubRecord;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.ContactManager;
import com.melvalor.msg.manager.LocalContactManager;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.manager.ShareManager;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.service.UploadFileServiceUtil;
import com.melvalor.msg.util.FileUtility;
import com.melvalor.msg.util.ImageHelper;
import com.melvalor.msg.util.Utility;
import com.melvalor.msg.util.WPHtml;
import com.melvalor.msg.view.MyListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgMsgViewFragment1 extends UIFBodyFragment implements UIFAsyncTaskAction{
	//Task ID constant define
	private final static int TASK_LOAD_SHARE_HISTORY=720;
	/**
	 * Task ids are passed to execute and come back unchanged to doAsyncTask and doUpdateWindow,
	 * which switch on them. The initial load uses the bare id 2, so no constant here may take that
	 * value without two cases colliding.
	 */
	private final static int TASK_SUBMIT_SHARE=710;
	private final static int TASK_CREATE_PUB=800;
	private final static int TASK_DELETE_ARTICLE=900;
	private final static int TASK_DELETE_SHARE=700;
	private final static int TASK_LOAD_COMMENT=600;
	private final static int TASK_SEND_COMMENT=500;
	private final static int TASK_DELETE_COMMENT=400;
	
	// Data
	private MsgEntity msg=null;
	
	// Comment
	private UIFListView commentListView=null;
	/**
	 * Built in doUpdateWindow only after task 2 succeeds. The TASK_LOAD_SHARE_HISTORY and
	 * TASK_DELETE_SHARE result branches write to it, so they rely on that load having finished
	 * first.
	 */
	private UIFListView sharedListView=null;
	/**
	 * Starts empty so that the comment counters read 0 when the message has comments disabled and
	 * task 2 never loads them. On a successful load it is replaced by the list from MsgManager,
	 * not merged into.
	 */
	private List<MsgCommentEntity> commentEntities=new ArrayList<MsgCommentEntity>();
	/**
	 * Null until task 2 loads the share history. doUpdateWindow reads its size for the share
	 * count, which is safe only because that code runs after a successful load.
	 */
	private List<ShareEntity> shareEntities=null;
	
	//Media files to upload
	private List<String> filePaths=new ArrayList<String>();
	private List<HashMap<String,Object>> filePath2=new ArrayList<HashMap<String,Object>>();
	/**
	 * Publish records loaded by task 2. Their count is added to every share count shown, and the
	 * list is handed together with msg to the channel selection command.
	 */
	private List<PubRecord> records=null;
	/**
	 * File path for a camera capture. It is set just before the camera intent starts and read back
	 * in onActivityResult to build the captured image's uri, because the result intent is not used
	 * for that.
	 */
	private String mMediaCapturePath=null;
	private String mRecordPath=null;
	
	//GPS location
	private LocationClient locationClient=null;
	/**
	 * Receives location fixes after the gps item of the media popup starts locationClient; it is
	 * registered on the client in onCreate.
	 */
	private BDLocationListener bdLocationListener=new MyLocationListener();
	/**
	 * Created once in the constructor and reused for each location request. The location listener
	 * dismisses it when a callback arrives.
	 */
	private ProgressDialog progressDialog=null;
	
	// Other
	private float lastY=0;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. RESULT_LOAD_GPS never
	 * goes through an activity result and is only passed to addMedia by the location listener.
	 * These codes are separate from the task ids, so a shared value such as 400 causes no clash.
	 */
	public final static int RESULT_LOAD_IMAGE=100;
	public final static int RESULT_CAMERA_IMAGE=200;
	public final static int RESULT_RECORD_SOUND=300;
	public final static int RESULT_LOAD_FILE=400;
	public final static int RESULT_LOAD_GPS=500;
	
	// Commands
 	private String mShareMsgCommand=null;
 	/**
 	 * Full command names are built in the constructor from getCurrentPackage. They are passed to
 	 * getCommandTransferManager().command to open other screens.
 	 */
 	private String mNewMsgCommand=null;
 	private String mChannelSelectCommand=null;
 	private String mCommentViewCommand=null;
 	
 	// for MsgComment Feature
 	private boolean isShowComment=false;
 	/**
 	 * Set when myOnPause has paused the web view and cleared when myOnResume resumes it, so the
 	 * resume call is made only after a matching pause.
 	 */
 	private boolean isOnPause=false;
 	
 	// Image temp
 	private int imgTempNum=0;
 	
 	// Gesture 
 	private GestureDetector detector=new GestureDetector(getActivity(), new MyGestureListener());
 	
 	// ViewPager
 	private ViewPager viewPager=null;
 	/**
 	 * Indicator image under the two pager tabs. initIndicatorView sets its starting position and
 	 * the page listener slides it between tabs.
 	 */
 	private ImageView indicator=null;
 	/**
 	 * The two share pages. initViewPager fills this list and MyPagerAdapter serves the pages by
 	 * position.
 	 */
 	private List<View> views=new ArrayList<View>();
 	/**
 	 * Left margin that centres the indicator bitmap within half the screen width, computed in
 	 * initIndicatorView.
 	 */
 	private int offset=0;
 	/**
 	 * Page the indicator currently sits under. The page listener reads it to choose where the
 	 * slide starts, then sets it to the new page.
 	 */
 	private int currIndex =0;
 	/**
 	 * Width in pixels of the indicator bitmap, which is also part of the step the indicator slides
 	 * per page.
 	 */
 	private int bmpW=0;
 	
 	//ContactSearch
 	private  ListView contactSearchList=null;
 	private ListView contactSelectedList=null;
 	private ExpandableListView contactGroupList=null;
 	/**
 	 * Contacts whose text matches the search box. The list is replaced on every non-empty text
 	 * change, and SearchAdapter reads whichever list is current.
 	 */
 	private List<ContactEntity> contactSearchResult=null;
 	/**
 	 * Contacts chosen for sharing. The search, group and selected adapters all use this list,
 	 * check box listeners add and remove entries, and TASK_SUBMIT_SHARE sends whatever it holds
 	 * when the task runs.
 	 */
 	private List<ContactEntity> contactSelected=null;
 	/**
 	 * Server groups followed by one group of local phone contacts, filled in the constructor. The
 	 * expandable list shows one header per entry.
 	 */
 	private List<ContactGroupEntity> contactGroup=new ArrayList<ContactGroupEntity>();
 	/**
 	 * Flat list of server contacts then local contacts, filtered by the search box.
 	 */
 	private List<ContactEntity> allContacts=new ArrayList<ContactEntity>();
 	/**
 	 * Each adapter is a single field instance, so notifyDataSetChanged calls made from listeners
 	 * reach the lists these adapters were set on.
 	 */
 	private SearchAdapter searchAdapter=new SearchAdapter();
 	private SelectedAdapter selectedAdapter=new SelectedAdapter();
 	private GroupContactAdapter groupContactAdapter=new GroupContactAdapter();
 	
 	// Whether the group check-all listener should act (false while its state is being synced)
 	private boolean isNeedDothing=true;

	
	/**
	 * Builds the command names and contact data before the fragment has a view. The local group
	 * takes its contacts from LocalContactManager, and each of those contacts is pointed back at
	 * the group. The group is then appended after the server groups, so it is always the last
	 * header.
	 */
	public MsgMsgViewFragment1(UIFCommand command, UIFApplicationActivity context) {
		super(command,context);
		mShareMsgCommand=UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MSG_MSG_SHARE");
		mNewMsgCommand=UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_NEW_MSG");
		mChannelSelectCommand=UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_CHANNEL_SELECT");
		mCommentViewCommand=UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_COMMENT_PREVIEW");

		ContactGroupEntity local=new ContactGroupEntity();
		local.setTitle("手机通讯录");
		local.setAllContacts(Arrays.asList(LocalContactManager.getInstance().getContacts(context)));
		
		// Links each local contact to its group. getGroupView compares this field with each
		// header's group to count how many of that group's members are selected.
		for(int i=0;i<local.getContactNum();i++){
			local.getAllContacts().get(i).group=local;
		}
	
		contactGroup.addAll((List<ContactGroupEntity>)ContactManager.getInstance().getAllGroups().getData());
		// The order matters to the expandable list: server groups take positions 0 to n-1 and the
		// local group takes position n.
		contactGroup.add(local);
		contactSearchResult=new ArrayList<ContactEntity>();
		contactSelected=new ArrayList<ContactEntity>();
		// The search box filters this list, which holds server contacts first and local contacts
		// after them.
		allContacts.addAll((List<ContactEntity>) ContactManager.getInstance().getAllContacts().getData());
		allContacts.addAll(Arrays.asList(LocalContactManager.getInstance().getContacts(context)));
		// The dialog is bound to the activity passed in, so it can be shown from the gps popup
		// item without creating a new one per request.
		progressDialog=new ProgressDialog(context);
	}

	/**
	 * Set GPS client
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The location client is created here so it exists before the gps item can start it. It
		// uses the application context and reports through bdLocationListener.
		super.onCreate(savedInstanceState);
		locationClient=new LocationClient(getActivity().getApplicationContext());
		locationClient.registerLocationListener(bdLocationListener);
		LocationClientOption option=new LocationClientOption();
		// Options: gps on, address type "all", bd09ll coordinates, a 5000 ms scan span, cache
		// disabled and an 8000 ms timeout. The listener uses getAddrStr from each fix, so the
		// address is the part of the result that matters here.
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		option.disableCache(true);
		option.setTimeOut(8000);
		locationClient.setLocOption(option);
	}
	
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The base class supplies the root view; findViewById lookups below run after it.
		View view=super.myOnCreateView(inflater, container, savedInstanceState);
		ImageButton backBtn=(ImageButton) findViewById(R.id.msgview_topbar_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCommandTransferManager().previous();
			}
		});
		
		// The cast requires the host activity to be MainActivity1. Sliding is switched off while
		// this screen is shown.
		MainActivity1 activity=(MainActivity1) getActivity();
		activity.getSlidingMenu().setSlidingEnabled(false);
		// Starts task 2. Its result reaches doUpdateWindow, which wires the rest of the screen.
		// The title and time lines below are filled at once from msg, so msg must already be set
		// by setData or restoreData before the view is created.
		getAsyncTaskManager().execute(2, getStringById(R.string.message_operation_load), null, this);	
		((TextView)findViewById(R.id.title)).setText(msg.title);
		String time="创建:"+msg.getCtimeValue()+"  修改:"+msg.getUtimeValue();
		((TextView)findViewById(R.id.time)).setText(time);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected void myOnResume() {
		super.myOnResume();
		WebView webView=(WebView) findViewById(R.id.msgview_content);
		try {
			if(isOnPause){
				if(webView!=null){
					 // WebView.onResume is called by reflection, and only when myOnPause paused
					 // the view. Any failure, including the method being absent, is caught and
					 // printed, and the flag then stays set.
					 webView.getClass().getMethod("onResume").invoke(webView,(Object[])null);
				}
				isOnPause=false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void myOnPause() {
		super.myOnPause();
		WebView webView=(WebView) findViewById(R.id.msgview_content);
		if(webView!=null){
			try {
				// The flag is set only after the reflective onPause call succeeds, so a failed
				// pause never leads to a resume call.
				webView.getClass().getMethod("onPause").invoke(webView,(Object[])null);
				isOnPause=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Destroy All source used by webView
	 */
	@Override
	protected void myOnDestroy() {
		super.myOnDestroy();
		// The web view is hidden at once, but destroy is posted on a new Handler after a delay.
		// Built-in zoom controls are switched on first.
		final WebView webView=(WebView) findViewById(R.id.msgview_content);
		if(webView!=null){
			webView.getSettings().setBuiltInZoomControls(true);
			webView.setVisibility(View.GONE);
			// The delay equals the system zoom-controls timeout, so destroy runs only after that
			// much time has passed since the view was hidden.
			long delayTime = ViewConfiguration.getZoomControlsTimeout();    
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					webView.destroy();
				}    
			}, delayTime);
		}
		isOnPause=false;
	}
	
	
	@Override
	public void setData(String commandName, Object data) {
		super.setData(commandName, data);
		// Only MsgEntity data replaces msg, converted through MsgEntity.toMsgEntity. File data and
		// any other type leave msg unchanged.
		if(data instanceof MsgEntity){
			msg=MsgEntity.toMsgEntity(data);
		}else if(data instanceof File){
		}
	}

	@Override
	public List saveData() {
		// Stores msg as the single element; restoreData reads element 0 back.
		List out=new ArrayList();
		out.add(msg);
		return out;
	}

	@Override
	public void restoreData(List storage) {
		// A null or empty storage list leaves msg as it was.
		if(storage!=null && storage.size()>0){
			msg=(MsgEntity)storage.get(0);
		}
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		// Called by the async task manager for each execute call. The returned service data goes
		// to doUpdateWindow with the same taskId, and an id with no case returns null.
		UIFServiceData data=null;
		switch(taskId){
			// Initial load. Each step runs only when the previous one succeeded, and the first
			// failing result is what gets returned. The content string is repackaged as the final
			// result only after share history, comments (when enabled) and publish records have
			// all loaded. shareEntities, commentEntities and records are filled along the way for
			// doUpdateWindow.
			case 2:{
				  // Content loads first and its string is kept in content. data is then reused for
				  // each later call, so it always holds the latest step's result.
				  data=msg.getLazyContent(); 
				if(UIFErrorManager.isSuccess(data)){
					String content=(String) data.getData();
					data=ShareManager.getInstance().getShareHistory(msg.id);
					if(UIFErrorManager.isSuccess(data)){
						shareEntities=(List<ShareEntity>) data.getData();
						// With comments disabled, data still holds the share history success, so
						// the publish records step below still runs.
						if(msg.enable_comment){
							data=MsgManager.getInstance().getMsgAllComments(msg);
							if(UIFErrorManager.isSuccess(data)){
								commentEntities=(List<MsgCommentEntity>) data.getData();
							}
						}
						if(UIFErrorManager.isSuccess(data)){
							data=ServerService.getInstance().getPubRecords(String.valueOf(msg.id));
							if(UIFErrorManager.isSuccess(data)){
								records=(List<PubRecord>) data.getData();
								// Only here does data become a success that wraps the content
								// string. doUpdateWindow hands that string to the web view.
								data=UIFErrorManager.createSuccessServiceData(content);
							}
						}
					}
				}
			}
			break;
			case TASK_LOAD_SHARE_HISTORY:{
				// Reloads share history after a share. The result branch replaces shareEntities
				// and the list with it.
				data=ShareManager.getInstance().getShareHistory(msg.id);
			}
			break;
			case TASK_SUBMIT_SHARE:{
				// datas[0] is the Boolean from the send dialog: true from its ok button (add an
				// SMS reminder) and false from its cancel button. contactSelected is read here as
				// it stands when the task runs.
				data=ShareManager.getInstance().shareTo(msg.id,contactSelected,(Boolean)datas[0]);
			}
			break;
			case TASK_DELETE_ARTICLE:{
				// Deletes the whole message. On success doUpdateWindow returns to the previous
				// screen.
				data=MsgManager.getInstance().removeMsg(msg);
			}break;
			case TASK_DELETE_SHARE:{
				// datas[0] is the ShareEntity from a share row's delete dialog. On success
				// doUpdateWindow passes the result's data to removeData on the share list.
				data=ShareManager.getInstance().removeShare((ShareEntity) datas[0]);
			}break;
			case TASK_LOAD_COMMENT:{
				data=MsgManager.getInstance().getMsgAllComments(msg);
			}break;
			case TASK_DELETE_COMMENT:{
				// datas[0] is the comment from a comment row's long-press dialog. The result's
				// data is likewise removed from the comment list.
				data=MsgManager.getInstance().removeMsgComment((MsgCommentEntity) datas[0]);
			}break;
			case TASK_SEND_COMMENT:{
				// datas[0] is a new SpannableStringBuilder made from the editor text at send time.
				// Spans can therefore be swapped here without touching the editor itself.
				SpannableStringBuilder sb=((SpannableStringBuilder) datas[0]);
				// Each ImageSpan marks a media item placed by addMedia, and its source is the
				// media uri string.
				ImageSpan[] click_spans=sb.getSpans(0,sb.length(), ImageSpan.class); 
				for (int i=0;i<click_spans.length;i++) {
					ImageSpan is=click_spans[i];
					int start=sb.getSpanStart(is);
					int end=sb.getSpanEnd(is);
					File uploadFile=null;
					if(is.getSource().contains("content")){
						Uri uri=Uri.parse(is.getSource());
						if(is.getSource().contains("images")){
							String[] proj = { MediaStore.Images.Media.DATA };  
				            Cursor cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);  
				            cursor.moveToFirst(); 
				            uploadFile=new File(cursor.getString(0));
				            cursor.close();
						}else{
							String[] proj = { MediaStore.MediaColumns.DATA };
							Cursor cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);  
							cursor.moveToFirst(); 
							// When the provider gives no file path, FileUtility.copyToCache makes
							// a local copy, and that copy is uploaded instead.
							uploadFile=cursor.getString(0)!=null?new File(cursor.getString(0)):FileUtility.copyToCache(getActivity(), uri);
							cursor.close();
						}
					}else{
						uploadFile=new File(is.getSource().replace("file://", ""));
					}
					// Files upload one at a time in span order. The first failed upload is
					// returned at once, so the comment is not posted at all.
					data=ServerService.getInstance().uploadFile(uploadFile, uploadFile.getName());
					if(!UIFErrorManager.isSuccess(data)){
						return data;
					}else{
						MediaEntity media=(MediaEntity) data.getData();
						// Replace the local media span with the uploaded file's html
						String html=UploadFileServiceUtil.getUploadFileHtml(media, getActivity());
						SpannableString ss = new SpannableString(html);
						// The uploaded file's html, as a SpannableString, is set as a span over
						// the range the local ImageSpan covered, and that ImageSpan is then
						// removed.
						sb.setSpan(ss, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.removeSpan(is);
					}
				}
				// A comment with no media is sent as its plain string. Any media makes the builder
				// go through WPHtml.toHtml instead.
				if(click_spans.length==0){
					data=MsgManager.getInstance().newMsgComment(msg, sb.toString());	
				}else{
					data=MsgManager.getInstance().newMsgComment(msg, WPHtml.toHtml(sb));
				}
			}
			break;
		}
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		// Receives each task's result under its id. Every failure branch below shows the result's
		// message in a short toast.
		switch(taskId){
			case 2:{
				if(UIFErrorManager.isSuccess(data)){
					// Everything up to the end of this branch is wired only after a successful
					// load. On failure the buttons, pager and lists are left without handlers.
					ImageButton operaBtn=(ImageButton) findViewById(R.id.msgview_topbar_operation);
					operaBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each tap builds a new popup from view_article_operation with two
							// actions, detail and delete.
							ViewGroup view=(ViewGroup) getInflater().inflate(R.layout.view_article_operation, null);
							final PopupWindow pop=new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							view.findViewById(R.id.detail).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									pop.dismiss();
									final Dialog d=new Dialog(getActivity(),R.style.MsgDialog);
									ViewGroup vg=(ViewGroup) getInflater().inflate(R.layout.dialog_function_detail_message, null);
									((TextView)vg.findViewById(R.id.message)).setText("标题:"+msg.title+"\n分组:"+msg.group.getTitle()+"\n创建时间:"+msg.getCtimeShow()+"\n更新时间:"+msg.getUtimeShow());
									((TextView)vg.findViewById(R.id.name)).setText("详细信息");
									// The detail dialog hides its cancel button, so its ok button
									// is the way the dialog closes itself.
									vg.findViewById(R.id.cancel).setVisibility(View.GONE);
									vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											d.dismiss();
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
							view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									pop.dismiss();
									final Dialog dialog=new Dialog(getActivity(),R.style.MsgDialog);
									ViewGroup vg=(ViewGroup) getInflater().inflate(R.layout.dialog_function_detail_message, null);
									((TextView)vg.findViewById(R.id.message)).setText("确定删除\""+msg.title+"\"?");
									vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Deletion runs as TASK_DELETE_ARTICLE, and the
											// confirmation dialog closes right after the task
											// starts.
											getAsyncTaskManager().execute(TASK_DELETE_ARTICLE, "正在删除...", null, MsgMsgViewFragment1.this);
											dialog.dismiss();
										}
									});
									vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
									dialog.setContentView(vg);
									dialog.show();
								}
							});
							// With a transparent background, focusable and outside-touchable set,
							// a touch outside the popup closes it.
							pop.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
							pop.setFocusable(true);
							pop.setOutsideTouchable(true);
							pop.showAsDropDown(v);
						}
					});
					
					// The indicator must be measured before the pager is built. The page listener
					// created in initViewPager computes its step distances from offset and bmpW at
					// creation.
					initIndicatorView();
					initViewPager();
					
					// The share bar slides out and is set to GONE only when the animation ends, so
					// the slide stays visible.
					findViewById(R.id.msgview_share_flag_back_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final ViewGroup share=(ViewGroup) findViewById(R.id.msgview_bottombar2);
							Animation ani=AnimationUtils.loadAnimation(getActivity(), R.anim.comment_slide_out_bottom);
							ani.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									share.setVisibility(View.GONE);
								}
							});
							share.startAnimation(ani);
						}
					});
					// The two tab texts jump the pager to page 0 and page 1 respectively.
					findViewById(R.id.msgview_share_select_text).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							viewPager.setCurrentItem(0);
						}
					});
					findViewById(R.id.msgview_share_selected_text).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							viewPager.setCurrentItem(1);
						}
					});
					
					TextView tvShareCount=(TextView) findViewById(R.id.msgview_topbar_share_count);
					// The count joins direct shares and publish records; for example, 3 shares and
					// 2 records show "  5".
					tvShareCount.setText("  "+(shareEntities.size()+records.size()));
					tvShareCount.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping the count closes the share bar when it is showing. Otherwise
							// it opens a chooser between sharing to contacts and publishing to a
							// channel.
							if(findViewById(R.id.msgview_bottombar2).isShown()){
								final ViewGroup share=(ViewGroup) findViewById(R.id.msgview_bottombar2);
								Animation ani=AnimationUtils.loadAnimation(getActivity(), R.anim.comment_slide_out_bottom);
								ani.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}
									
									@Override
									public void onAnimationRepeat(Animation animation) {
									}
									
									@Override
									public void onAnimationEnd(Animation animation) {
										share.setVisibility(View.GONE);
									}
								});
								share.startAnimation(ani);
							}else{
								final Dialog dialog=new Dialog(getActivity(),R.style.MsgDialog);
								ViewGroup vg=(ViewGroup) getInflater().inflate(R.layout.dialog_article_function, null);
								((TextView)vg.findViewById(R.id.name)).setText("分享到");
								((TextView)vg.findViewById(R.id.edit)).setText("分享到联系人");
								((TextView)vg.findViewById(R.id.delete)).setText("投稿到频道");
								((TextView)vg.findViewById(R.id.edit)).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										final ViewGroup share=(ViewGroup) findViewById(R.id.msgview_bottombar2);
										// The share bar and the comment bar are shown one at a
										// time: opening the share bar hides the comment bar at
										// once, without an animation.
										if(share.getVisibility()==View.GONE){
											Animation ani=AnimationUtils.loadAnimation(getActivity(), R.anim.comment_slide_in_bottom);
 											share.setVisibility(View.VISIBLE);
 											findViewById(R.id.msgview_bottombar).setVisibility(View.GONE);
											share.startAnimation(ani);
										}else{
											Animation ani=AnimationUtils.loadAnimation(getActivity(), R.anim.comment_slide_out_bottom);
											ani.setAnimationListener(new Animation.AnimationListener() {
												@Override
												public void onAnimationStart(Animation animation) {
												}
												
												@Override
												public void onAnimationRepeat(Animation animation) {
												}
												
												@Override
												public void onAnimationEnd(Animation animation) {
													share.setVisibility(View.GONE);
												}
											});
											share.startAnimation(ani);
										}
										dialog.dismiss();
									}
								});
								((TextView)vg.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The channel screen gets msg and records together as one
										// Object array.
										getCommandTransferManager().command(mChannelSelectCommand,new Object[]{msg,records});
										dialog.dismiss();
									}
								});
								dialog.setContentView(vg);
								dialog.show();
							}
						}
					});
					// Create shared  history list
					final ViewGroup viewGroupS=(ViewGroup) viewPager.findViewById(R.id.msgshare_contact_history_list);
					final ScrollView scrollViewS=(ScrollView) viewPager.findViewById(R.id.msgshare_contact_history_scroll);
					// MyListView gets the scroll view, the row container and a SharedListAdapter;
					// setDatas then fills it with the shares loaded by task 2.
					sharedListView=new MyListView(scrollViewS, viewGroupS,new SharedListAdapter(getInflater()), getInflater(),false);
					sharedListView.setDatas(shareEntities);
			    		
					
					contactGroupList=(ExpandableListView) viewPager.findViewById(R.id.msgshare_contact_group_list);
					// A child tap toggles the row's check box, whose listener updates
					// contactSelected. Notifying the adapter then refreshes the selected/total
					// counts in the group headers.
					contactGroupList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						@Override
						public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
							CheckBox c=(CheckBox) v.findViewById(R.id.row_msgshare_contact_check);
							c.toggle();
							groupContactAdapter.notifyDataSetChanged();
							return false;
						}
					});
					contactGroupList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
						@Override
						public void onGroupExpand(int groupPosition) {
						}
					});
					contactGroupList.setAdapter(groupContactAdapter);
					
					contactSearchList=(ListView) viewPager.findViewById(R.id.msgshare_contact_lsit_search);
					contactSearchList.setAdapter(searchAdapter);
					// Toggling the box fires the listener set in SearchAdapter.getView, which adds
					// the contact to contactSelected or removes it.
					contactSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							CheckBox c=(CheckBox) view.findViewById(R.id.row_msgshare_contact_check);
							c.toggle();
						}
					});
					final EditText contact=((EditText)viewPager.findViewById(R.id.msgshare_contact_people));
					contact.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Non-empty text swaps the group list for the search list and
							// refilters allContacts; empty text swaps back.
							if(s.length()!=0){
								contactGroupList.setVisibility(View.GONE);
								contactSearchList.setVisibility(View.VISIBLE);
								CharSequence prefix = s.toString();  
								// Only the typed text is lowered. Each contact's toString is
								// tested as it is with contains, so typing "Li" finds contacts
								// whose text contains "li".
								String prefixString = prefix.toString().toLowerCase();  
								  
								int contactCount = allContacts.size();  
								List<ContactEntity> containsPrefix = new ArrayList<ContactEntity>();  
								for (int i = 0; i < contactCount; i++) {  
								    String value = allContacts.get(i).toString();  
								    if (value.contains(prefixString)) {  
								        containsPrefix.add(allContacts.get(i));  
								    }  
								}  
								// The result list is replaced rather than edited, and
								// SearchAdapter reads the new list when notified.
								contactSearchResult=containsPrefix;
								searchAdapter.notifyDataSetChanged();
							}else{
								contactSearchList.setVisibility(View.GONE);
								contactGroupList.setVisibility(View.VISIBLE);
								groupContactAdapter.notifyDataSetChanged();
							}
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						@Override
						public void afterTextChanged(Editable s) {
						}
					});
					contact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							
						}
					});
					// The contacts button returns from the search list to the group list without
					// clearing the search text.
					viewPager.findViewById(R.id.msgshare_contacts).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							contactSearchList.setVisibility(View.GONE);
							contactGroupList.setVisibility(View.VISIBLE);
							groupContactAdapter.notifyDataSetChanged();
						}
					});
					viewPager.findViewById(R.id.msgshare_contact_people_reset).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Setting null text fires onTextChanged with empty text, which
							// switches back to the group list.
							contact.setText(null);
						}
					});
					viewPager.findViewById(R.id.msgshare_send_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Nothing happens unless at least one contact is selected. Either
							// button of the reminder dialog sends the share; they differ only in
							// the flag passed.
							if(contactSelected.size()>0){
								final Dialog dialog=new Dialog(getActivity(),R.style.MsgDialog);
								ViewGroup vg=(ViewGroup) getInflater().inflate(R.layout.dialog_function_detail_message, null);
								((TextView)vg.findViewById(R.id.name)).setText("提示");
								((TextView)vg.findViewById(R.id.message)).setText("是否增加短信提醒？"	);
								vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										getAsyncTaskManager().execute(TASK_SUBMIT_SHARE, "正在发送分享...", new Object[]{true}, MsgMsgViewFragment1.this);
										dialog.dismiss();
									}
								});
								vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										getAsyncTaskManager().execute(TASK_SUBMIT_SHARE, "正在发送分享...", new Object[]{false}, MsgMsgViewFragment1.this);
										dialog.dismiss();
									}
								});
								dialog.setContentView(vg);
								dialog.show();
							}
						}
					});
					
					// The comment bar, its list, sending and media adding are wired only when the
					// message allows comments.
					if(msg.enable_comment){
						findViewById(R.id.msgview_comment_flag_back_btn).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final ViewGroup comment=(ViewGroup) findViewById(R.id.msgview_bottombar);
								Animation ani=AnimationUtils.loadAnimation(getActivity(), R.anim.comment_slide_out_bottom);
								ani.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}
									
									@Override
									public void onAnimationRepeat(Animation animation) {
									}
									
									@Override
									public void onAnimationEnd(Animation animation) {
										comment.setVisibility(View.GONE);
									}
								});
								comment.startAnimation(ani);
							}
						});
						TextView tvCommentCount=(TextView) findViewById(R.id.msgview_topbar_comment_count);
						// Shows the number of comments loaded by task 2.
						tvCommentCount.setText("  "+commentEntities.size());
						//						点击相应隐藏显示评论框
						tvCommentCount.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final ViewGroup comment=(ViewGroup) findViewById(R.id.msgview_bottombar);
								// Opening the comment bar hides the share bar without an
								// animation. Closing it slides it out and sets GONE when the
								// animation ends.
								if(comment.getVisibility()==View.GONE){
									Animation ani=AnimationUtils.loadAnimation(getActivity(), R.anim.comment_slide_in_bottom);
									comment.setVisibility(View.VISIBLE);
									findViewById(R.id.msgview_bottombar2).setVisibility(View.GONE);
									comment.startAnimation(ani);
								}else{
									Animation ani=AnimationUtils.loadAnimation(getActivity(), R.anim.comment_slide_out_bottom);
									ani.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {
										}
										
										@Override
										public void onAnimationRepeat(Animation animation) {
										}
										
										@Override
										public void onAnimationEnd(Animation animation) {
											comment.setVisibility(View.GONE);
										}
									});
									comment.startAnimation(ani);
								}
							}
						});
						
			    		final ViewGroup viewGroup=(ViewGroup) findViewById(R.id.msgview_comment_list);
						final ScrollView scrollView=(ScrollView) findViewById(R.id.msgview_comment_area);
						MyCommentListAdapter adapter=new MyCommentListAdapter(getInflater());
						// The comment list is built the same way as the share list and filled with
						// the comments loaded by task 2.
						commentListView=new MyListView(scrollView, viewGroup, adapter, getInflater(),false);
						commentListView.setDatas(commentEntities);
			    		
						findViewById(R.id.msgview_comment_edit_area_edit_text).setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								final boolean isFocus=hasFocus;
								final Handler handler=new Handler();
								Runnable runnable=new Runnable() {
									public void run() {
									}
								};
								handler.postDelayed(runnable, 100);
							}
						});
			    		
						findViewById(R.id.msgview_comment_edit_area_send).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								EditText e=(EditText) findViewById(R.id.msgview_comment_edit_area_edit_text);
								Editable ee=e.getText();
								// The test passes whenever the text length is non-zero, so text
								// made only of spaces is also sent.
								if(!ee.toString().trim().equals("")||ee.length()!=0){
									// The copy is what TASK_SEND_COMMENT edits. The editor is
									// cleared only when the send succeeds.
									SpannableStringBuilder ssb=new SpannableStringBuilder(ee);
									getAsyncTaskManager().execute(TASK_SEND_COMMENT, "正在添加评论...", new Object[]{ssb}, MsgMsgViewFragment1.this);
									UIFUtilManager.hideSoftInput(getActivity());
									
								}
							}
						});
						// Shows the popup for adding media to a comment
						findViewById(R.id.msgview_comment_edit_area_add_media).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The keyboard is hidden before the media popup opens above the
								// add button.
								UIFUtilManager.hideSoftInput(getActivity());
								ViewGroup viewGroup=(ViewGroup) getInflater().inflate(R.layout.popu_comment_add_media, null);
								viewGroup.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Each popup item starts a picker whose result returns to
										// onActivityResult under the matching RESULT_ code.
										Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
										intent.setType("image/*");  
										startActivityForResult(intent, RESULT_LOAD_IMAGE);
									}
								});
								viewGroup.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Camera capture needs mounted external storage. Without
										// it an alert is shown and no camera starts.
										if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
											AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( getActivity());  
											dialogBuilder.setTitle("需要SD卡");  
											dialogBuilder.setMessage("上传媒体需要已装载的 SD 卡。");  
											dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener(){  
										
												@Override  
										  
												public void onClick(DialogInterface dialog,  int whichButton){  
										           dialog.dismiss();  	   
										         }});  
												dialogBuilder.setCancelable(true);  
												dialogBuilder.create().show();
										} else {
											// The capture goes to DCIM/Camera on external storage
											// under a name made from "kk-" and the current time in
											// milliseconds. DCIM is used as the folder name if the
											// constant is null.
											String dcimFolderName = Environment.DIRECTORY_DCIM;
											if (dcimFolderName == null) {
											    dcimFolderName = "DCIM";
											}
											mMediaCapturePath = Environment.getExternalStorageDirectory() + File.separator + dcimFolderName +
											               File.separator + "Camera" + File.separator + "kk-" + System.currentTimeMillis() +".jpg";
											Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
											takePictureFromCameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(mMediaCapturePath)));
							           
											// The Camera folder is created if missing. If that
											// fails, the error is only printed and the camera is
											// still started.
											File directory = new File(mMediaCapturePath).getParentFile();
											if (!directory.exists()) {
												if (!directory.mkdirs()) {
													try {
														throw new IOException("Path to file could not be created.");
													} catch (IOException e) {
													e.printStackTrace();
													}
												}
											}
											startActivityForResult(takePictureFromCameraIntent, RESULT_CAMERA_IMAGE);
										}
									}
								});
								viewGroup.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Recording uses the system sound recorder, and its uri
										// returns as RESULT_RECORD_SOUND.
										Intent intent  = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
										startActivityForResult(intent, RESULT_RECORD_SOUND);
									}
								});
								viewGroup.findViewById(R.id.file).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
										intent.setType("*/*");//设置类型，我这里是任意类型，任意后缀的可以这样写。  
										startActivityForResult(intent,RESULT_LOAD_FILE);
									}
								});
								viewGroup.findViewById(R.id.gps).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Starts the client and shows a non-cancelable progress
										// dialog while waiting. The cancel listener stops the
										// client if the dialog is cancelled.
										locationClient.start();
										progressDialog.setMessage("正在定位...");
										progressDialog.setCancelable(false);
										progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									    	@Override
									    	public void onCancel(DialogInterface dialog) {
									    		if (locationClient.isStarted()) {
									    			locationClient.stop();
												}
									    	}
									    });
										progressDialog.show();
										locationClient.requestLocation();
									}
								});
								// The popup opens above the add button. Its y offset is minus
								// twice the button height minus Utility.dip2px of 30; for example,
								// a height of 48 and a dip2px result of 45 give -141.
								PopupWindow window=new PopupWindow(viewGroup);
								window.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								window.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
								window.setOutsideTouchable(true);
								window.setFocusable(true);
								window.showAsDropDown(v,0,-(v.getHeight()*2+ Utility.dip2px(getActivity(), 30.0F)));
							}
						});
						
			    		// isShowComment is set when a comment row opens its preview. When task 2
			    		// completes on a later view of this screen, the comment bar is shown at
			    		// once.
			    		if(isShowComment){
			    			findViewById(R.id.msgview_bottombar).setVisibility(View.VISIBLE);
			    		}
					}
					
					WebView webView=(WebView) findViewById(R.id.msgview_content);
					// The content string from task 2 goes to the web view through
					// Utility.showWebContent, which also receives the command manager.
					Utility.showWebContent(webView, (String)data.getData(), getCommandTransferManager());
					((TextView)findViewById(R.id.msgview_comment_flag_text)).setText("评论("+commentEntities.size()+")");
				}else{
					Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			break;
			// After a share, the new history replaces both the list and the share count, and the
			// pager moves to page 1.
			case TASK_LOAD_SHARE_HISTORY:{
				if(UIFErrorManager.isSuccess(data)){
					shareEntities=(List<ShareEntity>) data.getData();
					sharedListView.setDatas(shareEntities);
					TextView tvShareCount=(TextView) findViewById(R.id.msgview_topbar_share_count);
					tvShareCount.setText("  "+(shareEntities.size()+records.size()));
					viewPager.setCurrentItem(1);
				}else{
					Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}break;
			case TASK_SUBMIT_SHARE:{
				if(UIFErrorManager.isSuccess(data)){
					Toast.makeText(getActivity().getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
					// A successful share chains TASK_LOAD_SHARE_HISTORY, so the history page shows
					// the new entries.
					getAsyncTaskManager().execute(TASK_LOAD_SHARE_HISTORY, "正在加载分享记录...", null, this);
				}else{
					Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			break;
			case TASK_CREATE_PUB:{
				   if(UIFErrorManager.isSuccess(data)){
					   	Toast.makeText(getActivity().getApplicationContext(), "投稿成功", Toast.LENGTH_SHORT).show();
				  }else{
					  Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
				  }
			}break;
			case TASK_DELETE_ARTICLE:{
				if(UIFErrorManager.isSuccess(data)){
					Toast.makeText(getActivity().getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
					// The message no longer exists after deletion, so the screen goes back.
					getCommandTransferManager().previous();
				}else{
					Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}break;
			case TASK_DELETE_SHARE:{
				if(UIFErrorManager.isSuccess(data)){
					// The count is recomputed from the list's remaining size plus records, e.g. 4
					// shares left and 2 records give "  6".
					sharedListView.removeData(data.getData());
					TextView tvShareCount=(TextView) findViewById(R.id.msgview_topbar_share_count);
					tvShareCount.setText("  "+(sharedListView.getSize()+records.size()));
				}else{
					Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}break;
			case TASK_LOAD_COMMENT:{
				if(UIFErrorManager.isSuccess(data)){
					// Both comment counters follow the reloaded list's size. commentEntities
					// itself is not changed here.
					commentListView.setDatas((List) data.getData());
					TextView tvCommentCount=(TextView) findViewById(R.id.msgview_topbar_comment_count);
					tvCommentCount.setText("  "+commentListView.getSize());
					((TextView)findViewById(R.id.msgview_comment_flag_text)).setText("评论("+commentListView.getSize()+")");
				}else{
					Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}break;
			case TASK_SEND_COMMENT:{
				if(UIFErrorManager.isSuccess(data)){
					((EditText) findViewById(R.id.msgview_comment_edit_area_edit_text)).setText(null);
					// A sent comment clears the editor and reloads all comments rather than
					// appending the new one.
					getAsyncTaskManager().execute(TASK_LOAD_COMMENT, "正在加载评论...", null, this);
				}else{
					Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}break;
			case TASK_DELETE_COMMENT:{
				if(UIFErrorManager.isSuccess(data)){
					commentListView.removeData(data.getData());
					TextView tvCommentCount=(TextView) findViewById(R.id.msgview_topbar_comment_count);
					// Both counters follow the list's size after the removal.
					tvCommentCount.setText(String.valueOf(commentListView.getSize()));
					((TextView)findViewById(R.id.msgview_comment_flag_text)).setText("评论("+commentListView.getSize()+")");
				}else{
					Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}break;
		}
	}

	@Override
	public void cancelTask() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_msgview3;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only RESULT_OK results are handled, so a cancelled picker adds nothing.
	    if (resultCode == Activity.RESULT_OK) {
	    	switch (requestCode) {
			case RESULT_LOAD_IMAGE:
				if (data != null && data.getData() != null) {
					addMedia(RESULT_LOAD_IMAGE, data.getData(),null);
				}
				break;
			case RESULT_CAMERA_IMAGE:
					// The captured image is read from mMediaCapturePath, set when the camera was
					// launched, not from the result intent.
					File f = new File(mMediaCapturePath);
					Uri capturedImageUri = Uri.fromFile(f);
					addMedia(RESULT_CAMERA_IMAGE,capturedImageUri,null);
				break;
			case RESULT_RECORD_SOUND:
				if (data != null && data.getData() != null) {
					addMedia(RESULT_RECORD_SOUND, data.getData(),null);
				}
				break;
			case RESULT_LOAD_FILE:
				if (data != null && data.getData() != null) {
					Log.i("intent", data.getDataString());
					Log.i("intent", data.getData().toString());
					Log.i("intent", data.getData().getPath());
					addMedia(RESULT_LOAD_FILE, data.getData(),null);
				}
				break;
			default:
				break;
			}
	    }
	}
	
	/**
	 * Inserts a media span or a location tag at the current selection of the comment editor
	 * @param flag kind of media (one of the RESULT_ constants)
	 * @param uri media uri
	 * @param path address text for a location tag
	 */
	@SuppressWarnings("deprecation")
	private void addMedia(int flag,Uri uri,String path){
		// Works on the live editor text. It orders the selection, inserts newlines so media starts
		// on its own line, then inserts a one-space placeholder that carries the span.
		ImageSpan imageSpan=null;
		EditText e=(EditText) findViewById(R.id.msgview_comment_edit_area_edit_text);
		int selectionStart=e.getSelectionStart();
		int selectionEnd=e.getSelectionEnd();
		// A selection made backwards has start greater than end; swapping keeps start <= end.
		if (selectionStart>selectionEnd) {int temp=selectionEnd;
		    selectionEnd=selectionStart;
		    selectionStart=temp;}
		// if current line has chars in it, add a \n before media
		int column=0;
		// column is the caret's offset within its line. If the layout is not ready, the caught
		// exception leaves column at 0 and no newline is added.
		try {
			int line=e.getLayout().getLineForOffset(selectionStart);
			column=e.getSelectionStart()-e.getLayout().getLineStart(line);
		} catch (Exception e1) {}
		
		Editable s=e.getText();
		ImageSpan[] image_spans=s.getSpans(selectionStart,selectionEnd, ImageSpan.class); 
		// If the selection covers an existing media span, two newlines go at the selection end.
		// Otherwise, if the caret is mid-line, one newline goes there. Both positions shift by the
		// count inserted; for example, a caret at 5 on a line starting at 0 gives column 5,
		// inserts "\n" and moves start and end to 6.
		if (image_spans.length!=0) {
			s.insert(selectionEnd, "\n\n");
			selectionStart=selectionStart+2;
			selectionEnd=selectionEnd+2;
		}else if(column!=0){
			s.insert(selectionEnd, "\n");
			selectionStart=selectionStart+1;
			selectionEnd=selectionEnd+1;
		}
				
		// Images show a thumbnail of the picked file. createThumbnail gets the image bytes, "100"
		// and the orientation reported by ImageHelper.
		if (flag==RESULT_CAMERA_IMAGE||flag==RESULT_LOAD_IMAGE) {
			ImageHelper ih=new ImageHelper();
			Map<String, Object> mediaData=ih.getImageBytesForPath(uri.toString(), getActivity());
			byte[] bytes=(byte[]) mediaData.get("bytes");
			byte[] finalBytes=ih.createThumbnail(bytes, "100", (String)mediaData.get("orientation"), true);
			Bitmap bitmap=BitmapFactory.decodeByteArray(finalBytes, 0, finalBytes.length);
			Drawable drawable=new BitmapDrawable(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
			// The span's source keeps the uri string, which TASK_SEND_COMMENT reads back to find
			// the file to upload.
			imageSpan=new ImageSpan(drawable,uri.toString());
		}else if (flag==RESULT_RECORD_SOUND) {
			// Audio and other files show a fixed icon instead of a preview.
			Drawable drawable=getActivity().getResources().getDrawable(R.drawable.ic_comment_audio);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
			imageSpan=new ImageSpan(drawable,uri.toString());
		}else if (flag==RESULT_LOAD_FILE) {
			Drawable drawable=getActivity().getResources().getDrawable(R.drawable.ic_comment_other);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
			imageSpan=new ImageSpan(drawable,uri.toString());
		}else if (flag==RESULT_LOAD_GPS) {
            // A location is inserted as " #address#" text rather than as an image span. The method
            // returns here without moving the selection.
            s.insert(selectionStart," #"+path+"#");
            AlignmentSpan.Standard as =new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
			s.setSpan(as, selectionStart, selectionEnd+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.insert(selectionEnd+1, "\n");
			return;
		}
		
		// The space is the character the ImageSpan draws over. With a caret (start == end), the
		// span covers exactly that one character.
		s.insert(selectionStart, " ");
		s.setSpan(imageSpan, selectionStart,selectionEnd+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		AlignmentSpan.Standard as =new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
		s.setSpan(as, selectionStart, selectionEnd+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// after media, always add two \n to seperate it with next line
		s.insert(selectionEnd+1, "\n\n");
		// Always select last position after generating the spans
		try{
			e.setSelection(s.length());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the next temp image file
	 */
	public File getNextImageTempFile(){
		// Increments before naming, so the first call returns msg1.jpg, and
		// getCurrentImageTempFile then names that same file.
		imgTempNum++;
		return new File(FileUtility.getApplicationPath(),"msg"+imgTempNum +".jpg");
	}
	
	/**
	 * Get Image File for operation
	 */
	public File getCurrentImageTempFile(){
		// Before any getNextImageTempFile call this names msg0.jpg.
		return new File(FileUtility.getApplicationPath(), "msg"+imgTempNum +".jpg");
	}
	
	/**
	 * Set the TopBar & BottomBar visible 
	 */
	private void showTopAndBottomBar(){
		// setAnimation attaches each slide-in to its view before the views are made visible below.
		findViewById(R.id.msgview_topbar).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top));
		findViewById(R.id.msgview_comment_edit_area).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom));
		findViewById(R.id.msgview_comment_edit_area).setVisibility(View.VISIBLE);
		findViewById(R.id.msgview_topbar).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Set the TopBar & BottomBar invisible
	 */
	private void hideTopAndBottomBar(){
		// Each view is set to GONE only at the end of its own animation, so the slide-out stays
		// visible. The end of the top animation also hides the comment edit area's extra panel.
		Animation animationTop=AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
		animationTop.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.msgview_topbar).setVisibility(View.GONE);
				findViewById(R.id.msgview_comment_edit_area_more).setVisibility(View.GONE);
			}
		});
		Animation animationBottom=AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
		animationBottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.msgview_comment_edit_area).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.msgview_comment_edit_area).startAnimation(animationBottom);
		findViewById(R.id.msgview_topbar).startAnimation(animationTop);
	}

	/**
	 * A GPS Listener class 
	 */
	private class MyLocationListener implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
			// The progress dialog is dismissed on any callback. The client is stopped only when a
			// location arrives, so a null location leaves it running.
			if(progressDialog!=null&&progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if (location !=null){
				// Only the address string reaches addMedia; the uri is null, which the
				// RESULT_LOAD_GPS branch never reads.
				addMedia(RESULT_LOAD_GPS, null, location.getAddrStr());
				locationClient.stop();
			}
		}
		@Override
        public void onReceivePoi(BDLocation poiLocation) {
        	
        }
	}
	
	/**
	 * A Adapter for load attachment  
	 */
	private class MyFileListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Lists filePaths with one newly inflated row per path, showing the path as text.
			return filePaths.size();
		}
		@Override
		public Object getItem(int position) {
			return filePaths.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=LayoutInflater.from(getActivity()).inflate(R.layout.row_file_upload_show1, null);
			ImageView view1=(ImageView) view.findViewById(R.id.row_img);
			TextView tv=(TextView) view.findViewById(R.id.erer);
			tv.setText(filePaths.get(position));
			return view;
		}
	}
	
	/**
	 * A Adapter for show  contacts which have been selected 
	 */
	private class SelectedAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Shows contactSelected with a visible delete button per row. The button shows the
			// contact's title in a toast.
			return contactSelected.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view=LayoutInflater.from(getActivity()).inflate(R.layout.row_msgshare_contact_show1, null);
			((TextView)view.findViewById(R.id.row_msgshare_contact_name)).setText(contactSelected.get(position).getTitle());
			((TextView)view.findViewById(R.id.row_msgshare_contact_number)).setText(contactSelected.get(position).phone);
			ImageButton imgBtn=(ImageButton) view.findViewById(R.id.row_msgshare_contact_delete_btn);
			imgBtn.setVisibility(View.VISIBLE);
			final int index=position;
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(getActivity().getApplicationContext(), contactSelected.get(index).getTitle(), Toast.LENGTH_SHORT).show();
				}
			});
			return view;
		}
		
	}
	
	/**
	 * A Adapter for show all the search result 
	 */
	private class SearchAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Rows are inflated afresh on every call, so each check box starts unchecked before
			// the selection state is applied and the listener attached.
			return contactSearchResult.size();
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
			View view=LayoutInflater.from(getActivity()).inflate(R.layout.row_msgshare_contact_show1, null);
			((TextView)view.findViewById(R.id.row_msgshare_contact_name)).setText(contactSearchResult.get(position).getTitle());
			((TextView)view.findViewById(R.id.row_msgshare_contact_number)).setText(contactSearchResult.get(position).phone);
			CheckBox check=(CheckBox) view.findViewById(R.id.row_msgshare_contact_check);
			final ContactEntity contact=contactSearchResult.get(position);
			// The checked state is restored before the listener is attached, so restoring it does
			// not add the contact a second time.
			if(contactSelected.contains(contact)){
				check.setChecked(true);
			}
			check.setVisibility(View.VISIBLE);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Since already selected contacts start checked, a box turns checked only for
					// a contact that was not selected, so this path keeps one entry per contact.
					if(isChecked){
						contactSelected.add(contact);
					}else{
						contactSelected.remove(contact);
					}
				}
			});
			return view;
		}
	}

	/**
	 * A  Adapter for expanding group contactList which displays all contacts  
	 */
	private class GroupContactAdapter extends BaseExpandableListAdapter{
		/**
		 * Position of the group last expanded, or -1 before any. The check-all listener acts on
		 * this group, and the box is shown only on that group's header, so the two match.
		 */
		private int expandedGroup=-1;
		@Override
		public int getGroupCount() {
			return contactGroup.size();
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			// The child count is the full member list of the group at that position.
			return contactGroup.get(groupPosition).getAllContacts().size();
		}
		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Counts selected contacts whose group equals this header's group; for example, 2
			// selected of a 5-member group shows "2/5".
			int count=0;
			for(int i=0;i<contactSelected.size();i++){
				if(contactSelected.get(i).group.equals(contactGroup.get(groupPosition))){
					count++;
				}
			}
			View view=LayoutInflater.from(getActivity()).inflate(R.layout.row_msgshare_contact_group_show1, null);
			((TextView)view.findViewById(R.id.row_msgshare_group_name)).setText(contactGroup.get(groupPosition).getTitle());
			((TextView)view.findViewById(R.id.row_msgshare_group_item_count)).setText(count + "/" + contactGroup.get(groupPosition).getContactNum());
			CheckBox check= (CheckBox) view.findViewById(R.id.row_msgshare_contact_check_all);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isNeedDothing){
						// Checking adds each member not yet selected; unchecking removes one entry
						// per member.
						final List<ContactEntity> contacts=contactGroup.get(expandedGroup).getAllContacts();
						if(isChecked){
							for(int i=0;i<contacts.size();i++){
								if(!contactSelected.contains(contacts.get(i))){
									contactSelected.add(contacts.get(i));
								}
							}
						}else{
							for(int i=0;i<contacts.size();i++){
								contactSelected.remove(contacts.get(i));
							}
						}
						groupContactAdapter.notifyDataSetChanged();
					}
					}
			});
			// The check-all listener is already attached, so ticking the box here would fire it.
			// Clearing isNeedDothing around it makes that tick a no-op. The box is ticked only when
			// every contact of the group is selected: count above zero and equal to the group
			// size.
			if(count>0&&count==contactGroup.get(groupPosition).getContactNum()){
				isNeedDothing=false;
				check.setChecked(true);
				isNeedDothing=true;
			}else{
				isNeedDothing=true;
			}
			// On the expanded group's header the count text is hidden and the check-all box is
			// shown in its place.
			if(expandedGroup==groupPosition ){
				view.findViewById(R.id.row_msgshare_group_item_count).setVisibility(View.GONE);
				check.setVisibility(View.VISIBLE);
			}
			return view;
		}
		
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, 
				View convertView, ViewGroup parent) {
			View view=LayoutInflater.from(getActivity()).inflate(R.layout.row_msgshare_contact_show1, null);
			((TextView)view.findViewById(R.id.row_msgshare_contact_name)).setText(contactGroup.get(groupPosition).getAllContacts().get(childPosition).getTitle());
			((TextView)view.findViewById(R.id.row_msgshare_contact_number)).setText(contactGroup.get(groupPosition).getAllContacts().get(childPosition).phone);
			// As in SearchAdapter, the restored checked state is set before the listener, so
			// restoring it does not re-add the contact.
			final CheckBox check=(CheckBox) view.findViewById(R.id.row_msgshare_contact_check);
			final ContactEntity contact=contactGroup.get(groupPosition).getAllContacts().get(childPosition);
			if(contactSelected.contains(contact)){
				check.setChecked(true);
			}
			check.setVisibility(View.VISIBLE);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						contactSelected.add(contact);
					}else{
						contactSelected.remove(contact);
					}
				}
			});
			return view;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@Override
		public void onGroupExpanded(int groupPosition) {
			// Expanding a group records it and collapses every other group, so at most one group
			// is open and expandedGroup names it.
			super.onGroupExpanded(groupPosition);
			expandedGroup=groupPosition;
			for(int i=0;i<contactGroup.size();i++){
				if(i!=groupPosition){
					contactGroupList.collapseGroup(i);
				}
			}
		}
	}
	
	private void initViewPager() {

		// A screen shown again builds its view anew: the pages of the last view go, or they would be added twice.
		views.clear();
		// Page 0 inflates view_share_select and page 1 inflates view_share_selected. The tab texts
		// and TASK_LOAD_SHARE_HISTORY refer to them by these positions.
		views.add(LayoutInflater.from(getActivity()).inflate(R.layout.view_share_select, null));
		views.add(LayoutInflater.from(getActivity()).inflate(R.layout.view_share_selected, null));
		
		viewPager=(ViewPager) findViewById(R.id.msgview_share_viewpager);
		// The adapter serves the same two views that are added by hand on the next line.
		viewPager.setAdapter(new MyPagerAdapter());
		// The pager attaches its pages only at its first layout, which it never gets while the
		// share bar is hidden; the lookups through viewPager need them attached now.
		for (View page : views) viewPager.addView(page);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// one is the indicator's step from the first tab to the second: two margins plus the
			// bitmap width, and two is twice that. For example, a 720 px screen and a 60 px bitmap
			// give offset (360-60)/2 = 150, one = 360 and two = 720. These are fixed when the
			// listener is created.
			int one =offset*2 +bmpW;
			int two =one*2;
			
			@Override
			public void onPageSelected(int arg0) {
			
			// With two pages, only the moves 0 to 1 and 1 to 0 arise. These slide the indicator
			// from 0 to one and from one back to 0.
			Animation animation = null;
			
			switch (arg0) 
			{
			case 0:
				if (currIndex == 1) 
				{
					animation = new TranslateAnimation(one, 0, 0, 0);
				} 
				else if (currIndex == 2) 
				{
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				break;
			case 1:
				if (currIndex == 0)
				{
					animation = new TranslateAnimation(0, one, 0, 0);
				}
				else if (currIndex == 2) 
				{
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				break;
			case 2:
				if (currIndex == 0) 
				{
					animation = new TranslateAnimation(offset, two, 0, 0);
				} 
				else if (currIndex == 1) 
				{
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;

			}
			
			// currIndex is updated before the animation starts. Fill-after keeps the indicator at
			// the end position once it stops.
			currIndex = arg0;
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(300L);
				indicator.startAnimation(animation);
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		
		});

		// 开启默认显示第一个
		viewPager.setCurrentItem(0);
		
	
	}

	private void initIndicatorView() {
		
		// Centres the indicator in the first half of the screen by shifting its image matrix right
		// by offset pixels.
		indicator = (ImageView) findViewById(R.id.msgview_share_indicator);
		bmpW= BitmapFactory.decodeResource(getResources(),R.drawable.ic_share_indicator).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		offset = (screenW / 2 - bmpW) / 2;// 计算偏移量
		
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		indicator.setImageMatrix(matrix);// 设置动画初始位置

	}
	
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A view can have only one parent, so a page that is still attached, as it is after
			// initViewPager added it, is detached before being added at index 0.
			if(views.get(position).getParent()==null){
				((ViewPager) container).addView(views.get(position),0);
			}else{
		     ((ViewGroup)views.get(position).getParent()).removeView(views.get(position));
		     ((ViewPager) container).addView(views.get(position),0); 
			} 
			 return views.get(position);
		}
	}
	
	
	/**
	 * A Adapter for showing channels to select
	 */
	private class ChannelListAdapter extends BaseAdapter{
		/**
		 * Channels are given at construction. Each row's tag holds the channel id so it can be
		 * read back from the row view.
		 */
		private List<ChannelEntity> datas=null;
		
		public ChannelListAdapter(List<ChannelEntity> datas) {
			this.datas=datas;
		}
		@Override
		public int getCount() {
			return datas.size();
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
			View view=getInflater().inflate(R.layout.row_channel_for_select, null);
			((TextView) view.findViewById(R.id.name)).setText(datas.get(position).title);
			view.setTag(datas.get(position).id);
			return view;
		}
	}
	
	
	
	/**
	 * A ListAdapter for showing  user comment  
	 */
	private class MyCommentListAdapter extends UIFListViewAdapter{
		public MyCommentListAdapter(LayoutInflater inf) {
			super(inf);
		}
		@Override
		public int getSeperatorLayout() {
			return R.layout.seperator_row_view;
		}
		@Override
		public ViewGroup inflate(final Object data) {
			// Each row supports a long press that confirms and runs TASK_DELETE_COMMENT for this
			// comment, and a tap that opens the comment preview.
			final MsgCommentEntity comment=(MsgCommentEntity)data;
			ViewGroup convertView=(ViewGroup) inflater.inflate(R.layout.row_comment_msg_show1, null);
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final Dialog dialog=new Dialog(getActivity(),R.style.MsgDialog);
					ViewGroup vg=(ViewGroup) MsgMsgViewFragment1.this.getInflater().inflate(R.layout.dialog_function_detail_message, null);
					((TextView)vg.findViewById(R.id.name)).setText("删除");
					((TextView)vg.findViewById(R.id.message)).setText("确认删除该条评论？");
					vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getAsyncTaskManager().execute(TASK_DELETE_COMMENT, "正在删除...", new Object[]{comment}, MsgMsgViewFragment1.this);
							dialog.dismiss();
						}
					});
					vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.setContentView(vg);
					dialog.show();
					return true;
				}
			});
			//点击相应跳转评论预览页面
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks that a preview was opened, so the comment bar reappears when task 2
					// completes on the next view of this screen.
					isShowComment=true;
					getCommandTransferManager().command(mCommentViewCommand,comment);
				} 
			});
			
			TextView tvName=(TextView) convertView.findViewById(R.id.row_comment_name);
			tvName.setText(Utility.getUserShownName(comment.user));
			TextView tvTime=(TextView) convertView.findViewById(R.id.row_comment_time);
			tvTime.setText(comment.getCtimeShow());
			TextView tvContent=(TextView) convertView.findViewById(R.id.row_comment_content);
			// Passes the raw content length so splitAndFilterString can tell whether filtering
			// removed anything.
			tvContent.setText(splitAndFilterString(comment.content,comment.content.length()));
			return convertView;
		}
		
		
		/**
		 * Strips html entities, tags and the characters ( / > ) < from the text, then compares its
		 * length with the given length. A shorter result means markup was present: it shows an
		 * icon plus the filtered text in colour, or plus a "view all" prompt when nothing is left.
		 * Unchanged text is parsed as html as it stands; for example, "<img src=x/>" filters to ""
		 * and shows the prompt.
		 */
		public Spanned splitAndFilterString(String input, int length) { 
			input=input.replaceAll("\\&[a-zA-Z]{1,10};", "").replaceAll("<[^>]*>", "").replaceAll("[(/>)<]", "");  
			int len=input.length();
			Spanned spann;
			if (len!=length) {
				if (input.trim().isEmpty()) {
					// The img source is the drawable resource id as text, which imageGetter parses
					// back with Integer.parseInt.
					spann=Html.fromHtml("<img src='" + R.drawable.body_msg_list_comment_multi
		                    + "'/>  <font color=\"#587abc\">点击查看全部</font>",imageGetter, null);
				}else{
					spann=Html.fromHtml("<img src='" + R.drawable.body_msg_list_comment_multi
		                    + "'/>  <font color=\"#587abc\">"+input+"</font>",imageGetter, null);
				}
			}else{
				spann=Html.fromHtml(input);
			}
			return spann;
		} 
		
		private Html.ImageGetter imageGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				int id = Integer.parseInt(source);
				drawable=inflater.getContext().getResources().getDrawable(id);
				drawable.setBounds(0, -5,drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				return drawable;
			};
		};
	}
	
	/** 
	 * A ListAdapter for displaying shared record   
	 */
	private class SharedListAdapter extends UIFListViewAdapter{
		public SharedListAdapter(LayoutInflater inf) {
			super(inf);
		}
		@Override
		public int getSeperatorLayout() {
			return R.layout.seperator_row_view;
		}

		@Override
		public ViewGroup inflate(Object data) {
			// Each row offers deletion both by long press and by its delete button. Both open the
			// same confirmation and run TASK_DELETE_SHARE with this share.
			final ShareEntity share=(ShareEntity) data;
			ViewGroup group=(ViewGroup) inflater.inflate(R.layout.row_msgshare_shared_show1, null);
			group.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final Dialog dialog=new Dialog(getActivity(),R.style.MsgDialog);
					ViewGroup vg=(ViewGroup) MsgMsgViewFragment1.this.getInflater().inflate(R.layout.dialog_function_detail_message, null);
					((TextView)vg.findViewById(R.id.name)).setText("删除");
					((TextView)vg.findViewById(R.id.message)).setText("确定删除分享?");
					vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getAsyncTaskManager().execute(TASK_DELETE_SHARE, "正在删除...", new Object[]{share}, MsgMsgViewFragment1.this);
							dialog.dismiss();
						}
					});
					vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.setContentView(vg);
					dialog.show();
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			((TextView)group.findViewById(R.id.row_msgshare_shared_name)).setText(Utility.getUserShownName(share.shareMaster));
			((TextView)group.findViewById(R.id.row_msgshare_shared_phone)).setText(share.shareMaster.m_lastName);
			((TextView)group.findViewById(R.id.row_msgshare_shared_share_time)).setText("分享： "+share.getCtimeShow());
			// A share with no read time is shown as unread.
			if(BusinessEntity.isNull(share.getReadTimeValue())){
				((TextView)group.findViewById(R.id.row_msgshare_shared_read_time)).setText("阅读： 未阅读");
			}else{
				((TextView)group.findViewById(R.id.row_msgshare_shared_read_time)).setText("阅读： "+share.getReadTimeShow());
			}
			group.findViewById(R.id.row_msgshare_shared_delete_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog dialog=new Dialog(getActivity(),R.style.MsgDialog);
					ViewGroup vg=(ViewGroup) MsgMsgViewFragment1.this.getInflater().inflate(R.layout.dialog_function_detail_message, null);
					((TextView)vg.findViewById(R.id.name)).setText("删除");
					((TextView)vg.findViewById(R.id.message)).setText("确定删除分享?");
					vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getAsyncTaskManager().execute(TASK_DELETE_SHARE, "正在删除...", new Object[]{share}, MsgMsgViewFragment1.this);
							dialog.dismiss();
						}
					});
					vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.setContentView(vg);
					dialog.show();
				}
			});
			
			return group;
		}
	}
	
	/**
	 * A GestureListener for hiding and showing TopAndBottomBar
	 */
	private class MyGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A single tap toggles the top bar and the comment edit area together. The top bar's
			// visibility decides which way.
			if (findViewById(R.id.msgview_topbar).getVisibility() == View.VISIBLE) {
				hideTopAndBottomBar();
			} else {
				showTopAndBottomBar();
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}
	}

}
