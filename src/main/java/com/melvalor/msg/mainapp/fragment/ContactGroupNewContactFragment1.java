/*
 * Screen for adding one contact with a name, a phone and a group. The group list is loaded once in
 * the constructor, and the default group is set when the activity is created. A popup under the
 * group field lets the user pick another group. Submit passes name, phone and group to the async
 * task manager under id 100; doAsyncTask calls ContactManager.newContact, and doUpdateWindow shows
 * the result. On success the screen returns to the previous one, carrying the chosen group. The
 * local-contact button instead sends an upload command carrying the current group.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.ContactManager;

import java.util.List;

public class ContactGroupNewContactFragment1 extends UIFBodyFragment implements
		UIFAsyncTaskAction {

	/**
	 * Task id matched in both doAsyncTask and doUpdateWindow; any other id makes doAsyncTask
	 * return null and doUpdateWindow do nothing.
	 */
	private static final int TASK_ADD_CONTACT = 100;
	/**
	 * A new popup is built each time it opens; the field is kept so the select button can dismiss
	 * the one that is showing.
	 */
	private PopupWindow groupNamePop = null;
	/**
	 * Popup rows and click positions index straight into this list, so its order must stay fixed
	 * while the popup is open.
	 */
	private List<ContactGroupEntity> groups = null;
	/**
	 * Null until onActivityCreated sets the default group; after that, only a popup pick replaces
	 * it.
	 */
	private ContactGroupEntity group = null;
	private String mUploadLocalContact = null;
	
	public ContactGroupNewContactFragment1(UIFCommand command,
			UIFApplicationActivity activity) {
		super(command, activity);
		groups = (List<ContactGroupEntity>) ContactManager.getInstance()
				.getAllGroups().getData();
		// Full command name built from the current package, sent by the add-from-local button.
		mUploadLocalContact = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_CONTACT_UPLOADLOCAL");
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// In the MainActivity1 host, the sliding menu is turned off while this screen is shown.
		if (getActivity() instanceof MainActivity1)
			((MainActivity1) getActivity()).getSlidingMenu().setSlidingEnabled(false);
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The default is set here, so a submit without any popup pick still sends a group, though
		// the group label is not changed here.
		group = ContactManager.getInstance().getDefaultGroup();

		findViewById(R.id.newcontact_back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getCommandTransferManager().previous();
					}
				});

		findViewById(R.id.newcontact_submit_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The name and the phone must both be non-blank after trimming.
						if (getName().trim().equals("")
								|| getPhone().trim().equals("")) {
							Toast.makeText(
									getActivity().getApplicationContext(),
									"联系人信息不能为空", Toast.LENGTH_SHORT).show();
						} else {
							// Array order is name, phone, group; doAsyncTask reads it back by
							// index 0, 1 and 2, so both sides must change together.
							getAsyncTaskManager().execute(
									TASK_ADD_CONTACT,
									"正在操作...",
									new Object[] { getName(), getPhone(),
											getGroup() },
									ContactGroupNewContactFragment1.this);
						}
					}
				});

		findViewById(R.id.newcontact_groupname_select_btn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggle: with no popup, or a hidden one, a fresh popup is built and
						// shown; a showing popup is dismissed.
						if (groupNamePop == null)
							initGroupnamePop();
						else if (!groupNamePop.isShowing())
							initGroupnamePop();
						else
							groupNamePop.dismiss();
					}
				});
		findViewById(R.id.newcontact_add_from_local).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Sends the group currently selected, or the default if none was picked.
						getCommandTransferManager().command(mUploadLocalContact, getGroup());
					}
				});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_contactgroupnewcontact1;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData data = null;
		switch (taskId) {
		case TASK_ADD_CONTACT:
			data = ContactManager.getInstance().newContact((String) datas[0],
					(String) datas[1], (ContactGroupEntity) datas[2]);
			break;
		default:
			break;
		}
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		switch (taskId) {
		case TASK_ADD_CONTACT:
			// Success goes back and passes the selected group to the previous screen; failure
			// shows the message from the returned data.
			if (UIFErrorManager.isSuccess(data)) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						"操作成功", Toast.LENGTH_SHORT).show();
				getCommandTransferManager().previous(group);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void cancelTask() {
	}

	private String getName() {
		EditText e = (EditText) (findViewById(R.id.newcontact_name));
		return e.getText().toString();
	}

	private String getPhone() {
		EditText e = (EditText) findViewById(R.id.newcontact_phone);
		return e.getText().toString();
	}

	private ContactGroupEntity getGroup() {
		return group;
	}

	/**
	 * Builds the list, its adapter and click handling fresh on each call, then shows it just below
	 * the group label.
	 */
	private void initGroupnamePop() {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_usernamelist_pop, null);
		ListView nameListview = (ListView) view
				.findViewById(R.id.usernamelist_list);
		nameListview.setAdapter(new MyGroupNameListAdapter());
		nameListview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((TextView) findViewById(R.id.newcontact_groupname))
						.setText(groups.get(position).getTitle());
				// Position maps one-to-one onto groups because the adapter lists them in the same
				// order.
				ContactGroupNewContactFragment1.this.group = groups
						.get(position);
				groupNamePop.dismiss();
			}
		});
		// E.g. a label at screen (40, 300), 48 high and 600 wide, gives a popup 600 wide placed at
		// (40, 348), flush under the label's left edge.
		int[] location = new int[2];
		findViewById(R.id.newcontact_groupname).getLocationOnScreen(location);
		location[1] += findViewById(R.id.newcontact_groupname).getHeight();
		int width = findViewById(R.id.newcontact_groupname).getWidth();
		groupNamePop = new PopupWindow(view, width, LayoutParams.WRAP_CONTENT);
		groupNamePop.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		groupNamePop.setOutsideTouchable(false);
		groupNamePop.setFocusable(true);
		// With NO_GRAVITY the x and y are taken from the screen's top-left; the select button only
		// supplies the window to attach to.
		groupNamePop.showAtLocation(
				findViewById(R.id.newcontact_groupname_select_btn),
				Gravity.NO_GRAVITY, location[0], location[1]);
	}

	private class MyGroupNameListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null, so row data comes from groups by position, not from getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Row id is simply the position in groups.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each row shows one group's title, inflated anew on every call.
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.row_login_user_sel1, null);
			TextView name = (TextView) view.findViewById(R.id.username);
			name.setText(groups.get(position).getTitle());

			return view;
		}
	}
}
