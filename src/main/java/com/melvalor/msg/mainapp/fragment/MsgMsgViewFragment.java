/*
 * Shows one MsgEntity's body full screen in a WebView. setData, or restoreData after recreation,
 * fixes m_msg. myOnCreateView then starts async task 2, whose doAsyncTask fetches the content in
 * the background through getLazyContent. doUpdateWindow either writes the returned HTML string
 * into the web view or shows the error message. m_msg is the only state and has to be set before
 * the view is created, because the task reads it; the bottom bar stays hidden and the page offers
 * no context commands.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.system.MsgBodyWithTopBottomFragment;
import com.melvalor.msg.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 全屏浏览收藏：数据为MsgEntity，后台加载内容（getLazyContent）后在WebView中显示，没有底栏。
 */
public class MsgMsgViewFragment extends MsgBodyWithTopBottomFragment implements UIFAsyncTaskAction {
	/**
	 * Package-visible so that subclasses can store their own entity here; ShareShareViewFragment
	 * puts a ShareEntity in it.
	 */
	MsgEntity m_msg = null;

	public MsgMsgViewFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_webview;
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		// doAsyncTask never checks the task id, so id 2 simply means "load the content". Every
		// newly created view starts a fresh load.
		getAsyncTaskManager().execute(2, getStringById(R.string.message_operation_load), null, this);
		return view;
	}

	@Override
	public void setData(String command, Object data) {
		super.setData(command, data);
		// Data that toMsgEntity cannot turn into an entity leaves the current m_msg untouched.
		MsgEntity msg = MsgEntity.toMsgEntity(data);
		if (msg != null) {
			m_msg = msg;
		}
	}

	@Override
	public Object getData(String command) {
		return m_msg;
	}

	@Override
	public List saveData() {
		List out = new ArrayList();
		// The message is saved as the only element; restoreData reads index 0 back, and a null or
		// empty list keeps the current value.
		out.add(m_msg);
		return out;
	}

	@Override
	public void restoreData(List storage) {
		if (storage != null && storage.size() > 0) {
			m_msg = (MsgEntity) storage.get(0);
		}
	}

	@Override
	public UIFCommand[] getPageContext() {
		return new UIFCommand[0];
	}

	@Override
	public void onContextMenuTaskCommand(String command, Object data) {
	}

	public boolean isBottomVisible() {
		return false;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		// 分享的getLazyContent按分享id加载，同时标记为已读
		return m_msg.getLazyContent();
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if (!UIFErrorManager.isSuccess(data)) {
			getMessageManager().showMessage(data.getMessage());
		} else if (getView() != null) {
			WebView webView = (WebView) getView().findViewById(R.id.view_body_webview);
			// The success data is cast to String, so getLazyContent has to deliver the HTML text
			// as its data.
			Utility.showWebContent(webView, (String) data.getData(), getCommandTransferManager());
		}
	}

	@Override
	public void cancelTask() {
	}
}
