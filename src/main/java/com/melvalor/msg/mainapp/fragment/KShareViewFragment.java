/*
 * Shows one shared item and lets the user comment on it, save it as a message, delete it, or share
 * it again with chosen contacts. share must be set by setData or restoreData before the view is
 * built, because myOnCreateView reads its title and then starts task 2. doAsyncTask does the
 * manager and server calls for each task id, and doUpdateWindow applies the result under the same
 * id. Task 2's success path is the only place that wires the web view, the comment bar, the share
 * bar and its two-page pager. Fields such as contactSelected, curComment, curShare and
 * isNeedDothing are shared between adapter listeners and the task callbacks, so their values link
 * a click to the result shown later.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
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
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.entity.MediaEntity;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.PubRecord;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.ContactManager;
import com.melvalor.msg.manager.LocalContactManager;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.manager.ShareManager;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.service.UploadFileServiceUtil;
import com.melvalor.msg.util.FileUtility;
import com.melvalor.msg.util.ImageHelper;
import com.melvalor.msg.util.Utility;
import com.melvalor.msg.util.WPHtml;
import com.melvalor.msg.view.MyListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Implementing UIFAsyncTaskAction lets the async task manager hand each task id first to
 * doAsyncTask and then, with the returned data, to doUpdateWindow; any id passed to execute needs
 * a case in both switches.
 */
