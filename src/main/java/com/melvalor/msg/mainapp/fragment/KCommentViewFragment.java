/*
 * Shows one comment's content in a WebView. setData stores the comment, onActivityCreated renders
 * its content through Utility.showWebContent and wires the back button to the previous command,
 * and the async hooks do nothing.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.util.Utility;

/**评论详情
 */
public class KCommentViewFragment extends UIFBodyFragment implements
		UIFAsyncTaskAction {

	private MsgCommentEntity comment = null;

	public KCommentViewFragment(UIFCommand command,
			UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getCommandTransferManager().previous();
			}
		});

		WebView webView = (WebView) findViewById(R.id.content);
		// Reads comment.content directly, so setData must have been called with a comment before
		// this runs.
		Utility.showWebContent(webView, comment.content,
				getCommandTransferManager());
	}

	@Override
	public void setData(String commandName, Object data) {
		super.setData(commandName, data);
		// data is cast to MsgCommentEntity, so any other type fails here.
		this.comment = (MsgCommentEntity) data;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		// No tasks are started by this fragment, so there is no result to return.
		return null;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
	}

	@Override
	public void cancelTask() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_commentdetail;
	}

}
