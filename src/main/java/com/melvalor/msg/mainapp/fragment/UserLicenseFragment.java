/*
 * Shows the user license. onActivityCreated wires the back button and starts task 3, which
 * downloads the license HTML from ServerService.URL_USER_LICENSE in the background. doUpdateWindow
 * loads that HTML into the WebView or shows the error as a toast. Nothing is kept between calls,
 * so each creation fetches the license again.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.service.ServerService;

/**
 * 用户使用协议：从服务器取协议页面并显示，返回键回到上一页面。
 */
public class UserLicenseFragment extends UIFBodyFragment implements UIFAsyncTaskAction {

	public UserLicenseFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done in onActivityCreated, when the layout already exists, so findViewById can find the
		// back button.
		findViewById(R.id.license_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCommandTransferManager().previous();
			}
		});
		getAsyncTaskManager().execute(3, "正在加载...", null, this);
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		String html = ServerService.getInstance().getHtml(ServerService.URL_USER_LICENSE);
		// A null download becomes a failure result with a fixed message; otherwise the HTML
		// travels as the success data.
		return html == null ? new UIFServiceData(UIFErrorManager.CODE_FAILURE, "获取用户使用协议失败", null)
				: UIFErrorManager.createSuccessServiceData(html);
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if (UIFErrorManager.isSuccess(data)) {
			// Skipped when the view is gone. Using the license URL as base URL makes relative
			// links in the page resolve against the server page.
			if (getView() != null) {
				((WebView) findViewById(R.id.license_content)).loadDataWithBaseURL(ServerService.URL_USER_LICENSE,
						(String) data.getData(), "text/html", "utf-8", null);
			}
		} else {
			// A failure only shows a toast; the page stays open and the back button still works.
			Toast.makeText(getActivityObj().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void cancelTask() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_userlicense;
	}
}
