/*
 * Lists every contact from ContactManager as a checkable item titled by name, with the phone, and
 * the group title when there is one, as extra info. Submitting returns the checked items to the
 * previous page.
 */
package com.melvalor.msg.mainapp.fragment;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.manager.ContactManager;

import java.util.List;

/**
 * 通讯录选择：勾选联系人，确定后以previous(List&lt;ContactEntity&gt;)交给分享页面。
 */
public class ContactContactSelFragment extends MsgCheckListFragment {

	public ContactContactSelFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected List getItems() {
		// The service data is cast to a raw List. Its items must be ContactEntity, because
		// getItemTitle and getItemInfo cast each item.
		return (List) ContactManager.getInstance().getAllContacts().getData();
	}

	@Override
	protected String getItemTitle(Object item) {
		return ((ContactEntity) item).title;
	}

	@Override
	protected String getItemInfo(Object item) {
		ContactEntity c = (ContactEntity) item;
		// 本地联系人没有分组
		return c.group == null ? c.phone : c.phone + "  " + c.group.getTitle();
	}

	@Override
	protected String getCheckLabel() {
		return "联系人";
	}

	@Override
	public void doSubmit() {
		// Resets the input-changed state before previous() leaves the page with the checked
		// contacts.
		clearInputChanged();
		getCommandTransferManager().previous(m_listView.getCheckedData());
	}

	@Override
	public String getSubmitTitle() {
		return getStringById(R.string.submit_ok);
	}
}
