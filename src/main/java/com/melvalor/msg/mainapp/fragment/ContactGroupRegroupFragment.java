/*
 * Reuses the delete fragment's group loading and item display, but moves the ticked contacts to
 * another group instead of removing them. The possible targets are all groups from ContactManager,
 * and the current group is the default. After submitting, the previous command receives the chosen
 * target rather than the source group.
 */
package com.melvalor.msg.mainapp.fragment;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.manager.ContactManager;

import java.util.List;

/**
 * 移动联系人：勾选分组里的联系人，选择目标分组，逐个修改分组，返回时带回目标分组。
 */
public class ContactGroupRegroupFragment extends ContactGroupDeleteContactFragment {

	public ContactGroupRegroupFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected List getTargetGroups() {
		return (List) ContactManager.getInstance().getAllGroups().getData();
	}

	@Override
	protected Object getDefaultTarget() {
		return m_group;
	}

	@Override
	protected String getConfirmMessage() {
		// Replaces the inherited delete prompt with null.
		return null;
	}

	@Override
	protected UIFServiceData submitItem(Object item) {
		ContactEntity c = (ContactEntity) item;
		// Title and phone are passed back unchanged, so only the group changes. m_target is the
		// inherited field holding the selected target.
		return ContactManager.getInstance().updateContact(c, c.title, c.phone, (ContactGroupEntity) m_target);
	}

	@Override
	protected void onSubmitted() {
		getCommandTransferManager().previous(m_target);
	}

	@Override
	public String getSubmitTitle() {
		return getStringById(R.string.submit_move);
	}
}
