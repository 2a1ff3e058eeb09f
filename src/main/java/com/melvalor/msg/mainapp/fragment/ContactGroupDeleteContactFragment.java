/*
 * Lets the user tick contacts in one group and delete them, using the hooks of the check-list base
 * class. setData keeps the group, and getItems supplies that group's contacts. submitItem removes
 * one ticked contact per call through ContactManager. onSubmitted then returns to the previous
 * command and passes back the same group.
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
 * 删除分组里的联系人：数据为ContactGroupEntity，勾选联系人，确认后逐个删除，返回时带回该分组。
 */
public class ContactGroupDeleteContactFragment extends MsgCheckListFragment {
	/**
	 * Set only by setData. getItems reads it, so setData must have supplied a group before the
	 * list is built.
	 */
	ContactGroupEntity m_group = null;

	public ContactGroupDeleteContactFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	public void setData(String command, Object data) {
		super.setData(command, data);
		// If the conversion gives null, the group from an earlier call is kept, not cleared.
		ContactGroupEntity group = ContactGroupEntity.toContactGroupEntity(data);
		if (group != null) {
			m_group = group;
		}
	}

	@Override
	protected List getItems() {
		return m_group.getAllContacts();
	}

	@Override
	protected String getItemTitle(Object item) {
		return ((ContactEntity) item).title;
	}

	@Override
	protected String getItemInfo(Object item) {
		return ((ContactEntity) item).phone;
	}

	@Override
	protected String getCheckLabel() {
		return "联系人";
	}

	@Override
	protected String getConfirmMessage() {
		return getStringById(R.string.confirm_delete_contacts);
	}

	@Override
	protected UIFServiceData submitItem(Object item) {
		// Called once for each ticked item, and the result of each removal goes back to the base
		// class.
		return ContactManager.getInstance().removeContact((ContactEntity) item);
	}

	@Override
	protected void onSubmitted() {
		getCommandTransferManager().previous(m_group);
	}

	@Override
	public String getSubmitTitle() {
		return getStringById(R.string.submit_delete);
	}
}
