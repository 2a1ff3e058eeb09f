/*
 * Reuses the share rows of ShareShareBatchDeleteFragment but saves each checked share as a
 * collection entry instead of deleting it. getTargetGroups supplies the group choices and
 * getDefaultTarget the preselected one. The chosen group is in m_target by the time submitItem
 * runs. onSubmitted adds a success toast before the inherited handling.
 */
package com.melvalor.msg.mainapp.fragment;

import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.manager.MsgManager;

import java.util.List;

/**
 * 批量收藏：勾选收到的分享，选择分组，逐个以分享标题加入收藏。
 */
public class ShareShareBatchForwardFragment extends ShareShareBatchDeleteFragment {

	public ShareShareBatchForwardFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected List getTargetGroups() {
		return (List) MsgManager.getInstance().getAllGroups().getData();
	}

	@Override
	protected Object getDefaultTarget() {
		return MsgManager.getInstance().getDefaultGroup();
	}

	@Override
	protected String getConfirmMessage() {
		// No confirmation text is given, unlike the delete list this class extends.
		return null;
	}

	@Override
	protected UIFServiceData submitItem(Object item) {
		ShareEntity share = (ShareEntity) item;
		// Each share keeps its own title as the entry title; m_target is cast to MsgGroupEntity,
		// which matches the groups getTargetGroups offers.
		return MsgManager.getInstance().saveShareAsMsg(share, share.title, (MsgGroupEntity) m_target);
	}

	@Override
	protected void onSubmitted() {
		// The toast is shown before the inherited onSubmitted runs.
		Toast.makeText(getActivity(), "加入收藏成功", Toast.LENGTH_SHORT).show();
		super.onSubmitted();
	}

	@Override
	public String getSubmitTitle() {
		return getStringById(R.string.submit_save);
	}
}
