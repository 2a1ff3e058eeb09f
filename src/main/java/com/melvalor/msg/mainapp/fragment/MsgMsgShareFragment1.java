/*
 * Lets the user pick contacts to share a message with, and lists the people it has already been
 * shared with. The constructor loads all contacts and contact groups from ContactManager. The host
 * then hands in the message through setData, and onActivityCreated wires the back button, the
 * search box and the group toggle before starting async task 3. doAsyncTask fetches that message's
 * share history, and doUpdateWindow either fills the history list and count or shows the error in
 * a toast. The search and group adapters read and write the same contactSelected list, so a box
 * checked in either view changes one shared selection.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.android.engine.view.list.UIFListView;
import com.melvalor.android.engine.view.list.UIFListViewAdapter;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.BusinessEntity;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.manager.ContactManager;
import com.melvalor.msg.manager.LocalContactManager;
import com.melvalor.msg.manager.ShareManager;
import com.melvalor.msg.util.Utility;
import com.melvalor.msg.view.MyListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements UIFAsyncTaskAction so it can be passed as the callback to
 * getAsyncTaskManager().execute. Task id 3 is the only id that doAsyncTask and doUpdateWindow act
 * on.
 */
public class MsgMsgShareFragment1 extends UIFBodyFragment implements UIFAsyncTaskAction {

	/**
	 * Set in setData and read by doAsyncTask through msg.id, so it must be non-null before task 3
	 * runs.
	 */
	private        MsgEntity msg                                  = null;
	private        ListView  contactSearchList                    = null;
	private        ListView  contactSelectedList                  = null;
	private        ExpandableListView contactGroupList            = null;
	private        UIFListView sharedList                         = null;
	private List<ContactEntity>        contacts                   = null;
	/**
	 * Replaced with a new list on every non-empty keystroke. It starts empty, so
	 * SearchAdapter.getCount returns 0 before any text is typed.
	 */
	private List<ContactEntity>        contactSearchResult        = null;
	/**
	 * The shared selection. Checkbox listeners in SearchAdapter and GroupContactAdapter add to it
	 * and remove from it, and GroupContactAdapter counts it per group.
	 */
	private List<ContactEntity>        contactSelected            = null;
	private List<ContactGroupEntity>   contactGroup               = null;
	/**
	 * Stays null until task 3 succeeds in doUpdateWindow.
	 */
	private List<ShareEntity>          shareHistory               = null;
	/**
	 * The adapters are created at field initialisation so they already exist when
	 * onActivityCreated attaches them. They read the outer fields live on every call.
	 */
	private        SearchAdapter       searchAdapter              = new SearchAdapter();
	private        SelectedAdapter     selectedAdapter            = new SelectedAdapter();
	private GroupContactAdapter groupContactAdapter = new GroupContactAdapter();

