/*
 * Provides a form that edits one contact's name, phone and group and then saves them through
 * ContactManager. setData must be called with the ContactEntity before the view is built, so that
 * onActivityCreated can fill the fields and preselect the contact's group. The group button opens
 * a popup list of every group, which is loaded once in the constructor, and picking an entry
 * replaces the selected group. Submit rejects blank fields and queues task 1. doAsyncTask then
 * calls updateContact with the current field text, and on success doUpdateWindow returns to the
 * previous screen carrying the chosen group.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.ContactManager;

import java.util.List;

public class ContactContactEditFragment1 extends UIFBodyFragment implements
		UIFAsyncTaskAction {

	/**
	 * Contact under edit, set by setData. group starts as that contact's group, is replaced by a
	 * popup pick, and is passed both to updateContact and back to the previous screen.
	 */
	private ContactEntity contact = null;
	private List<ContactGroupEntity> groups = null;
	private ContactGroupEntity group = null;

	public ContactContactEditFragment1(UIFCommand command,
			UIFApplicationActivity activity) {
		super(command, activity);
		// Loaded once per fragment. The popup rows and the click handler both index this list by
		// position, so the two stay aligned.
		this.groups = (List<ContactGroupEntity>) ContactManager.getInstance()
				.getAllGroups().getData();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_contactcontactedit1;
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainActivity1 activity = (MainActivity1) this.getActivity();
		// Sliding is disabled while editing. The settings screen enables it again when its view is
		// built.
		activity.getSlidingMenu().setSlidingEnabled(false);
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.findViewById(R.id.editcontact_back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactContactEditFragment1.this.getCommandTransferManager().previous();
					}
				});

		this.findViewById(R.id.editcontact_groupname_select_btn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each tap either opens a freshly built popup or closes the one that is
						// showing.
						if (groupNamePop == null) {
							initGroupnamePop();
						} else {
							if (!groupNamePop.isShowing()) {
								initGroupnamePop();
							} else {
								groupNamePop.dismiss();
							}
						}

					}
				});

		// The fields are prefilled only when setData ran before this point.
		if (this.group != null) {
			TextView t = (TextView) findViewById(R.id.editcontact_groupname);
			t.setText(group.getTitle());
		}

		if (this.contact != null) {
			TextView t = (TextView) findViewById(R.id.editcontact_name);
			t.setText(contact.getTitle());
			TextView p = (TextView) findViewById(R.id.editcontact_phone);
			p.setText(contact.phone);
		}

		this.findViewById(R.id.editcontact_submit_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both are trimmed before the empty check, so a field made only of
						// spaces is refused.
						if (getName().trim().equals("")
								|| getPhone().trim().equals("")) {
							Toast.makeText(
									getActivity().getApplicationContext(),
									"联系人信息不能为空", Toast.LENGTH_SHORT).show();

							return;
						}
						// No data array is passed. doAsyncTask reads the fields itself when task 1
						// runs.
						ContactContactEditFragment1.this
								.getAsyncTaskManager().execute(1, "正在操作...",
										null, ContactContactEditFragment1.this);
					}
				});

	}

	@Override
	public void setData(String commandName, Object data) {
		super.setData(commandName, data);
		// data must be a non-null ContactEntity. A null throws NullPointerException when its group
		// is read, and another type throws ClassCastException.
		this.contact = (ContactEntity) data;
		this.group = this.contact.group;
	}

	/**
	 * Reads the field on each call, untrimmed. It is used by the blank check and again by
	 * doAsyncTask.
	 */
	private String getName() {
		EditText e = (EditText) findViewById(R.id.editcontact_name);
		return e.getText().toString();
	}

	private String getPhone() {
		EditText e = (EditText) findViewById(R.id.editcontact_phone);
		return e.getText().toString();
	}

	@Override
	public void cancelTask() {
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData data = null;
		switch (taskId) {
		case 1:
			// Passes the original entity together with the new untrimmed name and phone and the
			// currently selected group.
			data = ContactManager.getInstance().updateContact(this.contact,
					this.getName(), this.getPhone(), this.group);
			break;

		default:
			break;
		}

		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		switch (taskId) {
		case 1:
			if (UIFErrorManager.isSuccess(data)) {
				Toast.makeText(getActivity().getApplicationContext(), "操作成功",
						Toast.LENGTH_SHORT).show();
				// Success goes back with the chosen group. Failure stays on the form and shows the
				// service message.
				getCommandTransferManager().previous(this.group);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	private PopupWindow groupNamePop = null;

	private void initGroupnamePop() {
		final View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_usernamelist_pop, null);
		final ListView nameListview = (ListView) view
				.findViewById(R.id.usernamelist_list);
		nameListview.setAdapter(new MyGroupNameListAdapter());
		nameListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((TextView) findViewById(R.id.editcontact_groupname))
						.setText(groups.get(position).getTitle());
				group = groups.get(position);
				groupNamePop.dismiss();
			}
		});
		// Places the popup just below the group name field and makes it the same width. Example: a
		// field at screen y=300 with height 40 gives a popup top of 340.
		int location[] = new int[2];
		this.findViewById(R.id.editcontact_groupname).getLocationOnScreen(
				location);
		location[1] += this.findViewById(R.id.editcontact_groupname).getHeight();
		int width = this.findViewById(R.id.editcontact_groupname).getWidth();

		groupNamePop = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
		groupNamePop.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		// The popup is focusable, so it takes input while shown.
		groupNamePop.setOutsideTouchable(false);
		groupNamePop.setFocusable(true);
		groupNamePop.showAtLocation(
				this.findViewById(R.id.editcontact_groupname_select_btn),
				Gravity.NO_GRAVITY, location[0], location[1]);

	}

	/**
	 * getItem returns null, so the click handler reads groups by position instead. getView
	 * inflates a new row on every call and ignores convertView.
	 */
	private class MyGroupNameListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.row_login_user_sel1, null);
			TextView name = (TextView) view.findViewById(R.id.username);
			name.setText(groups.get(position).getTitle());
			return view;
		}

	}

}
