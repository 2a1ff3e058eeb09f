/*
 * Lets the user tick contacts from the device's local contact list and upload them into one
 * contact group. The constructor loads the local contacts once, setData supplies the target group,
 * and onActivityCreated wires the back and OK buttons, a full list, a search-result list and a
 * search box. Both list adapters read and write the same contactsSelected list, so a tick made in
 * search results still shows in the full list. The OK button starts TASK_UPLOAD_CONTACT through
 * the async task manager: doAsyncTask sends the selection to ContactManager, and doUpdateWindow
 * reports the result and, on success, opens the group's contact list.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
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
import com.melvalor.msg.manager.LocalContactManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactUploadLocalFragment1 extends UIFBodyFragment implements UIFAsyncTaskAction
{
	/**
	 * Task id that links the execute call, doAsyncTask and doUpdateWindow; any other id falls to
	 * the default branches, so doAsyncTask returns null for it.
	 */
	private static final int TASK_UPLOAD_CONTACT = 100;
	private ContactGroupEntity group = null;
	private ListView contactsListView = null;
	private ListView searchListView = null;
	/**
	 * Replaced in the constructor by an Arrays.asList view, which has a fixed size, so adding to
	 * or removing from it would throw UnsupportedOperationException.
	 */
	private List<ContactEntity> contactsLocal = new ArrayList<ContactEntity>();
	/**
	 * Replaced with a new list on every non-empty search text, never cleared in place.
	 */
	private List<ContactEntity> contactsSearch = new ArrayList<ContactEntity>();
	/**
	 * Shared by both adapters; contains and remove rely on ContactEntity equality to match the
	 * same contact across the two lists.
	 */
	private List<ContactEntity> contactsSelected = new ArrayList<ContactEntity>();

	private SearchAdapter searchAdapter = new SearchAdapter();
	private MyLocalListAdapter listAdapter = new MyLocalListAdapter();

	public ContactUploadLocalFragment1(UIFCommand command, UIFApplicationActivity context)
	{
		super(command, context);
		// Read only here, so contacts added to the device after the fragment is built do not
		// appear.
		contactsLocal = Arrays
				.asList(LocalContactManager.getInstance().getContacts(context));
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.myOnCreateView(inflater, container, savedInstanceState);
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		//返回
		findViewById(R.id.uploadlocal_back_btn).setOnClickListener(
				new OnClickListener()
				{
					public void onClick(View v)
					{
						getCommandTransferManager().previous();
					}
				});
		//确定
		findViewById(R.id.uploadlocal_ok_btn).setOnClickListener(
				new OnClickListener()
				{
					public void onClick(View v)
					{
						// With nothing ticked the tap does nothing and shows no message.
						if (!contactsSelected.isEmpty())
						{
							getAsyncTaskManager().execute(
									TASK_UPLOAD_CONTACT, "正在上传...", null,
									ContactUploadLocalFragment1.this);
						}
					}
				});

		//搜索
		searchListView = (ListView) findViewById(R.id.uploadlocal_contact_lsit_search);
		searchListView.setAdapter(searchAdapter);
		searchListView.setOnItemClickListener(new OnItemClickListener()
		{

			// Toggling the row's checkbox fires its OnCheckedChangeListener, which updates
			// contactsSelected.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				((CheckBox) view.findViewById(R.id.row_msgshare_contact_check)).toggle();
			}
		});
		//列表
		contactsListView = (ListView) findViewById(R.id.uploadlocal_contact_lsit);
		contactsListView.setAdapter(listAdapter);
		contactsListView.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				((CheckBox) view.findViewById(R.id.row_msgshare_contact_check)).toggle();
			}
		});

		//搜索框
		final EditText search = (EditText) findViewById(R.id.uploadlocal_contact_people);
		search.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Empty text brings back the full list and refreshes it, so ticks made while
				// searching show up there.
				if (s.length() == 0)
				{
					searchListView.setVisibility(View.GONE);
					contactsListView.setVisibility(View.VISIBLE);
					listAdapter.notifyDataSetChanged();
				} else
				{
					contactsListView.setVisibility(View.GONE);
					searchListView.setVisibility(View.VISIBLE);

					// Matches the text anywhere in the contact's toString, not only at its start;
					// both texts are lowercased.
					String prefix = s.toString().toLowerCase();
					// Linear scan over all local contacts. For example, typing "AN" becomes "an"
					// and keeps each contact whose lowercased toString contains "an" anywhere.
					int length = contactsLocal.size();
					List<ContactEntity> searched = new ArrayList<ContactEntity>();
					for (int i = 0; i < length; i++)
					{
						String contactText = contactsLocal.get(i).toString().toLowerCase();
						if (contactText.contains(prefix))
						{
							searched.add(contactsLocal.get(i));
						}
					}// 最终的搜索结果
					// The adapter's getCount reads this field, so assigning it before
					// notifyDataSetChanged is what makes the new results appear.
					contactsSearch = searched;
					searchAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		//清空输入
		findViewById(R.id.uploadlocal_contact_people_reset).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Clearing the text calls onTextChanged with length 0, which switches back to the
				// full list.
				search.setText(null);
			}
		});

	}

	@Override
	public void setData(String commandName, Object data)
	{
		super.setData(commandName, data);
		// Stays null if setData is never called; the group is used both for the upload and as the
		// data for the command issued after success.
		group = ContactGroupEntity.toContactGroupEntity(data);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_main_contactuploadlocal1;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskid)
	{
		UIFServiceData serviceData = null;
		switch (taskid)
		{
		case TASK_UPLOAD_CONTACT:
			// Sends the whole current selection together with the group from setData.
			serviceData = ContactManager.getInstance().newContacts(contactsSelected, group);
			break;
		default:
			break;
		}
		return serviceData;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskid)
	{
		switch (taskid)
		{
		case TASK_UPLOAD_CONTACT:
			// On success, move to the contact list of the same group; on failure, show the
			// returned message and stay here. KContactListFragment casts MainActivity1, so other
			// hosts show the group's own list.
			if (UIFErrorManager.isSuccess(data))
			{
				Toast.makeText(getActivity().getApplicationContext(), "操作成功", Toast.LENGTH_SHORT)
						.show();
				//显示联系人列表
				getCommandTransferManager().command(UIFCommand.getFullCommandName("main", getActivity() instanceof MainActivity1
						? "COMMAND_CONTACT_LIST" : "COMMAND_CONTACT_GROUP_LISTCONTACT"), group);
			} else
			{
				// On failure the fragment stays open and the selection is kept, so the user can
				// tap OK again.
				Toast.makeText(getActivity().getApplicationContext(), data.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void cancelTask()
	{
	}

	private class MyLocalListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// The full list always shows every local contact; getItem returns null because the
			// click handlers work from the row's own checkbox instead.
			return contactsLocal.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call and convertView is ignored, so each row gets a
			// fresh checkbox and listener and never keeps one from another position.
			View rowView = LayoutInflater.from(getActivity()).inflate(
					R.layout.row_msgshare_contact_show1, null);
			((TextView) rowView.findViewById(R.id.row_msgshare_contact_name)).setText(contactsLocal
					.get(position).getTitle());
			((TextView) rowView.findViewById(R.id.row_msgshare_contact_number))
					.setText(contactsLocal.get(position).phone);
			CheckBox check = ((CheckBox) rowView.findViewById(R.id.row_msgshare_contact_check));
			final ContactEntity contact = contactsLocal.get(position);
			// The checked state is restored before the listener is attached, so rebinding a row
			// does not add the contact to contactsSelected a second time.
			if (contactsSelected.contains(contact))
			{
				check.setChecked(true);
			}
			check.setVisibility(View.VISIBLE);
			// Each listener captures its own row's contact, so ticking adds it and unticking
			// removes it from the shared selection.
			check.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						contactsSelected.add(contact);
					} else
					{
						contactsSelected.remove(contact);
					}
				}
			});

			return rowView;
		}
	}

	private class SearchAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Counts only the results of the latest search.
			return contactsSearch.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Same row layout and same rebinding as the full list, but indexed into
			// contactsSearch.
			View rowView = LayoutInflater.from(getActivity()).inflate(
					R.layout.row_msgshare_contact_show1, null);
			((TextView) rowView.findViewById(R.id.row_msgshare_contact_name))
					.setText(contactsSearch.get(position).getTitle());
			((TextView) rowView.findViewById(R.id.row_msgshare_contact_number))
					.setText(contactsSearch.get(position).phone);
			CheckBox check = ((CheckBox) rowView.findViewById(R.id.row_msgshare_contact_check));
			final ContactEntity contact = contactsSearch.get(position);
			// Shows ticks made earlier in either list, because selection is held by contact rather
			// than by position.
			if (contactsSelected.contains(contact))
			{
				check.setChecked(true);
			}
			check.setVisibility(View.VISIBLE);
			// Writes to the same contactsSelected list as the full-list adapter.
			check.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						contactsSelected.add(contact);
					} else
					{
						contactsSelected.remove(contact);
					}
				}
			});

			return rowView;
		}

	}

}