public class KShareViewFragment extends UIFBodyFragment implements
		UIFAsyncTaskAction {

	/**
	 * Request codes sent with startActivityForResult and matched in onActivityResult; each also
	 * selects the branch in addMedia that builds the attachment span.
	 */
	public static final int RESULT_CAMERA_IMAGE = 200;
	public static final int RESULT_LOAD_FILE = 410;
	/**
	 * Never sent to another activity: only MyLocationListener passes this code, to make addMedia
	 * insert the address as text.
	 */
	public static final int RESULT_LOAD_GPS = 420;
	public static final int RESULT_LOAD_IMAGE = 100;
	public static final int RESULT_RECORD_SOUND = 300;

	/**
	 * The item on screen; nearly every task reads it, so it must be non-null before the view is
	 * created.
	 */
	private ShareEntity share = null;
	/**
	 * Filled as a side effect of task 2 and then given to commentListView, which holds the rows
	 * from then on.
	 */
	private List<MsgCommentEntity> comments = null;
	/**
	 * Replaced both by task 2 and by TASK_LOAD_SHARE_HISTORY; its size is shown beside the share
	 * button.
	 */
	private List<ShareEntity> shareHistory = null;
	private UIFListView commentListView = null;
	private UIFListView sharedListView = null;
	/**
	 * Set just before TASK_DELETE_COMMENT starts, so doUpdateWindow removes the same row the user
	 * confirmed.
	 */
	private MsgCommentEntity curComment = null;
	/**
	 * Set just before TASK_DELETE_SHARE starts, for the same reason as curComment.
	 */
	private ShareEntity curShare = null;
	private List<PubRecord> records = null;
	/**
	 * Built when the camera is launched; the camera result case rebuilds the image URI from this
	 * path instead of reading the returned intent.
	 */
	private String mMediaCapturePath = null;
	private String mRecordPath = null;

	// 百度地理定位
	private LocationClient locationClient = null;
	/**
	 * Registered with locationClient in onCreate; its callback turns the first location into an
	 * address line in the comment box.
	 */
	private BDLocationListener bdLocationListener = new MyLocationListener();

	private ProgressDialog progressDialog = null;

	/**
	 * Full command name, resolved once in the constructor, used to open a comment's detail screen
	 * when its row is clicked.
	 */
	private String mCommentViewCommand = null;

	private boolean isShowComment = false;// 当依次打开查看详情页后 判断是否需要显示评论框

	/**
	 * Read during task 2 and only displayed once doUpdateWindow runs.
	 */
	private String smallIconInTitle = null;

	/**
	 * Makes myOnResume resume the web view only after myOnPause has actually paused it.
	 */
	private boolean isOnPause = false;

	// 分享时要用的
	private ViewPager viewPager = null;
	private ImageView indicator = null;
	private List<View> views = new ArrayList<View>();
	/**
	 * Left margin, in pixels, that centres the indicator in the left half of the screen; set by
	 * initIndicatorView.
	 */
	private int offset = 0;
	/**
	 * Index of the page the indicator is drawn at; onPageSelected reads it as the start of the
	 * slide.
	 */
	private int currIndex = 0;
	/**
	 * Width of the indicator bitmap, used with offset to compute how far the indicator moves
	 * between pages.
	 */
	private int bmpW = 0;
	private ListView contactSearchList = null;
	private ExpandableListView contactGroupList = null;
	/**
	 * Replaced with a new list on every keystroke in the contact field; SearchAdapter reads it on
	 * each getCount and getView.
	 */
	private List<ContactEntity> contactSearchResult = null;
	/**
	 * Recipients for TASK_SUBMIT_SHARE. Both the search list and the group list add and remove
	 * here, so a contact ticked in one appears ticked in the other, as both adapters test
	 * membership with contains.
	 */
	private List<ContactEntity> contactSelected = null;
	/**
	 * Server groups first, then one local phone-book group added last in the constructor.
	 */
	private List<ContactGroupEntity> contactGroup = new ArrayList<ContactGroupEntity>();
	/**
	 * Flat list of server and phone-book contacts that the text filter searches.
	 */
	private List<ContactEntity> allContacts = new ArrayList<ContactEntity>();

	private SearchAdapter searchAdapter = new SearchAdapter();
	private GroupContactAdapter groupContactAdapter = new GroupContactAdapter();

	/**
	 * Gate for the check-all listener in GroupContactAdapter; while false, a programmatic
	 * setChecked does not change contactSelected.
	 */
	private boolean isNeedDothing = true;

	DisplayImageOptions options;

	/**
	 * Task ids for execute; the initial load uses the literal 2 instead of a constant, so any new
	 * id must not reuse 2.
	 */
	private static final int TASK_DELETE_COMMENT = 400;
	private static final int TASK_SEND_COMMENT = 500;
	private static final int TASK_LOAD_COMMENT = 600;
	private static final int TASK_DELETE_SHARE = 700;// 删除分享
	private static final int TASK_SUBMIT_SHARE = 710;// 发送分享
	private static final int TASK_LOAD_SHARE_HISTORY = 720;// 刷新分享记录列表
	private static final int TASK_DELETE_SHARE_ENTITY = 730;// 删除分享实体
	private static final int TASK_TURN_SHARE_TO_MSG = 740;

	public KShareViewFragment(UIFCommand command, UIFApplicationActivity mainAct) {
		super(command, mainAct);
		mCommentViewCommand = UIFCommand.getFullCommandName(
				getCurrentPackage(), "COMMAND_COMMENT_PREVIEW");
		// Wraps the phone-book contacts in a group of their own, so they can be listed and counted
		// beside the server groups.
		ContactGroupEntity group = new ContactGroupEntity();
		group.setTitle("手机通讯录");
		group.setAllContacts(Arrays.asList(LocalContactManager.getInstance()
				.getContacts(mainAct)));
		// Each local contact gets a back reference to its group; getGroupView counts selected
		// contacts per group through this field.
		for (int i = 0; i < group.getContactNum(); i++) {
			group.getAllContacts().get(i).group = group;
		}
		// Server groups are added before the local group, so the phone book always ends up as the
		// last group in the list.
		contactGroup.addAll((List<ContactGroupEntity>) ContactManager
				.getInstance().getAllGroups().getData());
		contactGroup.add(group);
		contactSearchResult = new ArrayList<ContactEntity>();
		contactSelected = new ArrayList<ContactEntity>();
		// Server and phone-book contacts are appended in that order; the search results keep that
		// order.
		allContacts
				.addAll((List<ContactEntity>) ContactManager.getInstance()
						.getAllContacts().getData());
		allContacts
				.addAll(Arrays.asList(LocalContactManager.getInstance()
						.getContacts(mainAct)));
		// 加载图片
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.kaoke_head_00_320)
				.showImageForEmptyUri(R.drawable.kaoke_head_00_320)
				.showImageOnFail(R.drawable.kaoke_head_00_320).cacheInMemory()
				.cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(0) // 转角度 消息查看
				).build();
		// Created once here so the GPS button and MyLocationListener share one dialog: the button
		// shows it and the listener dismisses it.
		progressDialog = new ProgressDialog(mainAct);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client is only configured here; it starts when the user taps the location button and
		// stops after the first location arrives.
		locationClient = new LocationClient(getActivity()
				.getApplicationContext()); // 声明LocationClient类
		locationClient.registerLocationListener(bdLocationListener); // 注册监听函数

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 设置是否开启gps
		// Address type "all" asks for the address string that MyLocationListener later inserts
		// into the comment.
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		// 设置发起定位请求的间隔时间为5000ms
		option.setScanSpan(5000);
		option.disableCache(true);// 禁止启用缓存定位
		option.setTimeOut(8000);
		locationClient.setLocOption(option);

	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View content = super.myOnCreateView(inflater, container,
				savedInstanceState);
		// The cast assumes the host activity is MainActivity1; the sliding menu stays disabled
		// while this screen is built.
		MainActivity1 act = (MainActivity1) getActivity();
		act.getSlidingMenu().setSlidingEnabled(false);

		// Starts the load of body, comments and history; the title and header below come from
		// share itself and show before the load ends.
		getAsyncTaskManager().execute(2,
				"正在加载数据...", null, this);
		((TextView) findViewById(R.id.title)).setText(share.title);
		// Sender name and creation time on two lines.
		String titleInfo = Utility.getUserShownName(share.opMaster) + "\n"
				+ share.getCtimeValue();
		((TextView) findViewById(R.id.info)).setText(titleInfo);
		return content;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViewById(R.id.topbar_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						getCommandTransferManager().previous();
					}
				});
	}

	@Override
	protected void myOnResume() {
		super.myOnResume();
		WebView webView = (WebView) findViewById(R.id.content);
		// onResume is looked up and called by name through reflection; any failure is only
		// printed, and isOnPause stays true.
		try {
			if (isOnPause) {
				if (webView != null)
					webView.getClass().getMethod("onResume")
							.invoke(webView, (Object[]) null);
				isOnPause = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void myOnPause() {
		super.myOnPause();
		WebView webView = (WebView) findViewById(R.id.content);
		try {
			if (webView != null) {
				// isOnPause is set only when the reflective call succeeded, since an exception
				// skips that assignment.
				webView.getClass().getMethod("onPause")
						.invoke(webView, (Object[]) null);
				isOnPause = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void myOnDestroy() {
		super.myOnDestroy();
		final WebView webView = (WebView) findViewById(R.id.content);
		if (webView != null) {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.setVisibility(View.GONE);
			long delayTime = ViewConfiguration.getZoomControlsTimeout();
			// destroy is not called at once. It runs on the main thread after the zoom-controls
			// timeout, with the view already hidden.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					webView.destroy();
				}
			}, delayTime);
		}
		// Cleared so a reused instance does not resume a web view it never paused.
		isOnPause = false;
	}

	@Override
	public void setData(String commandName, Object data) {
		// Any data that is not a ShareEntity fails here with a ClassCastException.
		share = (ShareEntity) data;
	}

	@Override
	public List saveData() {
		// One-element list holding the current share; restoreData reads it back from index 0.
		List out = new ArrayList();
		out.add(share);
		return out;
	}

	@Override
	public void restoreData(List storage) {
		// A null or empty list leaves the current share unchanged.
		if (null != storage && storage.size() > 0) {
			share = (ShareEntity) storage.get(0);
		}
	}

	/**
	 * 初始化 分享是要用的 这里是viewpager
	 */
	private void initViewPager() {

		// Page 0 is the contact picker, page 1 the list of past shares; this order is what
		// setCurrentItem(1) relies on after a share is sent.
		View selectView = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_share_select, null);
		View selectedView = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_share_selected, null);

		// A screen shown again builds its view anew: the pages of the last view go, or they would be added twice.
		views.clear();
		views.add(selectView);
		views.add(selectedView);

		viewPager = (ViewPager) findViewById(R.id.share_viewpager);
		viewPager.setAdapter(new MyPagerAdapter());
		// The pager attaches its pages only at its first layout, which it never gets while the
		// share bar is hidden; the lookups through viewPager need them attached now.
		for (View page : views) viewPager.addView(page);
		// Listener fields are fixed when the listener is built, so initIndicatorView must have set
		// offset and bmpW first.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			// Distance in pixels between page positions. With a 720 px screen and a 60 px bitmap,
			// offset is (360 - 60) / 2 = 150, so one = 2 * 150 + 60 = 360, half the screen, and
			// two = 720.
			int one = offset * 2 + bmpW;
			int two = one * 2;

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				Animation animation = null;
				// The start and end of the slide depend on both the old page (currIndex) and the
				// new one, so the indicator moves from where it was last drawn.
				switch (arg0) {
				case 0:
					if (currIndex == 1) {
						animation = new TranslateAnimation(one, 0, 0, 0);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(two, 0, 0, 0);
					}
					break;
				case 1:
					if (currIndex == 0) {
						animation = new TranslateAnimation(0, one, 0, 0);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(two, one, 0, 0);
					}
					break;
				case 2:
					if (currIndex == 0) {
						animation = new TranslateAnimation(offset, two, 0, 0);
					} else if (currIndex == 1) {
						animation = new TranslateAnimation(one, two, 0, 0);
					}
					break;
				}
				// Updated after the animation is chosen, so the next selection starts from this
				// page.
				currIndex = arg0;
				// Fill-after keeps the indicator at the end of the slide instead of snapping back.
				animation.setFillAfter(true);
				animation.setDuration(300);
				indicator.startAnimation(animation);
			}
		});
		viewPager.setCurrentItem(0);
	}

	/**
	 * 初始化指示器
	 */
	private void initIndicatorView() {
		// Must run before initViewPager, whose listener captures offset and bmpW when it is
		// created.
		indicator = (ImageView) findViewById(R.id.share_indicator);
		Bitmap bmp = BitmapFactory.decodeResource(
				this.getResources(),
				R.drawable.ic_share_indicator);
		bmpW = bmp.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Centres the bitmap in the left half: on a 720 px screen with a 60 px bitmap, (360 - 60)
		// / 2 = 150 px from the left.
		offset = (screenW / 2 - bmpW) / 2;
		Matrix matrix = new Matrix();
		// The offset is applied through the image matrix, so the view itself is not moved; later
		// slides are TranslateAnimations on top.
		matrix.postTranslate(offset, 0);
		indicator.setImageMatrix(matrix);

	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData data = null;
		switch (taskId) {
		case 2:
			// Three calls in a chain: body, comments, then history. Each runs only if the last
			// succeeded, so a failure returns that call's own result and message.
			data = share.getLazyContent();
			if (UIFErrorManager.isSuccess(data)) {
				String content = (String) data.getData();
				data = MsgManager.getInstance().getMsgAllComments(share);
				if (UIFErrorManager.isSuccess(data)) {
					comments = (List<MsgCommentEntity>) data.getData();
					data = ShareManager.getInstance().getShareHistory(share.id);
					if (UIFErrorManager.isSuccess(data)) {
						shareHistory = (List<ShareEntity>) data.getData();
						// On full success the body string is wrapped again as the result, because
						// data was overwritten by the later calls and doUpdateWindow reads the
						// HTML from it.
						data = UIFErrorManager.createSuccessServiceData(content);
						smallIconInTitle = share.opMaster.getSmallIcon();
					}
				}
			}
			break;
		case TASK_DELETE_COMMENT:
			data = MsgManager.getInstance().removeMsgComment(
					(MsgCommentEntity) datas[0]);
			break;
		case TASK_DELETE_SHARE_ENTITY:
			data = ShareManager.getInstance().removeShare(share);
			break;
		case TASK_SEND_COMMENT:
			// The text arrives as a copy with ImageSpans whose source is the URI string that
			// addMedia stored.
			SpannableStringBuilder sb = (SpannableStringBuilder) datas[0];
			ImageSpan[] click_spans = sb.getSpans(0, sb.length(),
					ImageSpan.class);
			for (int i = 0; i < click_spans.length; i++) {
				ImageSpan is = click_spans[i];
				int start = sb.getSpanStart(is);
				int end = sb.getSpanEnd(is);
				File uploadFile = null;
				// content URIs are resolved to a file path through MediaStore; other sources are
				// taken as file URIs, with the scheme prefix removed to get a path.
				if (is.getSource().contains("content")) {
					Uri uri = Uri.parse(is.getSource());
					if (is.getSource().contains("images")) {
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = getActivity().getContentResolver()
								.query(uri, proj, null, null, null);
						cursor.moveToFirst();
						uploadFile = new File(cursor.getString(0));
						cursor.close();
					} else {
						String[] proj = { MediaStore.MediaColumns.DATA };
						Cursor cursor = getActivity().getContentResolver()
								.query(uri, proj, null, null, null);
						cursor.moveToFirst();
						// When the provider gives no file path, the content is copied to the cache
						// and that copy is uploaded.
						uploadFile = cursor.getString(0) != null ? new File(cursor.getString(0))
								: FileUtility.copyToCache(getActivity(), uri);
						cursor.close();
					}
				} else {
					uploadFile = new File(is.getSource().replace("file://", ""));
				}
				data = ServerService.getInstance().uploadFile(uploadFile,
						uploadFile.getName());
				// The first failed upload returns at once: later attachments are not uploaded and
				// no comment is created.
				if (!UIFErrorManager.isSuccess(data))
					return data;
				MediaEntity media = (MediaEntity) data.getData();
				String html = UploadFileServiceUtil.getUploadFileHtml(media,
						getActivity());
				SpannableString ss = new SpannableString(html);
				// The uploaded media's HTML replaces the image span over the same range, and
				// WPHtml.toHtml then builds the comment from the builder.
				sb.setSpan(ss, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.removeSpan(is);
			}
			// Text with no attachments is sent as plain text; with attachments it is sent as HTML.
			if (click_spans.length == 0)
				data = MsgManager.getInstance().newMsgComment(share,
						sb.toString());
			else
				data = MsgManager.getInstance().newMsgComment(share,
						WPHtml.toHtml(sb));
			break;
		case TASK_DELETE_SHARE:
			data = ShareManager.getInstance().removeShare(
					(ShareEntity) datas[0]);
			break;
		case TASK_SUBMIT_SHARE:
			// datas[0] is the Boolean from the SMS-reminder dialog: true from its OK button, false
			// from its cancel button; the selected contacts are read from the shared field.
			data = ShareManager.getInstance().reShare(share.shareId,
					contactSelected, (Boolean) datas[0]);
			break;
		case TASK_LOAD_SHARE_HISTORY:
			// Same history call as the last step of task 2, with no comment or body loading.
			data = ShareManager.getInstance().getShareHistory(share.id);
			break;
		case TASK_TURN_SHARE_TO_MSG:
			data = MsgManager.getInstance().saveShareAsMsg(share, share.title,
					MsgManager.getInstance().getDefaultGroup());
			break;
		}

		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {

		switch (taskId) {
		case 2:
			// Every click listener on the screen is attached only in this branch, so after a
			// failed load only the title and back button work.
			if (UIFErrorManager.isSuccess(data)) {
				// 初始化一些需要用啊
				ImageLoader.getInstance().displayImage(smallIconInTitle,
						(ImageView) findViewById(R.id.head), options);
				// 初始化popwindow菜单
				findViewById(R.id.topbar_operation).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The popup menu offers details, save as message and delete; each
								// item dismisses the popup before it acts.
								ViewGroup view = (ViewGroup) getInflater()
										.inflate(
												R.layout.view_share_operation,
												null);
								final PopupWindow pop = new PopupWindow(view,
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
								view.findViewById(R.id.detail)
										.setOnClickListener(
												new OnClickListener() {

													@Override
													public void onClick(
															View v) {
														pop.dismiss();
														final Dialog d = new Dialog(
																getActivity(),
																R.style.MsgDialog);
														ViewGroup vg = (ViewGroup) getInflater()
																.inflate(
																		R.layout.dialog_function_detail_message,
																		null);
														((TextView) vg
																.findViewById(R.id.message))
																.setText("标题:"
																		+ share.title
																		+ "\n"
																		+ "作者:"
																		+ Utility
																				.getUserShownName(share.opMaster)
																		+ "\n分享时间:"
																		+ share.getCtimeShow());
														((TextView) vg
																.findViewById(R.id.name))
																.setText("详细信息");
														// The details dialog hides its cancel button, so OK
														// is the only way out besides the back key.
														vg.findViewById(
																R.id.cancel)
																.setVisibility(
																		View.GONE);
														vg.findViewById(R.id.ok)
																.setOnClickListener(
																		new OnClickListener() {

																			@Override
																			public void onClick(
																					View v) {
																				d.dismiss();
																			}
																		});
														vg.findViewById(
																R.id.cancel)
																.setOnClickListener(
																		new OnClickListener() {

																			@Override
																			public void onClick(
																					View v) {
																				d.dismiss();
																			}
																		});
														d.setContentView(vg);
														d.show();
													}
												});
								// Saves the share as a message in the default group through
								// TASK_TURN_SHARE_TO_MSG.
								view.findViewById(R.id.save)
										.setOnClickListener(
												new OnClickListener() {

													@Override
													public void onClick(
															View v) {
														pop.dismiss();
														getAsyncTaskManager()
																.execute(
																		TASK_TURN_SHARE_TO_MSG,
																		"正在保存...",
																		null,
																		KShareViewFragment.this);
													}
												});
								// Delete asks for confirmation; only OK starts
								// TASK_DELETE_SHARE_ENTITY, whose success leaves the screen.
								view.findViewById(R.id.delete)
										.setOnClickListener(
												new OnClickListener() {

													@Override
													public void onClick(
															View v) {
														pop.dismiss();
														final Dialog d = new Dialog(
																getActivity(),
																R.style.MsgDialog);
														ViewGroup vg = (ViewGroup) getInflater()
																.inflate(
																		R.layout.dialog_function_detail_message,
																		null);
														((TextView) vg
																.findViewById(R.id.message))
																.setText("确定删除\""
																		+ share.title
																		+ "\"?");
														((TextView) vg
																.findViewById(R.id.name))
																.setText("删除分享");
														vg.findViewById(R.id.ok)
																.setOnClickListener(
																		new OnClickListener() {

																			@Override
																			public void onClick(
																					View v) {
																				getAsyncTaskManager()
																						.execute(
																								TASK_DELETE_SHARE_ENTITY,
																								"正在删除...",
																								null,
																								KShareViewFragment.this);
																				d.dismiss();
																			}
																		});
														vg.findViewById(
																R.id.cancel)
																.setOnClickListener(
																		new OnClickListener() {

																			@Override
																			public void onClick(
																					View v) {
																				d.dismiss();
																			}
																		});
														d.setContentView(vg);
														d.show();
													}
												});
								// A background drawable is set so that, together with
								// outside-touchable, a touch outside closes the popup.
								pop.setBackgroundDrawable(getResources()
										.getDrawable(
												android.R.color.transparent));
								pop.setFocusable(true);
								pop.setOutsideTouchable(true);
								pop.showAsDropDown(v);
							}
						});
				// 初始化评论和发送
				TextView comment = (TextView) findViewById(R.id.topbar_comment_count);
				// Comment count, list and comment bar are set up only when the share allows
				// comments; otherwise the count button is hidden.
				if (share.enable_comment) {
					comment.setText(" " + comments.size());
					((TextView) findViewById(R.id.comment_flag_text))
							.setText("评论(" + comments.size() + ")");
					ViewGroup viewGroup = (ViewGroup) findViewById(R.id.comment_list);
					ScrollView scrollView = (ScrollView) findViewById(R.id.comment_area);
					MyCommentListAdapter adapter = new MyCommentListAdapter(
							getInflater());
					// Rows are inflated into viewGroup inside scrollView by the list helper, not
					// by an AdapterView.
					commentListView = new MyListView(scrollView, viewGroup,
							adapter, getInflater(), false);
					commentListView.setDatas(comments);
					findViewById(R.id.comment_edit_area_send)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									EditText e = (EditText) findViewById(R.id.comment_edit_area_edit_text);
									Editable ee = e.getText();
									// Only an empty field is skipped: whitespace such as "  "
									// trims to "" but has length 2, so it is still sent.
									if (ee.toString().trim().equals("")
											&& ee.length() == 0) {
										return;
									}
									// A copy is passed so edits made while the task runs do not
									// change what is uploaded.
									SpannableStringBuilder ssb = new SpannableStringBuilder(
											ee);
									getAsyncTaskManager().execute(
											TASK_SEND_COMMENT, "正在添加评论...",
											new Object[] { ssb },
											KShareViewFragment.this);
									UIFUtilManager
											.hideSoftInput(getActivity());
								}

							});
					findViewById(R.id.msgview_comment_edit_area_add_media)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Each source starts a picker with its own request code; the
									// result comes back through onActivityResult and addMedia.
									ViewGroup viewGroup = (ViewGroup) getInflater()
											.inflate(
													R.layout.popu_comment_add_media,
													null);
									viewGroup.findViewById(R.id.photo)
											.setOnClickListener(
													new OnClickListener() {

														@Override
														public void onClick(
																View v) {
															Intent intent = new Intent(
																	Intent.ACTION_GET_CONTENT);
															intent.setType("image/*");
															startActivityForResult(
																	intent,
																	RESULT_LOAD_IMAGE);
														}
													});
									viewGroup.findViewById(R.id.camera)
											.setOnClickListener(
													new OnClickListener() {

														@Override
														public void onClick(
																View v) {
															String state = Environment
																	.getExternalStorageState();
															// The camera needs mounted external storage; without
															// it only a dialog is shown and no camera is
															// started.
															if (!state
																	.equals(Environment.MEDIA_MOUNTED)) {
																AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
																		getActivity());
																dialogBuilder
																		.setTitle("需要SD卡");
																dialogBuilder
																		.setMessage("上传媒体需要已装载的 SD 卡。");
																dialogBuilder
																		.setPositiveButton(
																				"确定",
																				new DialogInterface.OnClickListener() {
																					@Override
																					public void onClick(
																							DialogInterface dialog,
																							int whichButton) {
																						dialog.dismiss();
																					}
																				});
																dialogBuilder
																		.setCancelable(true);
																dialogBuilder
																		.create()
																		.show();
															} else {
																String dcimFolderName = Environment.DIRECTORY_DCIM;
																// Falls back to the folder name "DCIM" when the
																// constant is null.
																if (dcimFolderName == null) {
																	dcimFolderName = "DCIM";
																}
																// Photos go to DCIM/Camera/kk-<current millis>.jpg;
																// the time makes each file name new, and
																// onActivityResult reads this same path.
																mMediaCapturePath = Environment
																		.getExternalStorageDirectory()
																		+ File.separator
																		+ dcimFolderName
																		+ File.separator
																		+ "Camera"
																		+ File.separator
																		+ "kk-"
																		+ System.currentTimeMillis()
																		+ ".jpg";

																Intent takePictureFromCameraIntent = new Intent(
																		MediaStore.ACTION_IMAGE_CAPTURE);
																takePictureFromCameraIntent
																		.putExtra(
																				MediaStore.EXTRA_OUTPUT,
																				Uri.fromFile(new File(
																						mMediaCapturePath)));
																File directory = new File(
																		mMediaCapturePath)
																		.getParentFile();
																// A directory that cannot be created is only logged;
																// the camera is still launched with this path.
																if (!directory
																		.exists()
																		&& !directory
																				.mkdirs()) {
																	try {
																		throw new IOException(
																				"Path to file could not be created.");
																	} catch (IOException e) {
																		e.printStackTrace();
																	}
																}
																startActivityForResult(
																		takePictureFromCameraIntent,
																		RESULT_CAMERA_IMAGE);
															}
														}
													});
									viewGroup.findViewById(R.id.record)
											.setOnClickListener(
													new OnClickListener() {

														@Override
														public void onClick(
																View v) {
															Intent intent = new Intent(
																	"android.provider.MediaStore.RECORD_SOUND");
															startActivityForResult(
																	intent,
																	RESULT_RECORD_SOUND);
														}
													});
									viewGroup.findViewById(R.id.file)
											.setOnClickListener(
													new OnClickListener() {

														@Override
														public void onClick(
																View v) {
															Intent intent = new Intent(
																	Intent.ACTION_GET_CONTENT);
															intent.setType("*/*");
															startActivityForResult(
																	intent,
																	RESULT_LOAD_FILE);
														}
													});
									viewGroup.findViewById(R.id.gps)
											.setOnClickListener(
													new OnClickListener() {

														@Override
														public void onClick(
																View v) {
															// The client is started before the dialog shows; the
															// answer arrives in MyLocationListener, which
															// dismisses the dialog.
															locationClient
																	.start();
															progressDialog
																	.setMessage("正在定位...");
															// The dialog cannot be cancelled by the user, so the
															// cancel listener only runs if cancel is called in
															// code.
															progressDialog
																	.setCancelable(false);
															progressDialog
																	.setOnCancelListener(new OnCancelListener() {

																		@Override
																		public void onCancel(
																				DialogInterface dialog) {
																			if (locationClient
																					.isStarted())
																				locationClient
																						.stop();
																		}
																	});
															progressDialog
																	.show();
															locationClient
																	.requestLocation();
														}
													});
									PopupWindow menu = new PopupWindow(
											viewGroup);
									menu.setWindowLayoutMode(
											ViewGroup.LayoutParams.FILL_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT);
									menu.setBackgroundDrawable(getResources()
											.getDrawable(
													android.R.color.transparent));
									menu.setOutsideTouchable(true);
									menu.setFocusable(true);
									// A negative y offset lifts the menu above its anchor: with a
									// 48 px button and dip2px returning 60 for 30, the offset is
									// -(96 + 60) = -156.
									menu.showAsDropDown(
											v,
											0,
											-(v.getHeight() * 2 + Utility
													.dip2px(getActivity(), 30)));
								}
							});
					// Toggles the comment bar. Opening it hides the share bar so at most one
					// bottom bar shows at a time.
					comment.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							final ViewGroup comment = (ViewGroup) findViewById(R.id.comment_bottombar);
							if (comment.getVisibility() == View.GONE) {
								Animation ani = AnimationUtils.loadAnimation(
										getActivity(),
										R.anim.comment_slide_in_bottom);
								comment.setVisibility(View.VISIBLE);
								findViewById(R.id.share_bottombar)
										.setVisibility(View.GONE);
								comment.startAnimation(ani);
							} else {
								Animation ani = AnimationUtils.loadAnimation(
										getActivity(),
										R.anim.comment_slide_out_bottom);
								// The bar is set GONE only when the slide-out ends, so the
								// animation is visible before the bar disappears.
								ani.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										comment.setVisibility(View.GONE);
									}
								});
								comment.startAnimation(ani);
							}
						}
					});
					// The back button on the comment bar always slides it out, whatever its state.
					findViewById(R.id.comment_flag_back_btn)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									final ViewGroup comment = (ViewGroup) findViewById(R.id.comment_bottombar);
									Animation ani = AnimationUtils
											.loadAnimation(
													getActivity(),
													R.anim.comment_slide_out_bottom);
									ani.setAnimationListener(new AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											comment.setVisibility(View.GONE);
										}
									});
									comment.startAnimation(ani);
								}
							});
					// After coming back from a comment's detail screen the comment bar is shown
					// open, without the slide-in.
					if (isShowComment)
						findViewById(R.id.comment_bottombar).setVisibility(
								View.VISIBLE);
				} else {
					comment.setVisibility(View.GONE);
				}
				// 初始化分享和发送
				TextView share = (TextView) findViewById(R.id.topbar_share_count);
				share.setText(" " + shareHistory.size());
				// Same open and close behaviour as the comment bar, with the roles of the two bars
				// swapped.
				share.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final ViewGroup share = (ViewGroup) findViewById(R.id.share_bottombar);
						if (share.getVisibility() == View.GONE) {
							Animation ani = AnimationUtils.loadAnimation(
									getActivity(),
									R.anim.comment_slide_in_bottom);
							share.setVisibility(View.VISIBLE);
							findViewById(R.id.comment_bottombar)
									.setVisibility(View.GONE);
							share.startAnimation(ani);
						} else {
							Animation ani = AnimationUtils.loadAnimation(
									getActivity(),
									R.anim.comment_slide_out_bottom);
							ani.setAnimationListener(new AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									share.setVisibility(View.GONE);
								}
							});
							share.startAnimation(ani);
						}
					}
				});
				findViewById(R.id.share_flag_back_btn).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								final ViewGroup share = (ViewGroup) findViewById(R.id.share_bottombar);
								Animation ani = AnimationUtils.loadAnimation(
										getActivity(),
										R.anim.comment_slide_out_bottom);
								ani.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										share.setVisibility(View.GONE);
									}
								});
								share.startAnimation(ani);
							}
						});
				// Indicator first, pager second: the pager listener reads offset and bmpW when it
				// is built.
				initIndicatorView();
				initViewPager();

				// These lookups go through viewPager, so they depend on initViewPager having
				// attached both pages.
				ViewGroup viewGroupS = (ViewGroup) viewPager
						.findViewById(R.id.msgshare_contact_history_list);
				ScrollView scrollViewS = (ScrollView) viewPager
						.findViewById(R.id.msgshare_contact_history_scroll);
				sharedListView = new MyListView(scrollViewS, viewGroupS,
						new SharedListAdapter(getInflater()), getInflater(),
						false);
				sharedListView.setDatas(shareHistory);
				contactGroupList = (ExpandableListView) viewPager
						.findViewById(R.id.msgshare_contact_group_list);
				contactGroupList
						.setOnChildClickListener(new OnChildClickListener() {

							@Override
							public boolean onChildClick(ExpandableListView arg0,
									View v, int arg2, int arg3, long arg4) {
								// Toggling the child's checkbox runs its listener, which updates
								// contactSelected; the refresh then redraws the group's
								// "selected/total" count.
								CheckBox c = (CheckBox) v
										.findViewById(R.id.row_msgshare_contact_check);
								c.toggle();
								groupContactAdapter.notifyDataSetChanged();
								// Returns false, so the click is not reported as handled.
								return false;
							}
						});
				contactGroupList.setAdapter(groupContactAdapter);
				contactSearchList = (ListView) viewPager
						.findViewById(R.id.msgshare_contact_lsit_search);
				contactSearchList.setAdapter(searchAdapter);
				contactSearchList
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View view, int arg2, long arg3) {
								// Toggling fires the row's checkbox listener, which adds or
								// removes the contact.
								CheckBox c = (CheckBox) view
										.findViewById(R.id.row_msgshare_contact_check);
								c.toggle();
							}
						});
				final EditText contact = (EditText) viewPager
						.findViewById(R.id.msgshare_contact_people);
				contact.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Any text switches to the search list; clearing the text returns to the
						// group list.
						if (s.length() != 0) {
							contactGroupList.setVisibility(View.GONE);
							contactSearchList.setVisibility(View.VISIBLE);
							// The typed text is lowercased and kept if the contact's toString
							// contains it; results keep the order of allContacts.
							String prefixString = s.toString().toLowerCase();
							int contactCount = allContacts.size();
							List<ContactEntity> containsPrefix = new ArrayList<ContactEntity>();
							for (int i = 0; i < contactCount; i++) {
								String contactText = allContacts.get(i).toString();

								if (contactText.contains(prefixString)) {
									containsPrefix.add(allContacts.get(i));
								}
							}
							contactSearchResult = containsPrefix;
							searchAdapter.notifyDataSetChanged();
						} else {
							contactSearchList.setVisibility(View.GONE);
							contactGroupList.setVisibility(View.VISIBLE);
							groupContactAdapter.notifyDataSetChanged();
						}

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				contact.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						final boolean isFocus = hasFocus;
						(new Handler()).postDelayed(new Runnable() {
							public void run() {
							}
						}, 100);
					}
				});
				// Shows the group list again without clearing the typed text.
				viewPager.findViewById(R.id.msgshare_contacts)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								contactSearchList.setVisibility(View.GONE);
								contactGroupList.setVisibility(View.VISIBLE);
								groupContactAdapter.notifyDataSetChanged();
							}
						});
				viewPager.findViewById(R.id.msgshare_contact_people_reset)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Clearing the text fires the TextWatcher, which switches back to
								// the group list.
								contact.setText(null);
							}
						});
				viewPager.findViewById(R.id.msgshare_send_btn)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Nothing happens when no contact is selected; otherwise both
								// dialog buttons send, differing only in the reminder flag.
								if (contactSelected.size() > 0) {
									final Dialog dialog = new Dialog(
											getActivity(), R.style.MsgDialog);
									ViewGroup vg = (ViewGroup) getInflater()
											.inflate(
													R.layout.dialog_function_detail_message,
													null);
									((TextView) vg.findViewById(R.id.name))
											.setText("提示");
									((TextView) vg.findViewById(R.id.message))
											.setText("是否增加短信提醒？");
									vg.findViewById(R.id.ok)
											.setOnClickListener(
													new OnClickListener() {

														@Override
														public void onClick(
																View v) {
															getAsyncTaskManager()
																	.execute(
																			TASK_SUBMIT_SHARE,
																			"正在发送分享...",
																			new Object[] { true },
																			KShareViewFragment.this);
															dialog.dismiss();
														}
													});
									vg.findViewById(R.id.cancel)
											.setOnClickListener(
													new OnClickListener() {

														@Override
														public void onClick(
																View v) {
															getAsyncTaskManager()
																	.execute(
																			TASK_SUBMIT_SHARE,
																			"正在发送分享...",
																			new Object[] { false },
																			KShareViewFragment.this);
															dialog.dismiss();
														}
													});
									dialog.setContentView(vg);
									dialog.show();
								}
							}
						});
				// The body HTML that task 2 returned is rendered last, after all controls are
				// wired.
				WebView webView = (WebView) findViewById(R.id.content);
				Utility.showWebContent(webView, (String) data.getData(),
						getCommandTransferManager());

			} else {
				Toast.makeText(getActivity(), data.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_SEND_COMMENT:
			if (UIFErrorManager.isSuccess(data)) {
				// The new comment goes to index 0, the top, and both counters are taken from the
				// list's size.
				commentListView.addData(0, data.getData());
				((TextView) findViewById(R.id.topbar_comment_count))
						.setText(" " + commentListView.getSize());
				((TextView) findViewById(R.id.comment_flag_text))
						.setText("评论(" + commentListView.getSize() + ")");
				((EditText) findViewById(R.id.comment_edit_area_edit_text))
						.setText(null);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_DELETE_COMMENT:
			if (UIFErrorManager.isSuccess(data)) {
				// Removes the comment saved in curComment when the delete was confirmed.
				commentListView.removeData(curComment);
				((TextView) findViewById(R.id.topbar_comment_count))
						.setText(" " + commentListView.getSize());
				((TextView) findViewById(R.id.comment_flag_text)).setText("评论("
						+ commentListView.getSize() + ")");
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_DELETE_SHARE:
			if (UIFErrorManager.isSuccess(data)) {
				sharedListView.removeData(curShare);
				((TextView) findViewById(R.id.topbar_share_count))
						.setText(" " + sharedListView.getSize());
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_DELETE_SHARE_ENTITY:
			if (UIFErrorManager.isSuccess(data)) {
				// The share no longer exists, so the screen goes back before the toast shows.
				getCommandTransferManager().previous();
				Toast.makeText(getActivity().getApplicationContext(), "删除成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_SUBMIT_SHARE:
			if (UIFErrorManager.isSuccess(data)) {
				Toast.makeText(getActivity().getApplicationContext(), "分享成功",
						Toast.LENGTH_SHORT).show();
				// A successful share reloads the history, whose result switches the pager to the
				// history page.
				getAsyncTaskManager().execute(TASK_LOAD_SHARE_HISTORY,
						"正在加载分享记录...", null, this);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_LOAD_SHARE_HISTORY:
			if (UIFErrorManager.isSuccess(data)) {
				shareHistory = (List<ShareEntity>) data.getData();
				sharedListView.setDatas(shareHistory);
				// Page 1 is the history page built in initViewPager.
				viewPager.setCurrentItem(1);
				((TextView) findViewById(R.id.topbar_share_count))
						.setText(" " + sharedListView.getSize());
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_TURN_SHARE_TO_MSG:
			if (UIFErrorManager.isSuccess(data)) {
				Toast.makeText(getActivity().getApplicationContext(), "保存成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * No work here: a running task is not stopped by this fragment.
	 */
	@Override
	public void cancelTask() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled pickers are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case KShareViewFragment.RESULT_LOAD_IMAGE:
				if (data != null && data.getData() != null) {
					addMedia(RESULT_LOAD_IMAGE, data.getData(), null);
				}
				break;
			case KShareViewFragment.RESULT_CAMERA_IMAGE:
				// The camera result uses the path stored at launch instead of the returned intent.
				File f = new File(mMediaCapturePath);
				Uri capturedImageUri = Uri.fromFile(f);
				addMedia(RESULT_CAMERA_IMAGE, capturedImageUri, null);
				break;
			case KShareViewFragment.RESULT_RECORD_SOUND:
				if (data != null && data.getData() != null) {
					addMedia(RESULT_RECORD_SOUND, data.getData(), null);
				}
				break;
			case KShareViewFragment.RESULT_LOAD_FILE:
				if (data != null && data.getData() != null) {
					Log.i("intent", data.getDataString());
					Log.i("intent", data.getData().toString());
					Log.i("intent", data.getData().getPath());
					addMedia(RESULT_LOAD_FILE, data.getData(), null);
				}
				break;
			}
		}
	}

	/**
	 * Inserts an attachment at the cursor of the comment field. Pictures, recordings and files
	 * become an ImageSpan whose source is the URI string, read back by TASK_SEND_COMMENT; a
	 * location becomes plain text, so path is used only with RESULT_LOAD_GPS and uri only with the
	 * others.
	 */
	private void addMedia(int flag, Uri uri, String path) {
		EditText e = (EditText) findViewById(R.id.comment_edit_area_edit_text);
		int selectionStart = Selection.getSelectionStart(e.getText());
		int selectionEnd = Selection.getSelectionEnd(e.getText());

		// A selection dragged backwards has start after end; swapping makes start the smaller
		// index.
		if (selectionStart > selectionEnd) {
			int temp = selectionEnd;
			selectionEnd = selectionStart;
			selectionStart = temp;
		}

		// Column of the cursor within its line; when the layout is not ready the exception is
		// swallowed and column stays 0.
		int column = 0;
		try {
			Layout layout = e.getLayout();
			int line = layout.getLineForOffset(selectionStart);
			column = e.getSelectionStart() - layout.getLineStart(line);

		} catch (Exception et) {
		}

		Editable s = e.getText();
		ImageSpan[] image_spans = s.getSpans(selectionStart, selectionEnd,
				ImageSpan.class);
		// If the selection touches an image span, two newlines separate the new attachment from
		// it; otherwise one newline is inserted only when the cursor is mid-line. Both indexes
		// shift past the inserted text, e.g. a cursor at 5 moves to 7.
		if (image_spans.length != 0) {
			s.insert(selectionEnd, "\n\n");
			selectionStart += 2;
			selectionEnd += 2;
		} else if (column != 0) {
			s.insert(selectionEnd, "\n");
			selectionStart += 1;
			selectionEnd += 1;
		}

		ImageSpan imageSpan;
		if (flag == RESULT_RECORD_SOUND) {
			Drawable d = getActivity().getResources().getDrawable(
					R.drawable.ic_comment_audio);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			imageSpan = new ImageSpan(d, uri.toString());
		} else if (flag == RESULT_LOAD_FILE) {
			Drawable d = getActivity().getResources().getDrawable(
					R.drawable.ic_comment_other);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			imageSpan = new ImageSpan(d, uri.toString());
		} else if (flag == RESULT_LOAD_GPS) {
			// The address is inserted as " #address#"; with a cursor at 7, the alignment span
			// covers index 7 to 8 and a newline follows it. No ImageSpan is made, so the address
			// is sent as plain text and never uploaded.
			s.insert(selectionStart, " #" + path + "#");
			AlignmentSpan.Standard as = new AlignmentSpan.Standard(
					Layout.Alignment.ALIGN_NORMAL);
			s.setSpan(as, selectionStart, selectionEnd + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.insert(selectionEnd + 1, "\n");
			return;
		} else {
			// Pictures are shown as a thumbnail built by ImageHelper from the image bytes and
			// orientation; the span keeps the original URI for the upload.
			ImageHelper ih = new ImageHelper();
			Map<String, Object> mediaData = ih.getImageBytesForPath(
					uri.toString(), getActivity());
			byte[] bytes = (byte[]) mediaData.get("bytes");
			byte[] finalBytes = ih.createThumbnail(bytes, "100",
					(String) mediaData.get("orientation"), true);
			Bitmap bitmap = BitmapFactory.decodeByteArray(finalBytes, 0,
					finalBytes.length);
			Drawable d = new BitmapDrawable(bitmap);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			imageSpan = new ImageSpan(d, uri.toString());
		}
		// A single space is the placeholder the image span draws over. With a cursor at 7, the
		// span covers 7 to 8 and "\n\n" goes at 8; a non-empty selection is covered by the span as
		// well.
		s.insert(selectionStart, " ");
		s.setSpan(imageSpan, selectionStart, selectionEnd + 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		AlignmentSpan.Standard as = new AlignmentSpan.Standard(
				Layout.Alignment.ALIGN_NORMAL);
		s.setSpan(as, selectionStart, selectionEnd + 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		s.insert(selectionEnd + 1, "\n\n");

		try {
			// Moves the cursor to the end of the text, past the newlines just added.
			e.setSelection(s.length());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds comment rows for the comment list. Each row opens the comment's detail on click, and
	 * a long click offers delete only on the current user's own comments.
	 */
	private class MyCommentListAdapter extends UIFListViewAdapter {

		public MyCommentListAdapter(LayoutInflater inf) {
			super(inf);
		}

		@Override
		public int getSeperatorLayout() {
			return R.layout.seperator_row_view;
		}

		@Override
		public ViewGroup inflate(Object item) {
			final MsgCommentEntity comment = (MsgCommentEntity) item;
			ViewGroup convertView = (ViewGroup) inflater.inflate(
					R.layout.row_comment_msg_show1, null);
			convertView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Comments are owned by user name; other users' rows get no dialog on a long
					// click.
					if (UserManager.getInstance().getUser().m_userName
							.equals(comment.user.m_userName)) {
						final Dialog dialog = new Dialog(getActivity(),
								R.style.MsgDialog);
						ViewGroup vg = (ViewGroup) getInflater().inflate(
								R.layout.dialog_function_detail_message, null);
						((TextView) vg.findViewById(R.id.name)).setText("删除");
						((TextView) vg.findViewById(R.id.message))
								.setText("确认删除该条评论？");
						vg.findViewById(R.id.ok).setOnClickListener(
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										curComment = comment;
										getAsyncTaskManager().execute(
												TASK_DELETE_COMMENT,
												"正在删除...",
												new Object[] { comment },
												KShareViewFragment.this);
										dialog.dismiss();
									}
								});
						vg.findViewById(R.id.cancel).setOnClickListener(
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
						dialog.setContentView(vg);
						dialog.show();
					}
					// Returns false, so the long click is not reported as handled.
					return false;
				}
			});
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Set before leaving, so the comment bar opens when this screen loads again.
					isShowComment = true;
					getCommandTransferManager().command(mCommentViewCommand,
							comment);
				}
			});
			TextView tvName = (TextView) convertView
					.findViewById(R.id.row_comment_name);
			tvName.setText(Utility.getUserShownName(comment.user));

			TextView tvTime = (TextView) convertView
					.findViewById(R.id.row_comment_time);
			tvTime.setText(comment.getCtimeShow());

			TextView tvContent = (TextView) convertView
					.findViewById(R.id.row_comment_content);
			// The original length is passed so splitAndFilterString can tell whether filtering
			// removed anything.
			tvContent.setText(splitAndFilterString(comment.content,
					comment.content.length()));

			return convertView;
		}

		// 去掉<img>
		public Spanned splitAndFilterString(String input, int length) {
			// 过滤html标签
			Spanned spann;
			input = input.replaceAll("\\&[a-zA-Z]{1,10};", "").replaceAll(
					"<[^>]*>", "").replaceAll("[(/>)<]", "");

			int len = input.length();
			if (len != length) {

				if (input.trim().isEmpty()) {
					spann = Html.fromHtml("<img src='"
							+ R.drawable.body_msg_list_comment_multi
							+ "'/>  <font color=\"#587abc\">点击查看全部</font>",
							imageGetter, null);
				} else {
					spann = Html.fromHtml("<img src='"
							+ R.drawable.body_msg_list_comment_multi
							+ "'/>  <font color=\"#587abc\">" + input
							+ "</font>", imageGetter, null);
				}
			} else {
				spann = Html.fromHtml(input);
			}
			return spann;
		}

		private ImageGetter imageGetter = new ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// The source is the drawable resource id written into the img tag as a decimal
				// number by splitAndFilterString.
				int id = Integer.parseInt(source);

				// 根据id从资源文件中获取图片对象
				Drawable d = inflater.getContext().getResources()
						.getDrawable(id);
				// A top bound of -5 lifts the icon a little relative to the text.
				d.setBounds(0, -5, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			}
		};

	}

	/**
	 * Receives location results from the client started by the GPS button.
	 */
	private class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// The dialog is dismissed on every callback, even one with no location.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (location != null) {
				// The client is stopped only after a location arrives; the client is set with a
				// 5000 ms scan span, so it keeps running until then.
				addMedia(RESULT_LOAD_GPS, null, location.getAddrStr());
				locationClient.stop();
			}
		}

		@Override
		public void onReceivePoi(BDLocation arg0) {
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_shareview;
	}

	/**
	 * Serves the two fixed pages from views; instantiateItem returns the page itself, so
	 * isViewFromObject compares by identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A view can have only one parent, and initViewPager has already added the pages
			// itself, so a page is detached first before it is added at index 0.
			if (views.get(position).getParent() == null) {
				((ViewPager) container).addView(views.get(position), 0);
			} else {
				((ViewGroup) views.get(position).getParent())
						.removeView(views.get(position));
				((ViewPager) container).addView(views.get(position), 0);
			}
			return views.get(position);
		}

	}

	/**
	 * Lists contactSearchResult; getItem is not used by this fragment and returns null.
	 */
	private class SearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			// A new row is inflated for each call; convertView is not reused.
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.row_msgshare_contact_show1, null);
			((TextView) view.findViewById(R.id.row_msgshare_contact_name))
					.setText(contactSearchResult.get(position).getTitle());
			((TextView) view.findViewById(R.id.row_msgshare_contact_number))
					.setText(contactSearchResult.get(position).phone);

			CheckBox check = (CheckBox) view
					.findViewById(R.id.row_msgshare_contact_check);
			final ContactEntity contact = contactSearchResult.get(position);
			// The checkbox is ticked before its listener is attached, so restoring the state does
			// not add the contact a second time.
			if (contactSelected.contains(contact)) {
				check.setChecked(true);
			}
			check.setVisibility(View.VISIBLE);
			check.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						contactSelected.add(contact);
					} else {
						contactSelected.remove(contact);
					}
				}
			});
			return view;
		}
	}

	/**
	 * Expandable list of contact groups with a per-group "selected/total" count. expanGroup holds
	 * the open group, -1 before any is opened, and the check-all box acts on the contacts of that
	 * group.
	 */
	private class GroupContactAdapter extends BaseExpandableListAdapter {

		private int expanGroup = -1;

		@Override
		public int getGroupCount() {
			return contactGroup.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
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
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Counts selected contacts whose group back reference equals this group, e.g. 3 of 10
			// shows "3/10".
			int count = 0;
			for (int i = 0; i < contactSelected.size(); i++) {
				if (contactSelected.get(i).group
						.equals(contactGroup.get(groupPosition))) {
					count++;
				}
			}
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.row_msgshare_contact_group_show1, null);

			((TextView) view.findViewById(R.id.row_msgshare_group_name))
					.setText(contactGroup.get(groupPosition).getTitle());
			((TextView) view
					.findViewById(R.id.row_msgshare_group_item_count))
					.setText(count + "/"
							+ contactGroup.get(groupPosition).getContactNum());
			CheckBox check = (CheckBox) view
					.findViewById(R.id.row_msgshare_contact_check_all);
			check.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isNeedDothing) {
						// The check-all box works on the contacts of expanGroup, the group that is
						// open.
						List<ContactEntity> contacts = contactGroup.get(
								expanGroup).getAllContacts();
						if (isChecked) {
							for (int i = 0; i < contacts.size(); i++) {
								// Contacts already selected are skipped, so no contact appears
								// twice in contactSelected.
								if (!contactSelected.contains(contacts.get(i)))
									contactSelected.add(contacts.get(i));
							}
						} else {
							for (int i = 0; i < contacts.size(); i++) {
								contactSelected.remove(contacts.get(i));
							}
						}
						// Refreshes counts and child checkboxes after the whole group changes.
						notifyDataSetChanged();
					}
				}
			});

			// The check-all listener is already attached at this point. isNeedDothing is cleared
			// so that setChecked(true) does not reselect the whole group, and set again after it,
			// as the field is shared by all group rows.
			if (count > 0
					&& count == contactGroup.get(groupPosition).getContactNum()) {
				isNeedDothing = false;
				check.setChecked(true);
				isNeedDothing = true;
			} else {
				isNeedDothing = true;
			}

			// Only the open group shows its check-all box, in place of the count.
			if (expanGroup == groupPosition) {
				view.findViewById(R.id.row_msgshare_group_item_count)
						.setVisibility(View.GONE);
				check.setVisibility(View.VISIBLE);
			}
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.row_msgshare_contact_show1, null);
			((TextView) view.findViewById(R.id.row_msgshare_contact_name))
					.setText(contactGroup.get(groupPosition).getAllContacts()
							.get(childPosition).getTitle());
			((TextView) view.findViewById(R.id.row_msgshare_contact_number))
					.setText(contactGroup.get(groupPosition).getAllContacts()
							.get(childPosition).phone);
			CheckBox check = (CheckBox) view
					.findViewById(R.id.row_msgshare_contact_check);
			final ContactEntity contact = contactGroup.get(groupPosition)
					.getAllContacts().get(childPosition);
			// State is restored before the listener is attached, as in SearchAdapter, so drawing a
			// row never changes the selection.
			if (contactSelected.contains(contact)) {
				check.setChecked(true);
			}
			check.setVisibility(View.VISIBLE);
			check.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						contactSelected.add(contact);
					} else {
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
			super.onGroupExpanded(groupPosition);
			// Every other group is collapsed, so at most one is open and expanGroup names it.
			expanGroup = groupPosition;
			for (int i = 0; i < contactGroup.size(); i++) {
				if (i != groupPosition) {
					contactGroupList.collapseGroup(i);
				}
			}
		}
	}

	/**
	 * Builds history rows. A long click and the delete button open the same confirmation, and both
	 * set curShare before starting TASK_DELETE_SHARE.
	 */
	private class SharedListAdapter extends UIFListViewAdapter {

		public SharedListAdapter(LayoutInflater inf) {
			super(inf);
		}

		@Override
		public int getSeperatorLayout() {
			return R.layout.seperator_row_view;
		}

		@Override
		public ViewGroup inflate(Object item) {
			// Shadows the field share: inside this method it is the history entry of the row.
			final ShareEntity share = (ShareEntity) item;
			ViewGroup group = (ViewGroup) inflater.inflate(
					R.layout.row_msgshare_shared_show1, null);
			group.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					final Dialog dialog = new Dialog(getActivity(),
							R.style.MsgDialog);
					ViewGroup vg = (ViewGroup) getInflater().inflate(
							R.layout.dialog_function_detail_message, null);
					((TextView) vg.findViewById(R.id.name)).setText("删除");
					((TextView) vg.findViewById(R.id.message)).setText("确定删除分享?");
					vg.findViewById(R.id.ok).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									curShare = share;
									getAsyncTaskManager().execute(
											TASK_DELETE_SHARE, "正在删除...",
											new Object[] { share },
											KShareViewFragment.this);
									dialog.dismiss();
								}
							});
					vg.findViewById(R.id.cancel).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					dialog.setContentView(vg);
					dialog.show();
					// Returns false, so the long click is not reported as handled.
					return false;
				}
			});
			((TextView) group.findViewById(R.id.row_msgshare_shared_name))
					.setText(Utility.getUserShownName(share.shareMaster));

			((TextView) group.findViewById(R.id.row_msgshare_shared_phone))
					.setText(share.shareMaster.m_lastName);

			((TextView) group
					.findViewById(R.id.row_msgshare_shared_share_time))
					.setText("分享： " + share.getCtimeShow());
			// A read time that BusinessEntity.isNull reports as null is shown as unread.
			if (BusinessEntity.isNull(share.getReadTimeValue())) {
				((TextView) group
						.findViewById(R.id.row_msgshare_shared_read_time))
						.setText("阅读： 未阅读");
			} else {
				((TextView) group
						.findViewById(R.id.row_msgshare_shared_read_time))
						.setText("阅读： " + share.getReadTimeShow());
			}
			group.findViewById(R.id.row_msgshare_shared_delete_btn)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							final Dialog dialog = new Dialog(getActivity(),
									R.style.MsgDialog);
							ViewGroup vg = (ViewGroup) getInflater().inflate(
									R.layout.dialog_function_detail_message,
									null);
							((TextView) vg.findViewById(R.id.name))
									.setText("删除");
							((TextView) vg.findViewById(R.id.message))
									.setText("确定删除分享?");
							vg.findViewById(R.id.ok).setOnClickListener(
									new OnClickListener() {

										@Override
										public void onClick(View v) {
											curShare = share;
											getAsyncTaskManager().execute(
													TASK_DELETE_SHARE,
													"正在删除...",
													new Object[] { share },
													KShareViewFragment.this);
											dialog.dismiss();
										}
									});
							vg.findViewById(R.id.cancel).setOnClickListener(
									new OnClickListener() {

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

}
