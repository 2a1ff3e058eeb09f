/*
 * The same selection page fed from LocalContactManager's array of phone contacts, wrapped by
 * Arrays.asList into a fixed-size list.
 */
package com.melvalor.msg.mainapp.fragment;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.msg.manager.LocalContactManager;

import java.util.Arrays;
import java.util.List;

/**
 * 本地通讯录选择：与通讯录选择相同，列出手机里的联系人。
 */
public class ContactContactSelLocalFragment extends ContactContactSelFragment {

	public ContactContactSelLocalFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected List getItems() {
		return Arrays.asList(LocalContactManager.getInstance().getContacts(getActivityObj()));
	}
}
