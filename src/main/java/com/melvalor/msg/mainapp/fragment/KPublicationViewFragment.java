/*
 * Shows one publication: its title, an author and time line, its HTML content in a WebView and,
 * when the publication allows comments, a comment list with an editor. All server work goes
 * through the async task manager. Each task type (2 for loading comments, plus the TASK_ constants
 * for sending or deleting a comment, saving the publication as a message and deleting it) has a
 * case in doAsyncTask that calls the server. A matching case in doUpdateWindow then updates the
 * views or shows the error. Pickers return through onActivityResult, and the location listener
 * calls addMedia too; addMedia puts attachments into the editor as ImageSpans whose source is the
 * picked URI, and sending uploads each one before posting the comment. setData must supply the
 * publication before the view is built, since view creation and every task but comment deletion
 * read it.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.melvalor.msg.entity.MediaEntity;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.PublicationEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.ChannelManager;
import com.melvalor.msg.manager.MsgManager;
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
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KPublicationViewFragment extends UIFBodyFragment implements
		UIFAsyncTaskAction {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; RESULT_LOAD_GPS never
	 * comes back from an activity and is only passed to addMedia by the location listener. Some
	 * share values with the TASK_ constants, but the two sets are never compared with each other.
	 */
	public static final int RESULT_LOAD_IMAGE = 100;
	public static final int RESULT_CAMERA_IMAGE = 200;
	public static final int RESULT_RECORD_SOUND = 300;
	public static final int RESULT_LOAD_FILE = 410;
	public static final int RESULT_LOAD_GPS = 420;

	/**
	 * Set by setData and read without a null check by myOnCreateView and most tasks, so it must be
	 * set before the view is built.
	 */
	private PublicationEntity pub = null;
	/**
	 * Created only when the loaded publication allows comments; the send and delete results use
	 * it, and both are started only from controls wired up in that same branch or from its rows.
	 */
	UIFListView commentListView = null;
	/**
	 * Task types passed to the async task manager and switched on in doAsyncTask and
	 * doUpdateWindow; the comment load uses the bare literal 2.
	 */
	private static final int TASK_SEND_COMMENT = 100;
	private static final int TASK_DELETE_COMMENT = 200;
	private static final int TASK_SAVE_PUB = 300;
	private static final int TASK_DELETE_PUB = 400;
	/**
	 * Comment confirmed in a row's delete dialog; it is set just before TASK_DELETE_COMMENT starts
	 * and read by both halves of that task.
	 */
	private MsgCommentEntity curComment = null;
	private List<MsgCommentEntity> comments = null;
	/**
	 * Path the camera is told to write to; kept in a field because onActivityResult rebuilds the
	 * URI from it rather than from the returned intent.
	 */
	private String mMediaCapturePath = null;
	private String mRecordPath = null;
	private LocationClient locationClient = null;
	private BDLocationListener bdLocationListener = new MyLocationListener();
	/**
	 * Shared dialog shown while waiting for a location fix and dismissed by the location listener.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Full command name of the comment preview screen, resolved once against this fragment's
	 * package.
	 */
	private String mCommentViewCommand = null;
	/**
	 * Set when a comment row opens the preview; the next time the comment list is built, the
	 * comment bar is shown at once.
	 */
	private boolean isShowComment = false;
	/**
	 * Filled in by the comment-load task from the publication's master and read when its result is
	 * shown.
	 */
	private String smallIconInTitle = null;
	/**
	 * Tracks whether the WebView was paused, so resume calls its onResume only after a matching
	 * pause.
	 */
	private boolean isOnPause = false;

	public KPublicationViewFragment(UIFCommand command,
			UIFApplicationActivity activity) {
		super(command, activity);
		mCommentViewCommand = UIFCommand.getFullCommandName(
				this.getCurrentPackage(), "COMMAND_COMMENT_PREVIEW");
		// Uses the same placeholder drawable for loading, empty URI and failure; images are cached
		// in memory and on disk, and a corner radius of 0 leaves them square.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.kaoke_head_00_320)
				.showImageForEmptyUri(R.drawable.kaoke_head_00_320)
				.showImageOnFail(R.drawable.kaoke_head_00_320).cacheInMemory()
				.cacheOnDisc().displayer(new RoundedBitmapDisplayer(0))
				.build();
		// Built here from the activity, so it exists before onCreate registers the listener that
		// dismisses it.
		progressDialog = new ProgressDialog(activity);
	}

	DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationClient = new LocationClient(getActivity()
				.getApplicationContext());
		locationClient.registerLocationListener(bdLocationListener);
		// Asks for GPS, full address text (read later through getAddrStr), a scan span of 5000 and
		// a timeout of 8000, with caching off; the client is started only when the user asks for a
		// location.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		option.disableCache(true);
		option.setTimeOut(8000);
		locationClient.setLocOption(option);
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super
				.myOnCreateView(inflater, container, savedInstanceState);
		// Assumes the host is MainActivity1 and turns off its sliding menu here. The comment load
		// starts before the title and info are filled in from pub; its result arrives in
		// doUpdateWindow case 2.
		MainActivity1 activity1 = (MainActivity1) getActivity();
		activity1.getSlidingMenu().setSlidingEnabled(false);
		// task 2: load the comments of the publication
		this.getAsyncTaskManager().execute(2, "正在加载数据...", null, this);
		((TextView) this.findViewById(R.id.title)).setText(pub.title);
		// Info shows the author's display name above the creation time, on two lines.
		String info = Utility.getUserShownName(pub.master) + "\n"
				+ pub.getCtimeValue();
		((TextView) this.findViewById(R.id.info)).setText(info);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.findViewById(R.id.topbar_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getCommandTransferManager().previous();
					}
				});
	}

	@Override
	protected void myOnResume() {
		super.myOnResume();
		// The WebView's onResume and onPause are looked up by name and invoked by reflection, so a
		// missing method or failed call only prints a stack trace. Resume is skipped unless
		// myOnPause set isOnPause.
		WebView webView = (WebView) this.findViewById(R.id.content);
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
		WebView webView = (WebView) this.findViewById(R.id.content);
		if (webView != null) {
			try {
				// isOnPause is set only after the call succeeds, so a failed pause never leads to
				// a resume call.
				webView.getClass().getMethod("onPause")
						.invoke(webView, (Object[]) null);
				isOnPause = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void myOnDestroy() {
		super.myOnDestroy();
		final WebView webView = (WebView) this.findViewById(R.id.content);
		if (webView != null) {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.setVisibility(View.GONE);
			// destroy() runs on the UI thread after the zoom-controls timeout. The view is hidden
			// right away but is destroyed only after that delay.
			long delayTime = ViewConfiguration.getZoomControlsTimeout();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					webView.destroy();
				}
			}, delayTime);
		}
		// Cleared so that a later resume does not call onResume on the view being destroyed.
		isOnPause = false;
	}

	@Override
	public void setData(String sign, Object data) {
		// Casts without looking at sign; data of any other type throws ClassCastException here.
		pub = (PublicationEntity) data;
	}

	/**
	 * Does the server work for each task type and returns the service result, which pairs with the
	 * same case in doUpdateWindow; an unknown type returns null. datas is used only by
	 * TASK_SEND_COMMENT, whose first element must be a SpannableStringBuilder.
	 */
	@Override
	public UIFServiceData doAsyncTask(final Object[] datas, final int type) {
		UIFServiceData data = null;
		switch (type) {
		case 2:
			data = ServerService.getInstance().getAllMsgComments(pub.id);
			// Stored for doUpdateWindow, which loads it into the head image.
			smallIconInTitle = pub.master.getSmallIcon();
			break;
		case TASK_SEND_COMMENT:
			// Each attachment in the editor text is an ImageSpan whose source is the URI string
			// addMedia gave it; they are uploaded in the order getSpans returns them.
			SpannableStringBuilder sb = (SpannableStringBuilder) datas[0];
			ImageSpan[] click_spans = sb.getSpans(0, sb.length(),
					ImageSpan.class);
			for (int i = 0; i < click_spans.length; i++) {
				ImageSpan is = click_spans[i];
				int start = sb.getSpanStart(is);
				int end = sb.getSpanEnd(is);
				File uploadFile = null;
				if (is.getSource().contains("content")) {
					Uri uri = Uri.parse(is.getSource());
					if (is.getSource().contains("images")) {
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = getActivity()
								.getContentResolver()
								.query(uri, proj, null, null, null);
						// Reads column 0 of the first row, the only column requested.
						cursor.moveToFirst();
						uploadFile = new File(cursor.getString(0));
						cursor.close();
					} else {
						String[] proj = { MediaStore.MediaColumns.DATA };
						Cursor cursor = getActivity()
								.getContentResolver()
								.query(uri, proj, null, null, null);
						cursor.moveToFirst();
						uploadFile = cursor.getString(0) != null ? new File(cursor.getString(0))
								: FileUtility.copyToCache(getActivity(), uri);
						cursor.close();
					}

				} else {
					uploadFile = new File(is.getSource().replace("file://", ""));
				}
				data = ServerService.getInstance().uploadFile(uploadFile,
						uploadFile.getName());// 文件上传
				// The first failed upload is returned at once, so no comment is created and the
				// remaining attachments are not uploaded.
				if (!UIFErrorManager.isSuccess(data)) {
					return data;
				}
				MediaEntity media = (MediaEntity) data.getData();
				String html = UploadFileServiceUtil.getUploadFileHtml(media,
						getActivity());
				SpannableString ss = new SpannableString(html);
				// The upload's HTML is attached as a span over the same range and the ImageSpan
				// removed, so the text handed to WPHtml.toHtml carries that HTML span where the
				// local attachment was.
				sb.setSpan(ss, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.removeSpan(is);

			}
			// click_spans is the array taken before the loop, so any attachment sends HTML from
			// WPHtml.toHtml, while text with none, such as a comment holding only a location tag,
			// is sent as plain text.
			if (click_spans.length == 0)
				data = ServerService.getInstance().createPubComment(pub.id,
						sb.toString());// 将评论内容保存
			else
				data = ServerService.getInstance().createPubComment(pub.id,
						WPHtml.toHtml(sb));
			break;
		case TASK_DELETE_COMMENT:
			// Relies on curComment having been set by the row's delete dialog.
			data = ServerService.getInstance().deleteComment(curComment.id);// 删除评论
			break;
		case TASK_SAVE_PUB:
			// Converts the publication into a message using its title; on success the new message
			// is added to the default group and put first in the message list held by MsgManager.
			data = ServerService.getInstance().turnPubToMsg(pub.id, pub.title,
					0);// 转成消息
			if (UIFErrorManager.isSuccess(data)) {
				MsgGroupEntity group = MsgManager.getInstance()
						.getDefaultGroup();
				MsgEntity msg = (MsgEntity) data.getData();// 获得被转换过的消息
				group.addNewMsg(msg);
				((List<MsgEntity>) MsgManager.getInstance().getAllMsgs()
						.getData()).add(0, msg);
			}
			break;
		case TASK_DELETE_PUB:
			data = ChannelManager.getInstance().deletePub(pub);// 删除投稿
		}
		// For sending, this is the comment creation result, or the first failed upload.
		return data;
	}

	/**
	 * Applies each task's result to the views; every failure shows the service message in a short
	 * toast.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void doUpdateWindow(final UIFServiceData data, int type) {
		switch (type) {
		
		case 2:
			if (UIFErrorManager.isSuccess(data)) {
				// The head image and the operations menu are set up only after comments load
				// successfully.
				ImageLoader.getInstance().displayImage(smallIconInTitle,
						(ImageView) findViewById(R.id.head), options);
				this.findViewById(R.id.topbar_operation).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Each tap builds a new popup with detail, save and delete
								// entries; the delete entry's label is replaced here.
								ViewGroup view = (ViewGroup) getInflater()
										.inflate(
												R.layout.view_share_operation,
												null);
								((TextView) view.findViewById(R.id.delete))
										.setText("    取消投稿");
								final PopupWindow pop = new PopupWindow(view,
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT);
								// The delete entry stays visible only when the signed-in user's
								// name matches the publication master's or the app master's; for
								// anyone else it is hidden.
								if (getSystemManager()
										.getUser().m_userName.equals(pub.master.m_userName)
										|| getSystemManager().getUser().m_userName
												.equals(ChannelManager
														.getInstance()
														.getAppMaster().m_userName))
									;
								else {
									view.findViewById(R.id.delete)
											.setVisibility(View.GONE);
								}
								view.findViewById(R.id.detail)
										.setOnClickListener(
												new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														pop.dismiss();
														// A detail dialog lists title, author and creation
														// time; its cancel button is hidden, so OK is the
														// only button that closes it.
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
																		+ pub.title
																		+ "\n作者:"
																		+ Utility
																				.getUserShownName(pub.master)
																		+ "\n投稿时间:"
																		+ pub.getCtimeShow());
														((TextView) vg
																.findViewById(R.id.name))
																.setText("详细信息");
														vg.findViewById(
																R.id.cancel)
																.setVisibility(
																		View.GONE);
														vg.findViewById(R.id.ok)
																.setOnClickListener(
																		new View.OnClickListener() {
																			@Override
																			public void onClick(
																					View v) {
																				d.dismiss();
																			}
																		});
														vg.findViewById(
																R.id.cancel)
																.setOnClickListener(
																		new View.OnClickListener() {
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
								view.findViewById(R.id.save)
										.setOnClickListener(
												new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														pop.dismiss();
														// Saving runs TASK_SAVE_PUB, which turns the
														// publication into a message.
														getAsyncTaskManager()
																.execute(
																		TASK_SAVE_PUB,
																		"正在保存...",
																		null,
																		KPublicationViewFragment.this);
													}
												});
								view.findViewById(R.id.delete)
										.setOnClickListener(
												new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														pop.dismiss();
														// Deleting first asks for confirmation naming the
														// title; only OK starts TASK_DELETE_PUB, whose
														// success returns to the previous screen.
														final Dialog dialog = new Dialog(
																getActivity(),
																R.style.MsgDialog);
														ViewGroup vg = (ViewGroup) getInflater()
																.inflate(
																		R.layout.dialog_function_detail_message,
																		null);
														((TextView) vg
																.findViewById(R.id.message))
																.setText("确定删除\""
																		+ pub.title
																		+ "\"?");
														((TextView) vg
																.findViewById(R.id.name))
																.setText("删除投稿");
														vg.findViewById(R.id.ok)
																.setOnClickListener(
																		new View.OnClickListener() {
																			@Override
																			public void onClick(
																					View v) {
																				getAsyncTaskManager()
																						.execute(
																								TASK_DELETE_PUB,
																								"正在删除...",
																								null,
																								KPublicationViewFragment.this);
																				dialog.dismiss();
																			}
																		});
														vg.findViewById(
																R.id.cancel)
																.setOnClickListener(
																		new View.OnClickListener() {
																			@Override
																			public void onClick(
																					View v) {
																				dialog.dismiss();
																			}
																		});
														dialog.setContentView(vg);
														dialog.show();
													}
												});
								pop.setBackgroundDrawable(getResources()
										.getDrawable(
												android.R.color.transparent));
								// Focusable and outside-touchable with a background set, so a tap
								// outside dismisses the popup; it drops below the tapped operation
								// button.
								pop.setFocusable(true);
								pop.setOutsideTouchable(true);
								pop.showAsDropDown(v);
							}
						});
				// The result data is the list of comments; it is kept in the field and handed to
				// the list view below.
				comments = (List<MsgCommentEntity>) data.getData();
				final TextView comment = (TextView) findViewById(R.id.topbar_comment_count);
				// When comments are disabled only the count label is hidden, and the content is
				// still shown below.
				if (pub.enableComment) {
					comment.setText(" " + comments.size());
					((TextView) findViewById(R.id.comment_flag_text))
							.setText("评论(" + comments.size() + ")");
					ViewGroup viewGroup = (ViewGroup) findViewById(R.id.comment_list);
					final ScrollView scrollView = (ScrollView) findViewById(R.id.comment_area);
					final MyCommentListAdapter adapter = new MyCommentListAdapter(
							getInflater());
					commentListView = new MyListView(scrollView, viewGroup,
							adapter, getInflater(), false);
					commentListView.setDatas(comments);

					this.findViewById(R.id.comment_edit_area_send)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// publish

									EditText e = (EditText) findViewById(R.id.comment_edit_area_edit_text);
									Editable ee = e.getText();
									if (ee.toString().trim().equals("")
											&& ee.length() == 0)
										return;
									// The editable is copied with its spans, so the task works on
									// its own builder and later typing in the box does not change
									// what is sent.
									SpannableStringBuilder ssb = new SpannableStringBuilder(
											ee);
									getAsyncTaskManager().execute(
											TASK_SEND_COMMENT,
											"正在添加评论...", new Object[] { ssb },
											KPublicationViewFragment.this);
									// The keyboard is hidden right after the task starts; the box
									// is cleared only when the send succeeds.
									UIFUtilManager.hideSoftInput(getActivity());
								}
							});

					this.findViewById(R.id.msgview_comment_edit_area_add_media)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Builds the attachment popup; every picker returns through
									// onActivityResult with the request code given here, except
									// location, which arrives through the location listener.
									ViewGroup viewGroup = (ViewGroup) getInflater()
											.inflate(
													R.layout.popu_comment_add_media,
													null);
									// 选择附件中的图片
									viewGroup
											.findViewById(R.id.photo)
											.setOnClickListener(
													new View.OnClickListener() {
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
									// 拍照
									viewGroup.findViewById(R.id.camera)
											.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															// Without mounted external storage the camera is not
															// started, and a dialog asks for an SD card instead.
															String state = Environment
																	.getExternalStorageState();
															if (!state
																	.equals(Environment.MEDIA_MOUNTED)) {
																AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
																		getActivity());
																dialogBuilder
																		.setTitle("需要SD卡");
																dialogBuilder
																		.setMessage(
																				"上传媒体需要已装载的 SD 卡。")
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
																String dcimFolderName = android.os.Environment.DIRECTORY_DCIM;
																if (dcimFolderName == null) {
																	dcimFolderName = "DCIM";
																}
																// Builds a capture path such as
																// <external>/DCIM/Camera/kk-123.jpg from the current
																// time in milliseconds; "DCIM" is the fallback
																// folder name.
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
																final Intent takePictureFromCameraIntent = new Intent(
																		android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
																takePictureFromCameraIntent
																		.putExtra(
																				MediaStore.EXTRA_OUTPUT,
																				Uri.fromFile(new File(
																						mMediaCapturePath)));
																File directory = new File(
																		mMediaCapturePath)
																		.getParentFile();
																// If the folder is missing and cannot be made, the
																// error is only printed and the camera is started
																// anyway.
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
									// 录音
									viewGroup
											.findViewById(R.id.record)
											.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															Intent intent = new Intent(
																	MediaStore.Audio.Media.RECORD_SOUND_ACTION);
															startActivityForResult(
																	intent,
																	RESULT_RECORD_SOUND);
														}
													});
									// 文件
									viewGroup
											.findViewById(R.id.file)
											.setOnClickListener(
													new View.OnClickListener() {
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
									// 地理位置
									viewGroup
											.findViewById(R.id.gps)
											.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															// Starts the client, shows the non-cancelable
															// waiting dialog, then asks for a fix;
															// MyLocationListener closes the dialog and inserts
															// the address.
															locationClient
																	.start();
															progressDialog
																	.setMessage("正在定位...");
															progressDialog
																	.setCancelable(false);
															progressDialog
																	.setOnCancelListener(new DialogInterface.OnCancelListener() {
																		@Override
																		public void onCancel(
																				DialogInterface dialog) {
																			if (locationClient
																					.isStarted()) {
																				locationClient
																						.stop();
																			}
																		}
																	});
															progressDialog
																	.show();
															locationClient
																	.requestLocation();
														}
													});
									// The popup spans the width and is lifted from below the
									// button by twice the button's height plus 30 converted by
									// dip2px. For a 40px button where that gives 45px, the y
									// offset is -(80 + 45) = -125.
									PopupWindow window = new PopupWindow(
											viewGroup);
									window.setWindowLayoutMode(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT);
									window.setBackgroundDrawable(getResources()
											.getDrawable(
													android.R.color.transparent));
									window.setOutsideTouchable(true);
									window.setFocusable(true);
									window.showAsDropDown(
											v,
											0,
											-(v.getHeight() * 2 + Utility
													.dip2px(getActivity(), 30)));
								}
							});

					// Tapping the count toggles the comment bar. Sliding it in hides the share
					// bar. Sliding it out sets GONE only when the animation ends, so the bar stays
					// visible while it animates.
					comment.setOnClickListener(new View.OnClickListener() {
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
								ani.setAnimationListener(new Animation.AnimationListener() {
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
					// The back button in the comment header always slides the bar out, the same
					// way the toggle does.
					findViewById(R.id.comment_flag_back_btn).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									final ViewGroup comment = (ViewGroup) findViewById(R.id.comment_bottombar);
									Animation ani = AnimationUtils.loadAnimation(
											getActivity(),
											R.anim.comment_slide_out_bottom);
									ani.setAnimationListener(new Animation.AnimationListener() {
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
					// Opens the comment bar without animation when a comment preview was opened
					// from this screen before.
					if (isShowComment)
						findViewById(R.id.comment_bottombar).setVisibility(
								View.VISIBLE);
				} else
					comment.setVisibility(View.GONE);
				// The content is shown for every successful load, whether comments are enabled or
				// not.
				WebView webView = (WebView) findViewById(R.id.content);
				Utility.showWebContent(webView, pub.content,
						getCommandTransferManager());
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_SEND_COMMENT:// 发送评论
			if (UIFErrorManager.isSuccess(data)) {
				// The comment returned by the server goes to the top, and both counts are taken
				// from the list view's size, not from the comments field.
				commentListView.addData(0, data.getData());
				((TextView) findViewById(R.id.topbar_comment_count))
						.setText(" " + commentListView.getSize());
				((TextView) findViewById(R.id.comment_flag_text))
						.setText("评论(" + commentListView.getSize() + ")");
				((EditText) this.findViewById(R.id.comment_edit_area_edit_text))
						.setText(null);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_DELETE_COMMENT:// 删除评论
			if (UIFErrorManager.isSuccess(data)) {
				// Removes the comment chosen in the dialog; both counts are recomputed from the
				// list.
				commentListView.removeData(curComment);
				((TextView) findViewById(R.id.topbar_comment_count))
						.setText(" " + commentListView.getSize());
				((TextView) findViewById(R.id.comment_flag_text))
						.setText("评论(" + commentListView.getSize() + ")");
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_SAVE_PUB:// 保存投稿
			if (UIFErrorManager.isSuccess(data)) {
				Toast.makeText(getActivity().getApplicationContext(), "保存成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_DELETE_PUB:// 取消投稿
			if (UIFErrorManager.isSuccess(data)) {
				Toast.makeText(getActivity().getApplicationContext(), "删除成功",
						Toast.LENGTH_SHORT).show();
				getCommandTransferManager().previous();
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}

	@Override
	public void cancelTask() {
	}

	/**
	 * Only RESULT_OK results are handled; a cancelled pick leaves the editor unchanged. Picks pass
	 * the returned URI to addMedia, while the camera case builds its URI from mMediaCapturePath
	 * and reads no intent data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case RESULT_LOAD_IMAGE:
				if (data != null && data.getData() != null) {
					addMedia(RESULT_LOAD_IMAGE, data.getData(), null);
				}
				break;
			case RESULT_CAMERA_IMAGE:
				File f = new File(mMediaCapturePath);
				Uri capturedImageUri = Uri.fromFile(f);
				addMedia(RESULT_CAMERA_IMAGE, capturedImageUri, null);
				break;
			case RESULT_RECORD_SOUND:
				if (data != null && data.getData() != null) {
					addMedia(RESULT_RECORD_SOUND, data.getData(), null);
				}
				break;
			case RESULT_LOAD_FILE:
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
	 * Inserts an attachment or a location tag at the editor's selection. flag picks the kind; uri
	 * is used for attachments and path only for location. Attachments become ImageSpans whose
	 * source is uri.toString(), which doAsyncTask later reads to find and upload the file.
	 */
	private void addMedia(int flag, Uri uri, String path) {
		EditText e = (EditText) this
				.findViewById(R.id.comment_edit_area_edit_text);
		int selectionStart = e.getSelectionStart();
		int selectionEnd = e.getSelectionEnd();

		// Selection ends can come in either order, so they are swapped to make start <= end.
		if (selectionStart > selectionEnd) {
			int temp = selectionEnd;
			selectionEnd = selectionStart;
			selectionStart = temp;
		}

		// column is the offset of the selection start within its line; if the layout is not ready
		// the exception is swallowed and column stays 0.
		int column = 0;
		try {
			int line = e.getLayout().getLineForOffset(selectionStart);
			column = e.getSelectionStart() - e.getLayout().getLineStart(line);
		} catch (Exception e1) {
		}
		Editable s = e.getText();
		ImageSpan[] image_spans = s.getSpans(selectionStart, selectionEnd,
				ImageSpan.class);
		// An attachment in the selection gets two newlines after it and mid-line text gets one, so
		// new media starts on its own line. Both ends shift by the count, e.g. a caret at 5 in
		// column 3 gets a newline at 5 and moves to 6.
		if (image_spans.length != 0) {
			s.insert(selectionEnd, "\n\n");
			selectionStart += 2;
			selectionEnd += 2;
		} else if (column != 0) {
			s.insert(selectionEnd, "\n");
			selectionStart += 1;
			selectionEnd += 1;
		}
		ImageSpan imageSpan = null;
		if (flag == RESULT_RECORD_SOUND) {
			Drawable drawable = getActivity().getResources().getDrawable(
					R.drawable.ic_comment_audio);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			imageSpan = new ImageSpan(drawable, uri.toString());
		} else if (flag == RESULT_LOAD_FILE) {
			Drawable drawable = getActivity().getResources().getDrawable(
					R.drawable.ic_comment_other);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			imageSpan = new ImageSpan(drawable, uri.toString());
		} else if (flag == RESULT_LOAD_GPS) {
			// Location is inserted as " #address#" text with no ImageSpan, so it is sent as plain
			// text and needs no upload; the method returns before the attachment steps below.
			s.insert(selectionStart, " #" + path + "#");
			AlignmentSpan.Standard as = new AlignmentSpan.Standard(
					Layout.Alignment.ALIGN_NORMAL);
			s.setSpan(as, selectionStart, selectionEnd + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.insert(selectionEnd + 1, "\n");
			return;
		} else {
			// Pictures appear as a thumbnail that ImageHelper builds from the image bytes and
			// orientation, decoded into a drawable at its intrinsic size.
			ImageHelper ih = new ImageHelper();
			Map<String, Object> data = ih.getImageBytesForPath(uri.toString(),
					getActivity());
			byte[] bytes = (byte[]) data.get("bytes");
			byte[] finalBytes = ih.createThumbnail(bytes, "100",
					(String) data.get("orientation"), true);
			Bitmap bitmap = BitmapFactory.decodeByteArray(finalBytes, 0,
					finalBytes.length);
			Drawable drawable = new BitmapDrawable(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			imageSpan = new ImageSpan(drawable, uri.toString());
		}
		// A single space carries the spans. For a caret at 6 the space goes at 6, the image and
		// alignment spans cover 6 to 7, two newlines go in at 7, and the cursor moves to the end
		// of the text.
		s.insert(selectionStart, " ");
		s.setSpan(imageSpan, selectionStart, selectionEnd + 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		AlignmentSpan.Standard as = new AlignmentSpan.Standard(
				Layout.Alignment.ALIGN_NORMAL);
		s.setSpan(as, selectionStart, selectionEnd + 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.insert(selectionEnd + 1, "\n\n");

		// setSelection failures are printed and ignored; the inserted content stays.
		try {
			e.setSelection(s.length());
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Builds one row per comment: a tap opens the comment preview, and the comment's author can
	 * delete it by long press.
	 */
	private class MyCommentListAdapter extends UIFListViewAdapter {

		public MyCommentListAdapter(LayoutInflater inflater) {
			super(inflater);
		}

		/**
		 * Turns the img src written by splitAndFilterString, a drawable resource id in decimal,
		 * back into that drawable; a non-numeric source would throw NumberFormatException.
		 */
		private Html.ImageGetter imageGetter = new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {

				int id = Integer.parseInt(source);
				Drawable d = inflater.getContext().getResources()
						.getDrawable(id);
				// The top bound of -5 shifts the icon relative to the text line.
				d.setBounds(0, -5, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			}
		};

		@Override
		public int getSeperatorLayout() {
			return R.layout.seperator_row_view;
		}

		@Override
		public ViewGroup inflate(Object item) {
			final MsgCommentEntity comment = (MsgCommentEntity) item;
			// Each call inflates a fresh row; no view is reused.
			ViewGroup convertView = (ViewGroup) inflater.inflate(
					R.layout.row_comment_msg_show1, null);
			convertView
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// Only the author, matched by user name, gets the delete dialog; for
							// others the long press returns false and is not consumed.
							if (UserManager.getInstance().getUser().m_userName
									.equals(comment.user.m_userName)) {
								final Dialog dialog = new Dialog(getActivity(),
										R.style.MsgDialog);
								ViewGroup vg = (ViewGroup) getInflater()
										.inflate(
												R.layout.dialog_function_detail_message,
												null);
								((TextView) vg.findViewById(R.id.name))
										.setText("删除");
								((TextView) vg.findViewById(R.id.message))
										.setText("确认删除该条评论？");
								vg.findViewById(R.id.ok).setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// curComment is set only when OK is pressed, so both
												// halves of TASK_DELETE_COMMENT see the confirmed
												// row.
												curComment = comment;
												getAsyncTaskManager()
														.execute(
																TASK_DELETE_COMMENT,
																"正在删除...",
																null,
																KPublicationViewFragment.this);
												dialog.dismiss();
											}
										});

								vg.findViewById(R.id.cancel)
										.setOnClickListener(
												new View.OnClickListener() {
													@Override
													public void onClick(
															View v) {
														dialog.dismiss();
													}
												});
								dialog.setContentView(vg);
								dialog.show();
								// The long press that opens the dialog is consumed, so no click
								// follows it.
								return true;
							}
							return false;
						}
					});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before moving to the preview, so the comment bar opens at once the next
					// time this list is built.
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
			// The full content length is passed so splitAndFilterString can tell whether filtering
			// removed anything.
			tvContent.setText(
					splitAndFilterString(comment.content, comment.content
							.length()));
			return convertView;
		}

		/**
		 * Strips entities of 1 to 10 letters such as "&nbsp;", then tags, then every '(', '/',
		 * '>', ')' and '<' character. Callers pass the original length, so any change in length
		 * marks the comment as rich content. For example, "<p>hi</p>" becomes "hi" (2 vs 9), which
		 * shows the icon followed by "hi". Plain "hi" is left unchanged and goes through
		 * Html.fromHtml alone.
		 */
		public Spanned splitAndFilterString(String input, int length) {
			// 去掉<>之间，注意中间有“&nbsp;”这样的也算的，&...各种都要去掉
			String regEx_html = "\\&[a-zA-Z]{1,10};";
			String regEx_html2 = "<[^>]*>";
			String str = input.replaceAll(regEx_html, "").replaceAll(
					regEx_html2, "");
			String emo = "[(/>)<]";
			Pattern EMOTION_URL = Pattern.compile(emo);
			Matcher matcher = EMOTION_URL.matcher(str);
			str = matcher.replaceAll("");
			int len = str.length();
			Spanned spann = null;
			if (len != length) {
				// When filtering leaves only whitespace, e.g. content that is only an image tag,
				// fixed link text stands in for the missing text.
				if (str.trim().isEmpty()) {
					spann = Html.fromHtml("<img src='"
							+ R.drawable.body_msg_list_comment_multi
							+ "'/>  <font color=\"#587abc\">点击查看全部</font>",
							imageGetter, null);
				} else {
					spann = Html.fromHtml("<img src='"
							+ R.drawable.body_msg_list_comment_multi
							+ "'/>  <font color=\"#587abc\">" + str + "</font>",
							imageGetter, null);
				}
			} else {
				// Unchanged text still goes through Html.fromHtml, but without the image getter.
				spann = Html.fromHtml(str);
			}
			return spann;
		}
	}

	private class MyLocationListener implements BDLocationListener {

		/**
		 * Receives location fixes after the location entry in the attachment popup starts the
		 * client.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			// The waiting dialog is closed for every callback, even a null location; a null
			// location leaves the client running.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (location != null) {
				// The address text goes into the editor as a location tag, then the client is
				// stopped.
				addMedia(RESULT_LOAD_GPS, null, location.getAddrStr());
				locationClient.stop();
			}
		}

		@Override
		public void onReceivePoi(BDLocation arg0) {
		}
	}

	/**
	 * Layout whose ids, such as content, title and the comment views, are looked up throughout
	 * this fragment.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_publicationview;
	}

}
