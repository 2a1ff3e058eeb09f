/*
 * Reads a received share full screen, using MsgMsgViewFragment's loading and WebView display
 * unchanged. Only setData differs: it stores a ShareEntity in m_msg, which is allowed because
 * ShareEntity is assignable to MsgEntity.
 */
package com.melvalor.msg.mainapp.fragment;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.msg.entity.ShareEntity;

/**
 * 全屏阅读收到的分享：与全屏浏览收藏相同，数据为ShareEntity或分享id。
 */
public class ShareShareViewFragment extends MsgMsgViewFragment {

	public ShareShareViewFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	public void setData(String command, Object data) {
		// Data that is not a share leaves m_msg as it was.
		ShareEntity share = ShareEntity.toShareEntity(data);
		if (share != null) {
			m_msg = share;
		}
	}
}
