/*
 * Shows the contact groups as an expandable list with a pinned header and, behind a search bar, a
 * flat list of matching contacts. Both lists read shared state: contactGroupList, fetched once
 * from ContactManager in the constructor, and contactList, which starts as the manager's full
 * contact list and is replaced by a filtered list as the search text changes. Long presses open
 * small menu dialogs whose confirm buttons start asynchronous tasks by id. doAsyncTask runs the
 * matching ContactManager operation, and doUpdateWindow either refreshes both adapters or shows
 * the error message. Event listening for the sliding-menu badge lasts from start to stop, and a
 * group passed in through setData is expanded again on start.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.android.engine.util.UIFUtilManager;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.listadapter.MyBaseExpandableListAdapter;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.ContactManager;
import com.melvalor.msg.manager.EventListener;
import com.melvalor.msg.manager.EventManager;
import com.melvalor.msg.view.MyPinnedExpandableListView;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

public class KContactListFragment extends UIFBodyFragment implements UIFAsyncTaskAction,EventListener{
	private static final String TAG = "KContactListFragment";
	private MyPinnedExpandableListView expanListView = null;
	private ListView searchListView = null;
	/**
	 * Group list held from construction on; the expandable adapter, the pinned header and the
	 * long-press dialogs all index into it by group position.
	 */
	private List<ContactGroupEntity> contactGroupList = null;
	/**
	 * Backs the search list: the manager's full list at first, a new filtered ArrayList while the
	 * search text is non-empty, and the full list again once the text is empty.
	 */
	private List<ContactEntity> contactList = null;
	/**
	 * Group to expand again on the next start, set only by setData when the data passed is a
	 * ContactGroupEntity; while null, myOnStart leaves the expansion state alone.
	 */
	private ContactGroupEntity expanGroup = null;
	public KContactListFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
		// Both lists are fetched once here, before any view exists, so the adapters created in
		// onActivityCreated work on whatever the manager returns at this point.
		contactGroupList = (List<ContactGroupEntity>)ContactManager.getInstance().getAllGroups().getData();
		contactList = (List<ContactEntity>)ContactManager.getInstance().getAllContacts().getData();
		// Full command names are built against the current package; new_btn sends the add command,
		// and a child click sends the edit command with the tapped contact.
		mContactAddCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_CONTACT_GROUP_NEWCONTACT");
		mContactEditCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_CONTACT_EDIT");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_contactlist;
	}
	
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, " myOnCreateView");
		// The cast requires the host activity to be MainActivity1; any other host throws
		// ClassCastException here.
		MainActivity1 activity=(MainActivity1)getActivity();
		// Sliding is enabled on each view creation, and sliding_btn toggles the menu only while
		// sliding stays enabled.
		sm = activity.getSlidingMenu();
		sm.setSlidingEnabled(true);
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}
	
	private SlidingMenu sm = null;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, " onActivityCreated");
		
		
		
		findViewById(R.id.sliding_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(sm.isSlidingEnabled()){
					sm.toggle();
				}
			}});
		// Switches into search mode: the top bar slides out and the search bar slides in, the
		// expandable list is swapped for the search list, and the edit text gets focus before the
		// soft keyboard is requested, so typing goes straight into the filter.
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.top_bar).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left_setting));
				findViewById(R.id.search_bar).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right_setting));
				findViewById(R.id.top_bar).setVisibility(View.GONE);
				findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
				expanListView.setVisibility(View.GONE);
				searchListView.setVisibility(View.VISIBLE);
				findViewById(R.id.search_edittext).requestFocus();
				((InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
						InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		findViewById(R.id.new_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCommandTransferManager().command(mContactAddCommand);
			}
		});
		// Leaves search mode by reversing each visible step of search_btn.
		findViewById(R.id.cancel_search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.search_bar).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right_setting));
				findViewById(R.id.top_bar).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left_setting));
				findViewById(R.id.search_bar).setVisibility(View.GONE);
				findViewById(R.id.top_bar).setVisibility(View.VISIBLE);
				expanListView.setVisibility(View.VISIBLE);
				// After the lists are swapped back, the text is cleared; setText(null) fires
				// onTextChanged with empty text, which points contactList back at the full list,
				// so the next search starts unfiltered.
				searchListView.setVisibility(View.GONE);
				((EditText)findViewById(R.id.search_edittext)).setText(null);
				UIFUtilManager.hideSoftInput(getActivity());
			}
		});
		
		
		
		
		expanAdapter = new MyMsgPinnedExpandableListAdapter(getActivity());
		expanListView = (MyPinnedExpandableListView) findViewById(R.id.expanlist);
		expanListView.setAdapter(expanAdapter);
		// The pinned header is inflated with the list as its layout parent but left unattached
		// (false); configurePinnedHeader fills its title and count fields.
		ViewGroup headerView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.row_group_header, expanListView, false);
		expanListView.setPinnedHeaderView(headerView);
		// The header's tag is read as a group position, and tapping the header collapses that
		// group.
		expanListView.setOnPinnedHeaderClickLisenter(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				expanListView.collapseGroup(position);
			}
		});
		// Long-pressing the pinned header opens the group menu: add stays visible, while edit,
		// delete and their separator lines are hidden for default or system groups.
		expanListView.setOnPinnedHeaderLongClickLisenter(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int position = (Integer) v.getTag();
				final Dialog dialog = new Dialog(getActivity(),R.style.MsgDialog);
				// The group is taken by position when the menu opens, and the edit and delete
				// actions below act on this same object.
				final ContactGroupEntity group = contactGroupList.get(position);
				final ViewGroup vg = (ViewGroup) getInflater().inflate(R.layout.dialog_group_function, null);
				((TextView)vg.findViewById(R.id.name)).setText(group.getTitle());
				if(group.isDefault || group.isSystype){
					vg.findViewById(R.id.edit).setVisibility(View.GONE);
					vg.findViewById(R.id.delete).setVisibility(View.GONE);
					vg.findViewById(R.id.line1).setVisibility(View.GONE);
					vg.findViewById(R.id.line2).setVisibility(View.GONE);
				}
				vg.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The menu dialog is closed before the follow-up dialog opens, so only one
						// of them shows at a time.
						if(dialog.isShowing())
						{
							dialog.cancel();
							dialog.dismiss();
						}
						final Dialog d = new Dialog(getActivity(),R.style.MsgDialog);
						final ViewGroup vg = (ViewGroup) getInflater().inflate(R.layout.dialog_function_detail_edit, null);
						((TextView)vg.findViewById(R.id.name)).setText("新建分组");
						vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Trimming turns a name made only of spaces into an empty string,
								// which is rejected with a toast; the dialog then stays open for
								// another try.
								String groupName = ((EditText)vg.findViewById(R.id.content)).getText().toString().trim();
								if(!groupName.equals("") && groupName != null){
									// The argument array holds just the name, which doAsyncTask
									// reads back as datas[0].
									getAsyncTaskManager().execute(TASK_NEW_GROUP, "正在新建...", new Object[]{groupName}, KContactListFragment.this);
									d.dismiss();
								}else{
									ToastOnScreen("组名不能为空");
								}
							}
						});
						vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									d.dismiss();
							}
						});
						// Each follow-up dialog has its own inflated layout; Cancel, and OK with a
						// valid name, both dismiss it.
						d.setContentView(vg);
						d.show();
					}
				});
				vg.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(dialog.isShowing())
						{
							dialog.cancel();
							dialog.dismiss();
						}
						final Dialog d = new Dialog(getActivity(),R.style.MsgDialog);
						final ViewGroup vg = (ViewGroup) getInflater().inflate(R.layout.dialog_function_detail_edit, null);
						((TextView)vg.findViewById(R.id.name)).setText("修改分组");
						vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String groupName = ((EditText)vg.findViewById(R.id.content)).getText().toString().trim();
								if(!groupName.equals("") && groupName != null){
									// Rename passes the group first and the new name second, the
									// order in which doAsyncTask casts them.
									getAsyncTaskManager().execute(TASK_RENAME_GROUP, "正在修改...", new Object[]{group,groupName}, KContactListFragment.this);
									d.dismiss();
								}else{
									ToastOnScreen("组名不能为空");
								}
							}
						});
						vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									d.dismiss();
							}
						});
						d.setContentView(vg);
						d.show();
					}
				});
				vg.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(dialog.isShowing())
						{
							dialog.cancel();
							dialog.dismiss();
						}
						final Dialog d = new Dialog(getActivity(),R.style.MsgDialog);
						final ViewGroup vg = (ViewGroup) getInflater().inflate(R.layout.dialog_function_detail_message, null);
						((TextView)vg.findViewById(R.id.name)).setText("删除分组");
						((TextView)vg.findViewById(R.id.message)).setText("确定删除\""+group.getTitle()+"\"?");
						vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Delete needs no input, so OK always starts the task with the
								// group captured when the menu opened.
								getAsyncTaskManager().execute(TASK_DELETE_GROUP, "正在删除...", new Object[]{group}, KContactListFragment.this);
								d.dismiss();
							}
						});
						vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									d.dismiss();
							}
						});
						d.setContentView(vg);
						d.show();
					}
				});
				dialog.setContentView(vg);
				dialog.show();
				VibrateFeedBack();
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
		// Tapping a contact sends the edit command with the ContactEntity found at that group and
		// child position.
		expanListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				ContactEntity contact = contactGroupList.get(groupPosition).getAllContacts().get(childPosition);
				getCommandTransferManager().command(mContactEditCommand,contact);
				return false;
			}
		});
		// Handles long presses on group rows and contact rows alike: the tags written by
		// myGetGroupView and myGetChildView give the group position under arrow_down and the child
		// position under arrow_up, with -1 marking a group row.
		expanListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final int groupPosition = (Integer) view.getTag(R.id.arrow_down);
				final int childPosition = (Integer) view.getTag(R.id.arrow_up);
				// Example: a long press on the third group's row reads tags 2 and -1 and opens the
				// group menu for contactGroupList.get(2); on that group's first contact it reads 2
				// and 0 and opens the contact menu.
				if(childPosition == -1){
					final Dialog dialog = new Dialog(getActivity(),R.style.MsgDialog);
					// This branch repeats the pinned-header group menu, including the rule for
					// default and system groups.
					final ContactGroupEntity group = contactGroupList.get(groupPosition);
					final ViewGroup v = (ViewGroup) getInflater().inflate(R.layout.dialog_group_function, null);
					((TextView)v.findViewById(R.id.name)).setText(group.getTitle());
					if(group.isDefault || group.isSystype){
						v.findViewById(R.id.edit).setVisibility(View.GONE);
						v.findViewById(R.id.delete).setVisibility(View.GONE);
						v.findViewById(R.id.line1).setVisibility(View.GONE);
						v.findViewById(R.id.line2).setVisibility(View.GONE);
					}
					v.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(dialog.isShowing())
							{
								dialog.cancel();
								dialog.dismiss();
							}
							final Dialog d = new Dialog(getActivity(),R.style.MsgDialog);
							final ViewGroup vg = (ViewGroup) getInflater().inflate(R.layout.dialog_function_detail_edit, null);
							((TextView)vg.findViewById(R.id.name)).setText("新建分组");
							vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String groupName = ((EditText)vg.findViewById(R.id.content)).getText().toString().trim();
									if(!groupName.equals("") && groupName != null){
										getAsyncTaskManager().execute(TASK_NEW_GROUP, "正在新建...", new Object[]{groupName}, KContactListFragment.this);
										d.dismiss();
									}else{
										ToastOnScreen("组名不能为空");
									}
								}
							});
							vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
										d.dismiss();
								}
							});
							d.setContentView(vg);
							d.show();
						}
					});
					v.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(dialog.isShowing())
							{
								dialog.cancel();
								dialog.dismiss();
							}
							final Dialog d = new Dialog(getActivity(),R.style.MsgDialog);
							final ViewGroup vg = (ViewGroup) getInflater().inflate(R.layout.dialog_function_detail_edit, null);
							((TextView)vg.findViewById(R.id.name)).setText("修改分组");
							vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String groupName = ((EditText)vg.findViewById(R.id.content)).getText().toString().trim();
									if(!groupName.equals("") && groupName != null){
										getAsyncTaskManager().execute(TASK_RENAME_GROUP, "正在修改...", new Object[]{group,groupName}, KContactListFragment.this);
										d.dismiss();
									}else{
										ToastOnScreen("组名不能为空");
									}
								}
							});
							vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
										d.dismiss();
								}
							});
							d.setContentView(vg);
							d.show();
						}
					});
					v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(dialog.isShowing())
							{
								dialog.cancel();
								dialog.dismiss();
							}
							final Dialog d = new Dialog(getActivity(),R.style.MsgDialog);
							final ViewGroup vg = (ViewGroup) getInflater().inflate(R.layout.dialog_function_detail_message, null);
							((TextView)vg.findViewById(R.id.name)).setText("删除分组");
							((TextView)vg.findViewById(R.id.message)).setText("确定删除\""+group.getTitle()+"\"?");
							vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									getAsyncTaskManager().execute(TASK_DELETE_GROUP, "正在删除...", new Object[]{group}, KContactListFragment.this);
									d.dismiss();
								}
							});
							vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
										d.dismiss();
								}
							});
							d.setContentView(vg);
							d.show();
						}
					});
					dialog.setContentView(v);
					dialog.show();
					VibrateFeedBack();
				}else{
					final Dialog dialog = new Dialog(getActivity(),R.style.MsgDialog);
					final ViewGroup v = (ViewGroup) getInflater().inflate(R.layout.dialog_article_function, null);
					((TextView)v.findViewById(R.id.name)).setText(contactGroupList.get(groupPosition).getAllContacts().get(childPosition).title);
					v.findViewById(R.id.edit).setVisibility(View.GONE);
					v.findViewById(R.id.line1).setVisibility(View.GONE);
					((TextView)v.findViewById(R.id.delete)).setText("删除联系人");
					v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(dialog.isShowing())
							{
								dialog.cancel();
								dialog.dismiss();
							}
							final Dialog d = new Dialog(getActivity(),R.style.MsgDialog);
							final ViewGroup vg = (ViewGroup) getInflater().inflate(R.layout.dialog_function_detail_message, null);
							((TextView)vg.findViewById(R.id.name)).setText("删除联系人");
							((TextView)vg.findViewById(R.id.message)).setText("确定删除\""+contactGroupList.get(groupPosition).getAllContacts().get(childPosition).title+"\"?");
							vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The contact is looked up by position again when OK is
									// pressed, so the entity deleted is whichever one sits at
									// those positions at that moment.
									ContactEntity c = contactGroupList.get(groupPosition).getAllContacts().get(childPosition);
									getAsyncTaskManager().execute(TASK_DELETE_CONTACT, "正在删除...", new Object[]{c}, KContactListFragment.this);
									d.dismiss();
								}
							});
							vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
										d.dismiss();
								}
							});
							d.setContentView(vg);
							d.show();
						}
					});
					dialog.setContentView(v);
					dialog.show();
					VibrateFeedBack();
				}
				// Returning true consumes the long press, so the list view does no further
				// long-click handling for it.
				return true;
			}});
		searchAdapter = new SearchListAdapter();
		searchListView = (ListView) findViewById(R.id.searchlist);
		searchListView.setAdapter(searchAdapter);
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		searchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int pPosition, long id) {
				// pPosition indexes contactList, the same list SearchListAdapter draws, so the
				// menu names the contact shown on that row, filtered or not.
				final ContactEntity con = contactList.get(pPosition);
				final Dialog dialog = new Dialog(getActivity(),R.style.MsgDialog);
				final ViewGroup vg = (ViewGroup) getInflater().inflate(R.layout.dialog_article_function, null);
				((TextView)vg.findViewById(R.id.name)).setText(con.title);
				vg.findViewById(R.id.edit).setVisibility(View.GONE);
				vg.findViewById(R.id.line1).setVisibility(View.GONE);
				((TextView)vg.findViewById(R.id.delete)).setText("删除联系人");
				vg.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(dialog.isShowing())
						{
							dialog.cancel();
							dialog.dismiss();
						}
						final Dialog d = new Dialog(getActivity(),R.style.MsgDialog);
						final ViewGroup vg = (ViewGroup) getInflater().inflate(R.layout.dialog_function_detail_message, null);
						((TextView)vg.findViewById(R.id.name)).setText("删除联系人");
						((TextView)vg.findViewById(R.id.message)).setText("确定删除\""+con.title+"\"?");
						vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									// The captured entity is passed; on success doUpdateWindow
									// also removes it from contactList, so the row leaves the
									// search list.
									getAsyncTaskManager().execute(TASK_DELETE_CONTACT, "正在删除...", new Object[]{con}, KContactListFragment.this);
									d.dismiss();
							}
						});
						vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									d.dismiss();
							}
						});
						d.setContentView(vg);
						d.show();
					}
				});
				dialog.setContentView(vg);
				dialog.show();
				VibrateFeedBack();
				return false;
			}
		});
		
		((EditText)findViewById(R.id.search_edittext)).addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// when the user type something the filter be invoked
				if (s.length() != 0) {
					// Matching ignores case and looks for a substring of title and phone joined
					// with nothing between them: title "Ann" with phone "138" gives "ann138", so
					// the text "n1" matches across the join.
					String prefixString = s.toString().toLowerCase();
					// The size is read once before the loop, while each entry is fetched again by
					// index on every pass, so the manager's list must keep its size during the
					// scan.
					int contactCount = ((List<ContactEntity>)ContactManager.getInstance().getAllContacts().getData()).size();
					final List<ContactEntity> containsPrefix = new ArrayList<ContactEntity>();
					
					String value1, value2,valueText;
					for (int i = 0; i < contactCount; i++) {
						value1 = ((List<ContactEntity>)ContactManager.getInstance().getAllContacts().getData()).get(i).title;
						value2 = ((List<ContactEntity>)ContactManager.getInstance().getAllContacts().getData()).get(i).phone;
						valueText = (value1+value2).toLowerCase();
						if (valueText.contains(prefixString)){
							containsPrefix.add(((List<ContactEntity>)ContactManager.getInstance().getAllContacts().getData()).get(i));
						}
					}
						// A new list replaces contactList and the manager's list is left
						// unchanged, so clearing the search can fall back to the full list.
						contactList = containsPrefix; 
						searchAdapter.notifyDataSetChanged();
				}else{
					contactList = (List<ContactEntity>)ContactManager.getInstance().getAllContacts().getData(); 
					searchAdapter.notifyDataSetChanged();
				}
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
	}	
	

	@Override
	protected void myOnStart() {
		super.myOnStart();
		// Registration here pairs with removal in myOnStop, so handleEvent reaches this fragment
		// only between start and stop.
		EventManager.getInstance().addEventListener(this);
		// Sets the badge at start, as no event reaches a stopped screen. Later changes arrive
		// through handleEvent.
		if(EventManager.getInstance().getEventNumber() > 0){
			findViewById(R.id.sliding_btn_tip).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.sliding_btn_tip).setVisibility(View.GONE);
		}
		// Every group is collapsed first, so only the remembered group ends up open.
		if(expanGroup != null){
			for(int i = 0 ; i < contactGroupList.size();i++){
				expanListView.collapseGroup(i);
			}
			// indexOf relies on ContactGroupEntity equality against the entries of
			// contactGroupList.
			// A remembered group that is gone since is not expanded.
			int groupPosition = contactGroupList.indexOf(expanGroup);
			if(groupPosition != -1){
				expanListView.expandGroup(groupPosition);
			}
		}
	}
	
	
	@Override
	protected void myOnStop() {
		super.myOnStop();
		EventManager.getInstance().removeEventListener(this);
	}
	
	@Override
	public void setData(String commandName, Object data) {
		// Only a ContactGroupEntity is kept, and it takes effect on the next myOnStart, not at
		// once; expanGroup is never cleared, so each later start expands it again.
		super.setData(commandName, data);
		if(data instanceof ContactGroupEntity){
			expanGroup = (ContactGroupEntity) data;
		}
	}
	
	/**
	 * Short haptic pulse of 70 milliseconds, played after each long-press menu opens.
	 */
	private void VibrateFeedBack(){
		Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(70);
	}
	
	
	/**
	 * Task ids handed to execute and received back as taskId; each one selects a case in both
	 * doAsyncTask and doUpdateWindow.
	 */
	private static final int TASK_NEW_GROUP = 100;
	private static final int TASK_RENAME_GROUP = 200;
	private static final int TASK_DELETE_GROUP = 300;
	private static final int TASK_DELETE_CONTACT = 400;
	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData data = null;
		switch (taskId) {
		case TASK_NEW_GROUP:
			data = ContactManager.getInstance().newGroup((String)datas[0]);
			break;
		case TASK_RENAME_GROUP:
			data = ContactManager.getInstance().updateGroupName((ContactGroupEntity)datas[0],(String)datas[1]);
			break;
		case TASK_DELETE_GROUP:
			data = ContactManager.getInstance().removeGroup((ContactGroupEntity)datas[0]);
			break;
		case TASK_DELETE_CONTACT:
			data = ContactManager.getInstance().removeContact((ContactEntity)datas[0]);
			break;
		}
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		switch (taskId) {
		case TASK_NEW_GROUP:
			if(UIFErrorManager.isSuccess(data))
			{
				expanAdapter.notifyDataSetChanged();
				searchAdapter.notifyDataSetChanged();
			}else{
				Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_RENAME_GROUP:
			if(UIFErrorManager.isSuccess(data))
			{
				expanAdapter.notifyDataSetChanged();
				searchAdapter.notifyDataSetChanged();
			}else{
				Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_DELETE_GROUP:
			if(UIFErrorManager.isSuccess(data))
			{
				expanAdapter.notifyDataSetChanged();
				searchAdapter.notifyDataSetChanged();
			}else{
				Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_DELETE_CONTACT:
			if(UIFErrorManager.isSuccess(data))
			{
				// A search result list is a copy, and loses the contact here too.
				contactList.remove(data.getData());
				expanAdapter.notifyDataSetChanged();
				searchAdapter.notifyDataSetChanged();
			}else{
				Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void cancelTask() {
		
	}
	
	/**
	 * Short toast on the application context, used for the empty group name message.
	 */
	private void ToastOnScreen(String message){
		Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	
	
	
	
	
	
	/**
	 * Flat adapter over contactList; it reads the field on every call, so reassigning contactList
	 * and then calling notifyDataSetChanged is enough to show new results.
	 */
	private class SearchListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return contactList.size();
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
			
			final ContactEntity con = contactList.get(position);
			// convertView is not used; each call inflates a new row.
			View view = getInflater().inflate(R.layout.row_contact_item, null);
			((TextView)view.findViewById(R.id.row_name)).setText(con.title);
			((TextView)view.findViewById(R.id.row_number)).setText(con.phone);
			return view;
		}
	}
	
	
	private MyMsgPinnedExpandableListAdapter expanAdapter = null;
	private SearchListAdapter searchAdapter = null;
	/**
	 * Expandable adapter over contactGroupList that also supplies the pinned header's state and
	 * contents to MyPinnedExpandableListView.
	 */
	private class MyMsgPinnedExpandableListAdapter extends MyBaseExpandableListAdapter implements MyPinnedExpandableListView.PinnedExpandableListViewAdapter {

		public MyMsgPinnedExpandableListAdapter(Context context) {
			super(context);
		}

		@Override
		public int getGroupCount() {
			return contactGroupList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return contactGroupList.get(groupPosition).getAllContacts().size();
		}
		
		/**
		 * Returns 2 for a group's last child, 0 for the row of a collapsed group and 1 otherwise,
		 * codes that MyPinnedExpandableListView reads; in a group of three contacts childPosition
		 * 2 gives 2, and an empty group's own row (childPosition -1, count 0) also meets the first
		 * test and gives 2.
		 */
		@Override
		public int getPinnedHeaderState(int groupPosition, int childPosition) {
			int childCount = getChildrenCount(groupPosition);
			if (childPosition == childCount - 1) {
				return 2;
			} else if (childPosition == -1 && !expanListView.isGroupExpanded(groupPosition)) {
				return 0;
			} else {
				return 1;
			}
		}

		/**
		 * Fills the header with the group's title and contact count; childPosition and alpha are
		 * not used.
		 */
		@Override
		public void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha) {
			((TextView)header.findViewById(R.id.group_name_text)).setText(contactGroupList.get(groupPosition).getTitle());
			((TextView)header.findViewById(R.id.group_right_text)).setText(contactGroupList.get(groupPosition).getAllContacts().size()+"");
		}

		/**
		 * Tags each contact row with its group and child positions, so the long-press listener can
		 * tell which contact was pressed.
		 */
		@Override
		public View myGetChildView(int groupPosition, int childPosition, View childView) {
			final ContactEntity con = contactGroupList.get(groupPosition).getAllContacts().get(childPosition);
			View view = getInflater().inflate(R.layout.row_contact_item, null);
			
			((TextView)view.findViewById(R.id.row_name)).setText(con.title);
			((TextView)view.findViewById(R.id.row_number)).setText(con.phone);
			
			view.setTag(R.id.arrow_down, groupPosition);
			view.setTag(R.id.arrow_up, childPosition);
			return view;
		}
		
		/**
		 * Fills the group view it is given instead of inflating one, chooses the open or closed
		 * icon from the list's current expansion state, and tags the row with child position -1 to
		 * mark it as a group.
		 */
		@Override
		public View myGetGroupView(int groupPosition, View groupView) {
			
			TextView tvName = (TextView) groupView.findViewById(R.id.group_name_text);
			tvName.setText(contactGroupList.get(groupPosition).getTitle());
			
			TextView tvItemCount = (TextView) groupView.findViewById(R.id.group_right_text);
			tvItemCount.setText(contactGroupList.get(groupPosition).getAllContacts().size()+"");
			
			ImageView img = (ImageView)groupView.findViewById(R.id.group_indicater_img);
			if(expanListView.isGroupExpanded(groupPosition)){
				img.setImageResource(R.drawable.ic_msggroup_open);
			}else{
				img.setImageResource(R.drawable.ic_msggroup_close);
			}
			
			groupView.setTag(R.id.arrow_down, groupPosition);
			groupView.setTag(R.id.arrow_up, -1);
			
			return groupView;
		}

		@Override
		public void newGroup(String groupName) {
			
		}

		@Override
		public void renameGroup(String groupName, int position) {
			
		}

		@Override
		public void deleteGroup(int position) {
			
		}
		
	}

	/**
	 * Listener callback registered in myOnStart; it repeats the badge rule used there, showing the
	 * tip when the event count is above zero and hiding it at zero.
	 */
	@Override
	public void handleEvent() {
		if(EventManager.getInstance().getEventNumber() > 0){
			findViewById(R.id.sliding_btn_tip).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.sliding_btn_tip).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Field initializers run right after super() and before the rest of the constructor, so the
	 * command names set in the constructor are not reset to null.
	 */
	private String mContactAddCommand = null;
	private String mContactEditCommand = null;
}
