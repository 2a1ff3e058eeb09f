/*
 * Static helpers for the message screens: rendering HTML message bodies in a WebView, filling the
 * info sections of message and share detail views, formatting timestamps and version strings, and
 * checking connectivity or phone-number shape. showWebContent wraps the body in a page whose
 * viewport width comes from width attributes in the body, writes it to a file and loads it. Media
 * links then go to the MyDownload listener, which sends audio and video to the engine's command
 * manager and other links to the system viewer. isConnected also updates the shared ISOFFLINE
 * flag.
 */
package com.melvalor.msg.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melvalor.android.engine.command.UIFCommandTransferManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.util.UIFFileUtil;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.entity.UserEntity;
import com.melvalor.msg.manager.ContactManager;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {
	/**
	 * Starts true and is rewritten only by isConnected, so it reflects the most recent
	 * connectivity check rather than live state.
	 */
	public static boolean ISOFFLINE = true;

	public static void showWebContent(final WebView webView, String myContent,
			final UIFCommandTransferManager manager) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onShowCustomView(View view,
					WebChromeClient.CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
			}
		});
		// An initial scale of 0 leaves zoom to the WebView defaults, which, with overview mode and
		// the wide viewport below, fit the page width chosen from the viewport meta tag.
		webView.setInitialScale(0);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		// One dialog is shared by the URL handler, which shows it for media links, and MyDownload,
		// which dismisses it once the download is dispatched.
		final ProgressDialog dialog = new ProgressDialog(webView.getContext());
		dialog.setMessage("正在准备播放...");
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url
						.substring(url.length() - ".mp3".length())
						.equals(".mp3")
						|| url
								.substring(url.length() - ".amr".length())
								.equals(".amr")
						|| url
								.substring(url.length() - ".wav".length())
								.equals(".wav")
						|| url
								.substring(url.length() - ".mp4".length())
								.equals(".mp4")
						|| url
								.substring(url.length() - ".m4a".length())
								.equals(".m4a")
						|| url
								.substring(url.length() - ".3gp".length())
								.equals(".3gp")
						|| url
								.substring(url.length() - ".3ga".length())
								.equals(".3ga")
						|| url
								.substring(url.length() - ".3gpp".length())
								.equals(".3gpp")) {
					dialog.show();
				}
				// Returning false lets the WebView load the URL itself; media responses then reach
				// the download listener set below.
				return false;
			}
		});
		webView.setDownloadListener(new MyDownload(webView, manager, dialog));
		// -1 means no usable width was found, which selects the device-width viewport further
		// down.
		int width = -1;
		// A view that has not been laid out yet reports 0, so any parsed positive width would
		// exceed it.
		int scrW = webView.getWidth();
		String[] widths = myContent.split("width=");
		if (widths != null) {
			if (widths.length >= 2) {
				// Index 0 is the text before the first "width=", so scanning starts at 1. For a
				// segment such as "\"640\" height=..." the leading quote is stripped and the value
				// ends at the next quote, giving "640". Unquoted values end at the next space.
				for (int i = 1; i < widths.length; i++) {
					String segment = widths[i];
					String quote = " ";
					if (segment.length() > 1) {
						if (segment.substring(0, 1).equals("\"")) {
							quote = "\"";
							segment = segment.substring(1);
						}
					}
					int quoteIndex = segment.indexOf(quote);
					if (quoteIndex != -1) {
						if (quoteIndex == 0) {
							continue;
						}
						// Only values of at most four characters are parsed; longer runs are
						// skipped.
						if (quoteIndex < 5)
						{
							String widthText = segment.substring(0, quoteIndex);
							if (widthText != null) {
								try {
									Integer pixelWidth = new Integer(widthText);
									// Later qualifying widths overwrite earlier ones, so the last
									// width wider than the view wins, not the largest.
									if (pixelWidth > scrW) {
										width = pixelWidth;
									}
								} catch (Exception e) {

								}

							}
						}
					}
				}
			}
		}

		String content = "";
		if (width == -1) {
			content += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
			content += "<html><head>";
			content += "<meta name=\"viewport\" content=\"width=device-width, content=target-densitydpi=device-dpi, minimum-scale=0.01, maximum-scale=10 \" />";
			content += "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />";
			content += "</head><body> ";
		} else {
			content += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
			content += "<html><head>";
			content += "<meta name=\"viewport\" content=\"width=" + width
					+ ", content=target-densitydpi=device-dpi, minimum-scale=0.01, maximum-scale=10 \" />";
			content += "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />";
			content += "</head><body> ";
		}
		content += myContent + " </body></html>";
		Log.i("TAG", content);
		File datafilepath = FileUtility.getApplicationPath();
		// Every call writes to the same file name, so the WebView always loads the latest content
		// from one fixed path.
		File tempfile = new File(datafilepath, "kktemp");
		UIFFileUtil.write(webView.getContext(), tempfile, content);
		webView.loadUrl("file:///" + tempfile.getPath());
	}

	/**
	 * Routes URLs handed over as downloads by file ending and always closes the shared progress
	 * dialog afterwards.
	 */
	private static class MyDownload implements DownloadListener {
		private WebView webView;
		private UIFCommandTransferManager manager;
		private ProgressDialog dialog;

		public MyDownload(WebView webView,
				UIFCommandTransferManager manager, ProgressDialog dialog) {
			this.webView = webView;
			this.manager = manager;
			this.dialog = dialog;
		}

		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			if (url.substring(url.length() - ".mp3".length()).equals(".mp3")
					|| url.substring(url.length() - ".wav".length()).equals(
							".wav")
					|| url.substring(url.length() - ".amr".length()).equals(
							".amr")
					|| url.substring(url.length() - ".m4a".length()).equals(
							".m4a")
					|| url.substring(url.length() - ".3ga".length()).equals(
							".3ga")
					|| url.substring(url.length() - ".3gpp".length()).equals(
							".3gpp")) {
				// .mp4 is matched only in the video branch below, while .m4a and .3gpp count as
				// audio.
				manager.command("main--COMMAND_NEWMSG_PREVIEWAUDIO", url);
			} else if (url.substring(url.length() - ".3gp".length()).equals(
					".3gp")
					|| url.substring(url.length() - ".mp4".length()).equals(
							".mp4")) {
				manager.command("main--COMMAND_NEWMSG_PREVIEWVIDEO", url);
			} else {
				// Any other ending is passed to the system as a view intent for whatever app
				// handles the URI.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				webView.getContext().startActivity(intent);
			}
			// The dialog may not be showing if the URL reached this listener without going through
			// shouldOverrideUrlLoading.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	public static void setMsgInfoSectionViewMore(final ViewGroup view,
			MsgEntity msg, List<ShareEntity> shareList,
			List<MsgCommentEntity> commentList) {
		TextView br_title = (TextView) view.findViewById(R.id.view_body_showinfo);
		br_title.setVisibility(View.VISIBLE);
		// The title toggles the detail area between visible and gone on each tap.
		br_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View iv_arrow = view.findViewById(R.id.view_body_infoarea);
				if (iv_arrow.getVisibility() == View.VISIBLE) {
					iv_arrow.setVisibility(View.GONE);
				} else {
					iv_arrow.setVisibility(View.VISIBLE);
				}
			}
		});
		TextView tv_msgtitle = (TextView) view.findViewById(R.id.view_body_title);
		tv_msgtitle.setText(msg.title);
		TextView tv_createtime = (TextView) view.findViewById(R.id.view_body_createtime);
		tv_createtime.setText("创建时间：  " + msg.getCtimeShow());
		TextView tv_updatetime = (TextView) view.findViewById(R.id.view_body_updatetime);
		tv_updatetime.setText("更新时间：  "+msg.getUtimeShow());
		{
			TextView tv_group = (TextView) view.findViewById(R.id.view_body_group);
			tv_group.setText("所属分组：  " + msg.group.getTitle());
		}
		{
			TextView tv_comment = (TextView) view.findViewById(R.id.view_body_comment);
			// A null comment list counts as zero, giving the label "评论(0)".
			int commentCount = 0;
			if (tv_comment != null) {
				if (commentList != null)
					commentCount = commentList.size();
			}
			tv_comment.setText("评论"+"(" + commentCount + ")");
			// 评论分享权限
			if (msg.enable_comment) {
				tv_comment.setVisibility(View.VISIBLE);
			} else {
				tv_comment.setVisibility(View.GONE);
			}
		}
		{
			TextView tv_share = (TextView) view.findViewById(R.id.view_body_share);
			int shareCount = 0;
			if (tv_share != null) {
				if (shareList != null)
					shareCount = shareList.size();
			}
			tv_share.setText("分享"+"(" + shareCount + ")");
			tv_share.setVisibility(View.VISIBLE);
		}

	}

	public static void setShareInfoSectionViewMore(final ViewGroup view,
			ShareEntity share, List<MsgCommentEntity> commentList) {
		// Reuses the message info layout ids and then hides the share and group rows, which do not
		// apply to a share.
		TextView br_title = (TextView) view.findViewById(R.id.view_body_showinfo);
		br_title.setVisibility(View.VISIBLE);
		br_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View iv_arrow = view.findViewById(R.id.view_body_infoarea);
				if (iv_arrow.getVisibility() == View.VISIBLE) {
					iv_arrow.setVisibility(View.GONE);
				} else {
					iv_arrow.setVisibility(View.VISIBLE);
				}
			}
		});
		TextView tv_msgtitle = (TextView) view.findViewById(R.id.view_body_title);
		tv_msgtitle.setText(share.title);
		TextView tv_createtime = (TextView) view.findViewById(R.id.view_body_createtime);
		tv_createtime.setText("分享时间：  " + share.getCtimeShow());
		TextView tv_updatetime = (TextView) view.findViewById(R.id.view_body_updatetime);
		tv_updatetime.setText("阅读时间：  "+share.getReadTimeShow());
		{
			TextView tv_comment = (TextView) view.findViewById(R.id.view_body_comment);
			int commentCount = 0;
			if (tv_comment != null) {
				if (commentList != null)
					commentCount = commentList.size();
			}
			tv_comment.setText("评论"+"(" + commentCount + ")");
			tv_comment.setVisibility(View.VISIBLE);
		}
		{
			View master_container=view.findViewById(R.id.view_body_sharemaster_container);
			master_container.setVisibility(View.VISIBLE);
			TextView tv_master = (TextView) view.findViewById(R.id.view_body_sharemaster);
			// getUserShownName also sets m_inKaoke on share.master as a side effect.
			tv_master.setText("收藏作者：  "+getUserShownName(share.master));
		}
		{
			View shareView = view.findViewById(R.id.view_body_share);
			if (shareView != null) {
				shareView.setVisibility(View.GONE);
			}
		}
		{
			View group = view.findViewById(R.id.view_body_group);
			if (group != null) {
				group.setVisibility(View.GONE);
			}
		}

	}

	public static void setMsgInfoSectionView(final ViewGroup view,
			MsgEntity msg) {
		TextView tv_msgtitle = (TextView) view.findViewById(R.id.view_body_title);
		tv_msgtitle.setText(msg.title);
	}

	/**
	 * Turns an ISO-like "2013-05-01T12:30:45" into "2013-05-01 12:30:45". Null or the literal text
	 * "null" yields null, and a string without 'T' is returned unchanged. Only the first three
	 * colon-separated time fields are kept.
	 */
	public static String getFormedTimeStyle(String time) {
		if(time==null||time.equals("null"))
		{
			return null;
		}
		String[] timeSegList = time.split("T");
		if (timeSegList.length > 1) {
			String[] hour = timeSegList[1].split(":");
			StringBuffer buffer = new StringBuffer();
			if (timeSegList.length >= 1)
				buffer.append(timeSegList[0]);
			buffer.append(" ");
			if (hour.length >= 1)
				buffer.append(hour[0]);
			if (hour.length >= 2) {
				buffer.append(":");
				buffer.append(hour[1]);
			}
			if (hour.length >= 3) {
				buffer.append(":");
				buffer.append(hour[2]);
			}
			return buffer.toString();
		} else {
			return time;
		}
	}

	/**
	 * Chooses a display name: the local contact title when the phone lookup finds a contact,
	 * otherwise the first non-blank of m_firstName, m_userName and the phone. It also records on
	 * the user whether a contact was found.
	 */
	public static String getUserShownName(UserEntity user) {
		String phone = user.m_lastName;// 手机号
		String userName = user.m_userName;// 昵称
		String shownName = user.m_firstName;// 签名
		UIFServiceData data = ContactManager.getInstance()
				.getContactByPhone(phone);
		if (data != null) {
			ContactEntity entity = (ContactEntity) data.getData();
			user.m_inKaoke = true;
			shownName=entity.title;
		} else {
			user.m_inKaoke = false;
			if(shownName==null||shownName.trim().equals(""))
			{
				if(userName==null||userName.trim().equals(""))
				{
					shownName=phone;
				}
				else
				{
					shownName=userName;
				}
			}
		}
		return shownName;
	}

	/**
	 * Compares dot-separated numeric segments from the left and returns true only if newv is
	 * strictly higher. Missing old segments count as 0, so "1.2.1" vs "1.2" is true. Extra old
	 * segments are never read, so "1.2" vs "1.2.1" and equal versions are false. A non-numeric
	 * segment makes Integer.valueOf throw NumberFormatException.
	 */
	public static boolean isHigherVersion(String newv, String oldv) {
		String[] new_v = newv.split("\\.");
		String[] old_v = oldv.split("\\.");
		for (int i = 0; i < new_v.length; i++) {
			String old_p = i < old_v.length ? old_v[i] : "0";// 旧版本段数较少时按0比较
			if (Integer.valueOf(old_p) < Integer.valueOf(new_v[i])) {
				return true;
			} else if (Integer.valueOf(old_p).intValue() == Integer.valueOf(new_v[i]).intValue()) {
				continue;
			}
			return false;
		}
		return false;
	}
	

	/**
	 *检测是否有网络连接
	 * @param context
	 * @return
	 */
	public static boolean isConnected(Context context)
	{
		ConnectivityManager connectivity = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			
			NetworkInfo info = connectivity.getActiveNetworkInfo();

		// Requires both isConnected() and the CONNECTED state on the active network; a null active
		// network means offline.
		if (info != null&&info.isConnected()&&info.getState()==NetworkInfo.State.CONNECTED){
				ISOFFLINE=false;
				return true;
			}
		
		}
		// Reached when there is no connectivity service or no connected network, so the shared
		// flag is set to offline.
		ISOFFLINE=true;

		return false;
	}
	
	/**
	 * 根据号码规则确定是号码
	 * @param str
	 * @return
	 */
	public static boolean isPhoneNumber(String str)
	{
		// matches() requires the whole string to fit the pattern: exactly eleven digits with one
		// of the listed leading prefixes. Spaces, dashes or a country code make it false.
		Pattern pattern = Pattern.compile("((13[0-9]|15[0-3|5-9]|18[0|1|2|3|5-9])\\d{8})");

		Matcher matcher = pattern.matcher(str);
		return matcher.matches(); 
	}
	
	/**
	 * Multiplies by the screen density and adds 0.5 so the int cast rounds positive values to the
	 * nearest pixel, e.g. 11 dp at density 1.5 gives 16.5 + 0.5 = 17 px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
		}
}
