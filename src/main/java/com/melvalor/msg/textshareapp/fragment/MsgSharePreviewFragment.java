/*
 * Gives the share program's preview command a fragment class of its own while keeping every
 * behaviour of MsgMsgPreviewFragment; the constructor only forwards the command and activity.
 */
package com.melvalor.msg.textshareapp.fragment;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.msg.mainapp.fragment.MsgMsgPreviewFragment;

/**
 * 分享程序的收藏浏览（COMMAND_MSGSHARE_PREVIEW），新收藏保存后作为根页面显示。
 * 页面菜单由MsgMsgPreviewFragment.getPageContext按分享程序给出：全屏浏览、分享、评论（不可删除）。
 */
public class MsgSharePreviewFragment extends MsgMsgPreviewFragment {

	public MsgSharePreviewFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}
}
