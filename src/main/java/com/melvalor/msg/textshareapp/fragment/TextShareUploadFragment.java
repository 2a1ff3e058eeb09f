/*
 * New-favourite page prefilled from the host's shared data. A TextShareEntity fills the title and
 * content, and any other non-null object goes to the parent as attachment data. The constructor
 * decides whether there is anything to save. View creation then either redirects to the prompt
 * command or shows the prefilled fields, and a successful save moves on to the preview command
 * with the saved result.
 */
package com.melvalor.msg.textshareapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.R;
import com.melvalor.msg.mainapp.fragment.MsgNewMsgFragment;
import com.melvalor.msg.textshareapp.app.TextShareEntity;

/**
 * 分享程序的新建收藏（文本分享、图片分享共用）。
 * 宿主的分享数据：TextShareEntity填入标题和内容，File作为附件；保存（上传附件）成功后
 * 转到COMMAND_MSGSHARE_PREVIEW。没有可收藏的内容时转到COMMAND_TEXTSHARE_PROMPT。
 */
public class TextShareUploadFragment extends MsgNewMsgFragment {

	private Object mShared = null;
	/**
	 * True when a TextShareEntity's text is null or blank, or when the host has no shared data at
	 * all.
	 */
	private boolean mNothing = false;
	private String mPreviewCommand = null;
	private String mPromptCommand = null;

	public TextShareUploadFragment(UIFCommand cmd, UIFApplicationActivity act) {
		super(cmd, act);
		// Both full names are built once, with the current package, in the form
		// pack--COMMAND_NAME.
		mPreviewCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MSGSHARE_PREVIEW");
		mPromptCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_TEXTSHARE_PROMPT");
		// 分享数据取自宿主，登录途中是否传递都不影响
		mShared = act.getFirstFragmentData();
		if (mShared instanceof TextShareEntity) {
			m_title = ((TextShareEntity) mShared).title;
			m_content = ((TextShareEntity) mShared).text;
			// Blank text counts as nothing to save even when a title is set; for example, text
			// made only of spaces trims to empty.
			mNothing = m_content == null || m_content.trim().length() == 0;
		} else {
			mNothing = mShared == null;
			// The command argument is null because this data comes from the host, not from a
			// transfer.
			super.setData(null, mShared);
		}
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View body = super.myOnCreateView(inflater, container, savedInstanceState);
		if (mNothing) {
			// The parent view is still created and returned; the prompt command then takes over
			// from this page.
			getCommandTransferManager().command(mPromptCommand);
		} else {
			// 视图重建时恢复myOnStop保存的标题和内容
			((TextView) findViewById(R.id.view_body_title)).setText(m_title);
			((TextView) findViewById(R.id.view_body_content)).setText(m_content);
		}
		return body;
	}

	@Override
	public void setData(String command, Object data) {
		// 分享数据已在构造时加入，不重复
		if (data != mShared) {
			super.setData(command, data);
		}
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if (UIFErrorManager.isSuccess(data)) {
			// The save's result data becomes the data of the preview page.
			getCommandTransferManager().command(mPreviewCommand, 0, data.getData());
		} else {
			super.doUpdateWindow(data, taskId);
		}
	}
}