	public MsgMsgShareFragment1(UIFCommand command, UIFApplicationActivity parentActivity){
        super(command, parentActivity);
        // Both getData results are cast straight to typed lists, so the managers must return those
        // list types here.
        this.contacts           = (List<ContactEntity>) ContactManager.getInstance().getAllContacts().getData();
        this.contactGroup       = (List<ContactGroupEntity>) ContactManager.getInstance().getAllGroups().getData();
        // Both lists start empty rather than null because the adapters call size() on them.
        this.contactSearchResult= new ArrayList<ContactEntity>();
        this.contactSelected    = new ArrayList<ContactEntity>();
	}
	/**
	 * 返回本Fragment的布局文件
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_msgshare1;
	}
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The back button returns to the previous command through the command transfer manager.
		findViewById(R.id.newmsg_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getCommandTransferManager().previous();
            }
        });
		this.contactGroupList = (ExpandableListView) this.findViewById(R.id.msgshare_contact_group_list);
		this.contactGroupList.setAdapter(this.groupContactAdapter);
        this.contactSearchList = (ListView) this.findViewById(R.id.msgshare_contact_lsit_search);
        this.contactSearchList.setAdapter(this.searchAdapter);
        // Declared final so the add button's listener below can clear it.
        final EditText contact = (EditText) this.findViewById(R.id.msgshare_contact_people);
		contact.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty text swaps the group list out for the search result list.
				if (s.length() != 0) {
					MsgMsgShareFragment1.this.contactGroupList.setVisibility(View.GONE);
					MsgMsgShareFragment1.this.contactSearchList.setVisibility(View.VISIBLE);
                    // Only the query is lowercased, and contactText is used exactly as toString
                    // returns it. For example, typing "Li" searches for "li".
                    String prefixString = s.toString().toLowerCase();

                    // The contact list is fetched again from ContactManager on every keystroke,
                    // and its size is read once before the loop.
                    int contactCount = ((List<ContactEntity>) ContactManager.getInstance().getAllContacts().getData()).size();
                    List<ContactEntity> containsPrefix  = new ArrayList<ContactEntity>();
                    for (int i = 0; i < contactCount; i++) {
                        String contactText;
                        contactText = ((List<ContactEntity>) ContactManager.getInstance().getAllContacts().getData()).get(i).toString();
                        // contains matches anywhere in the text, so "li" matches a contact whose
                        // text is "ali" as well as one starting with "li".
                        if (contactText.contains(prefixString)) {
                            containsPrefix.add(((List<ContactEntity>) ContactManager.getInstance().getAllContacts().getData()).get(i));
                        }
                    }
                    // local contacts are searched separately, their count differs from the server list
                    ContactEntity[] localContacts = LocalContactManager.getInstance().getContacts(getActivity());
                    for (int i = 0; i < localContacts.length; i++) {
                        String contactText;
                        contactText = localContacts[i].toString();
                        if (contactText.contains(prefixString)) {
                            containsPrefix.add(localContacts[i]);
                        }
                    }
                    // The whole list reference is swapped before notifying, so SearchAdapter
                    // re-reads the new results on its next getCount and getView.
                    MsgMsgShareFragment1.this.contactSearchResult = containsPrefix;
                    MsgMsgShareFragment1.this.searchAdapter.notifyDataSetChanged();
				} else {
					// Empty text hides both the search list and the group list.
					MsgMsgShareFragment1.this.contactSearchList.setVisibility(View.GONE);
                    MsgMsgShareFragment1.this.contactGroupList.setVisibility(View.GONE);
					MsgMsgShareFragment1.this.selectedAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The contacts button shows the grouped list and hides the search list.
		// contactSelectedList is null-checked because the field starts null.
		this.findViewById(R.id.msgshare_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MsgMsgShareFragment1.this.contactSelectedList != null) {
					MsgMsgShareFragment1.this.contactSelectedList.setVisibility(View.GONE);
				}
                MsgMsgShareFragment1.this.contactSearchList.setVisibility(View.GONE);
                MsgMsgShareFragment1.this.contactGroupList.setVisibility(View.VISIBLE);

			}
		});
        this.findViewById(R.id.msgshare_contact_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with empty text, which hides the search
                // and group lists.
                contact.setText(null);
            }
        });
		// The task id 3 must match the case labels in doAsyncTask and doUpdateWindow, or nothing
		// is fetched or shown.
		getAsyncTaskManager().execute(3,"正在加载数据...",null, this);
	}
	
	@Override
	public void setData(String commandName, Object data) {
		super.setData(commandName, data);
		// The data passed in must be a MsgEntity, or the cast throws.
		this.msg = (MsgEntity) data;
	}
	@Override
	public UIFServiceData doAsyncTask(Object[] objects, int taskId) {
		// Any task id other than 3 returns null.
		UIFServiceData ret = null;
		switch (taskId) {
		case 3:
			ret = ShareManager.getInstance().getShareHistory(this.msg.id);
			break;
		}
		return ret;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		switch (taskId) {
		case 3:{
			// On success the history list replaces shareHistory and is rendered. On failure
			// shareHistory keeps its previous value.
			if(UIFErrorManager.isSuccess(data)){
				this.shareHistory             = (List<ShareEntity>)data.getData();
				ViewGroup viewGroup           = (ViewGroup) findViewById(R.id.msgshare_contact_history_list);
				ScrollView scrollView         = (ScrollView)findViewById(R.id.msgshare_contact_history_scroll);
				// A new MyListView is built over the history scroll view and container each time
				// the task completes, using a SharedListAdapter for the rows.
				this.sharedList               = new MyListView(scrollView, viewGroup,new SharedListAdapter(this.getInflater()), this.getInflater());
				this.sharedList.setDatas(this.shareHistory);
				TextView shareCount = (TextView) findViewById(R.id.msgshare_contact_history_count);
				// The count shown is the number of share records returned. For example, three
				// records put 3 in the label.
				shareCount.setText("已分享联系人(" + this.shareHistory.size() + ")人");
			}else{
                // The service message from the failed result is shown as a short toast.
                Toast.makeText(getActivity().getApplicationContext(),data.getMessage(),Toast.LENGTH_SHORT).show();
			}

			break;
		}
		}
	}
	
	@Override
	public void cancelTask() {

	}
	/**
	 * Rows for contactSearchResult, each with a checkbox tied to contactSelected.
	 */
	private class SearchAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return MsgMsgShareFragment1.this.contactSearchResult.size();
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
			// A new row is inflated on every call and convertView is ignored, so each checkbox is
			// fresh and starts without a listener.
			View row = LayoutInflater.from(getActivity()).inflate(R.layout.row_msgshare_contact_show1, null);
			((TextView)row.findViewById(R.id.row_msgshare_contact_name)).setText(MsgMsgShareFragment1.this.contactSearchResult.get(position).getTitle());
			((TextView)row.findViewById(R.id.row_msgshare_contact_number)).setText(MsgMsgShareFragment1.this.contactSearchResult.get(position).	phone);
			final CheckBox check = ((CheckBox)row.findViewById(R.id.row_msgshare_contact_check));
			final ContactEntity contact = MsgMsgShareFragment1.this.contactSearchResult.get(position);
			// setChecked runs before the listener is attached, so marking an already selected
			// contact does not add it to contactSelected a second time.
			if (MsgMsgShareFragment1.this.contactSelected.contains(contact)) {
				check.setChecked(true);
			}
			check.setVisibility(View.VISIBLE);
			// Checking adds the row's contact to the shared selection and unchecking removes it.
			// The effect is visible in GroupContactAdapter's per-group counts.
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        MsgMsgShareFragment1.this.contactSelected.add(contact);
                    } else {
                        MsgMsgShareFragment1.this.contactSelected.remove(contact);
                    }
                }
            });
			return row;
		}

	}
	/**
	 * Rows for the currently selected contacts, each with a visible delete button.
	 */
	private class SelectedAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return MsgMsgShareFragment1.this.contactSelected.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = LayoutInflater.from(getActivity()).inflate(R.layout.row_msgshare_contact_show1, null);
			((TextView)row.findViewById(R.id.row_msgshare_contact_name)).setText(MsgMsgShareFragment1.this.contactSelected.get(position).getTitle());
			((TextView)row.findViewById(R.id.row_msgshare_contact_number)).setText(MsgMsgShareFragment1.this.contactSelected.get(position).phone);
			ImageButton imgBtn = ((ImageButton)row.findViewById(R.id.row_msgshare_contact_delete_btn));
			imgBtn.setVisibility(View.VISIBLE);
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // The delete button only shows the contact's title in a toast; contactSelected
                    // is left unchanged.
                    Toast.makeText(getActivity().getApplicationContext(), MsgMsgShareFragment1.this.contactSelected.get(position).getTitle(), Toast.LENGTH_SHORT).show();
				}
			});
			return row;
		}
	}
    /**
     * Groups come from contactGroup, and each group's children come from its getAllContacts list.
     */
    private class GroupContactAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return MsgMsgShareFragment1.this.contactGroup.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return MsgMsgShareFragment1.this.contactGroup.get(groupPosition).getAllContacts().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Counts the selected contacts that belong to this group, to show next to the group's
            // contact number. For example, 2 selected out of a group reporting 5 shows "2/5".
            int count = 0;
            for (int i = 0; i < MsgMsgShareFragment1.this.contactSelected.size(); i++) {
                // Each selected contact's group field is compared with this group's entity using
                // equals.
                if (MsgMsgShareFragment1.this.contactSelected.get(i).group.equals(MsgMsgShareFragment1.this.contactGroup.get(groupPosition))) {
                    count++;
                }
            }
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.row_msgshare_contact_group_show1, null);
            ((TextView) row.findViewById(R.id.row_msgshare_group_name)).setText(MsgMsgShareFragment1.this.contactGroup.get(groupPosition).getTitle());
            ((TextView) row.findViewById(R.id.row_msgshare_group_item_count)).setText(count + "/" + MsgMsgShareFragment1.this.contactGroup.get(groupPosition).getContactNum());
            return row;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // As in SearchAdapter, a fresh row is inflated per call, so the checkbox starts
            // without a listener.
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.row_msgshare_contact_show1, null);
            ((TextView) row.findViewById(R.id.row_msgshare_contact_name)).setText(MsgMsgShareFragment1.this.contactGroup.get(groupPosition).getAllContacts().get(childPosition).getTitle());
            ((TextView) row.findViewById(R.id.row_msgshare_contact_number)).setText(MsgMsgShareFragment1.this.contactGroup.get(groupPosition).getAllContacts().get(childPosition).phone);
            final CheckBox check = ((CheckBox)row.findViewById(R.id.row_msgshare_contact_check));
            // The same contact object is used both for the contains check and inside the listener,
            // so add and remove act on that exact entry.
            final ContactEntity contact = MsgMsgShareFragment1.this.contactGroup.get(groupPosition).getAllContacts().get(childPosition);
            if (MsgMsgShareFragment1.this.contactSelected.contains(contact)) {
                check.setChecked(true);
            }
            check.setVisibility(View.VISIBLE);
            // Same selection rule as SearchAdapter: check adds, uncheck removes, and the listener
            // is attached only after the initial setChecked.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        MsgMsgShareFragment1.this.contactSelected.add(contact);
                    } else {
                        MsgMsgShareFragment1.this.contactSelected.remove(contact);
                    }
                }
            });
            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets child rows receive clicks and selection.
            return true;
        }
    }
	/**
	 * Builds one history row for each ShareEntity that MyListView receives through setDatas, using
	 * seperator_row_msg1 between rows.
	 */
	private class SharedListAdapter extends UIFListViewAdapter{
		public SharedListAdapter(LayoutInflater inf) {
			super(inf);
		}
		@Override
		public int getSeperatorLayout(){
			return R.layout.seperator_row_msg1;
		}
		@Override
		public ViewGroup inflate(Object data) {
			// Each data item must be a ShareEntity; shareMaster is dereferenced for the name and
			// the second text field.
			ShareEntity share     = (ShareEntity) data;
			ViewGroup   ret       = (ViewGroup) inflater.inflate(R.layout.row_msgshare_shared_show1,null);
			((TextView)ret.findViewById(R.id.row_msgshare_shared_name)).setText(Utility.getUserShownName(share.shareMaster));
			((TextView)ret.findViewById(R.id.row_msgshare_shared_phone)).setText(share.shareMaster.m_lastName);
			((TextView)ret.findViewById(R.id.row_msgshare_shared_share_time)).setText("分享： "+share.getCtimeShow());
			// A read time that BusinessEntity.isNull treats as null shows the unread label, and
			// any other value shows the formatted read time.
			if(BusinessEntity.isNull(share.getReadTimeValue())){
				((TextView)ret.findViewById(R.id.row_msgshare_shared_read_time)).setText("阅读： 未阅读");
			}else{
				((TextView)ret.findViewById(R.id.row_msgshare_shared_read_time)).setText("阅读： "+share.getReadTimeShow());
			}
			return ret;
		}
	}
}
