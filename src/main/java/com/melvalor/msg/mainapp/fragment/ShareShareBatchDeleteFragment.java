/*
 * Lists all received shares in a check list. Each row shows the share title, plus the sender's
 * shown name and creation time as its info. getConfirmMessage supplies the confirmation text.
 * submitItem deletes one share through ShareManager and is the per-item action the check list
 * uses. ShareShareBatchForwardFragment reuses this listing and replaces the action.
 */
package com.melvalor.msg.mainapp.fragment;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.manager.ShareManager;
import com.melvalor.msg.util.Utility;

import java.util.List;

/**
 * 批量删除收到的分享：勾选分享，确认后逐个删除，然后返回分享列表。
 */
public class ShareShareBatchDeleteFragment extends MsgCheckListFragment {

	public ShareShareBatchDeleteFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected List getItems() {
		// The rows are the data list returned by ShareManager.getAllShares, used directly.
		return (List) ShareManager.getInstance().getAllShares().getData();
	}

	@Override
	protected String getItemTitle(Object item) {
		return ((ShareEntity) item).title;
	}

	@Override
	protected String getItemInfo(Object item) {
		ShareEntity share = (ShareEntity) item;
		// Two spaces separate the sender name from the creation time.
		return Utility.getUserShownName(share.opMaster) + "  " + share.getCtimeShow();
	}

	@Override
	protected String getCheckLabel() {
		return "分享";
	}

	@Override
	protected String getConfirmMessage() {
		return getStringById(R.string.confirm_delete_shares);
	}

	@Override
	protected UIFServiceData submitItem(Object item) {
		// Each removal's result goes back to the caller unchanged.
		return ShareManager.getInstance().removeShare((ShareEntity) item);
	}

	@Override
	public String getSubmitTitle() {
		return getStringById(R.string.submit_delete);
	}
}
