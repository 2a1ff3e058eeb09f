/*
 * Shows the contact groups as an expandable list where at most one group is open, and swaps in a
 * flat search list while the search box holds text. Group and contact data are read from
 * ContactManager, groups once in the constructor and contacts again on every keystroke of a
 * search. Three int fields (expandedGroup, markedGroup, operationAreaState) are written by the
 * click and collapse listeners and read by getGroupView to choose how each group row is drawn.
 * Group actions from the row's operation area call getAsyncTaskManager().execute with a task id;
 * doAsyncTask maps that id to a ContactManager call, and doUpdateWindow maps the same id to a list
 * refresh or an error toast.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ImageButton;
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
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: 通讯录列表类</p>
 *
 */
public class ContactListFragment1 extends UIFBodyFragment implements UIFAsyncTaskAction{
	/**
	 * Task ids passed to execute and matched again in both doAsyncTask and doUpdateWindow; each
	 * value must stay distinct or one action's result would take another's branch.
	 */
	private static final int TASK_NEW_GROUP = 100;
	private static final int TASK_RENAME_GROUP = 200;
	private static final int TASK_DELETE_GROUP = 300;
	private static final int TASK_DELETE_CONTACT = 400;

	private ExpandableListView listViewMain = null;

	private ListView listViewSearchResult = null;

	/**
	 * Set in myOnCreateView and used by the click listeners added in onActivityCreated, so the
	 * view must be created before those buttons can be pressed.
	 */
	private SlidingMenu sm = null;

	/**
	 * 联系人分组
	 */
	private List<ContactGroupEntity> contactGroupEntities = null;

	/**
	 * 搜索结果
	 */
	private List<ContactEntity> searchResult = null;

	/**
	 * Both adapters read the fragment's list fields on every call, so swapping or changing those
	 * fields and then calling notifyDataSetChanged is how the lists pick up new data.
	 */
	private ExPanListAdapter adapterMainList = new ExPanListAdapter();

	private SearchListAdapter adapterSearchResult = new SearchListAdapter();

	/**
	 * Built once here; the add-contact button sends this name to the command transfer manager.
	 */
	private String mContactAddCommand = null;

	/**
	 * 用于指明分组视图的状态：凸起/不凸起
	 */
	private int markedGroup = -1;
	/**
	 * 用于标识是否整行显示
	 */
	private int operationAreaState = -1;
	/**
	 * 当前展开的分组位置，-1表示没有展开的分组
	 */
	private int expandedGroup = -1;



	/**
	 * The group list and all contacts are loaded once here; searchResult starts as every contact
	 * so the search adapter has a list before the first search runs.
	 */
	public ContactListFragment1(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
		contactGroupEntities = (List<ContactGroupEntity>) ContactManager.getInstance().getAllGroups().getData();
		searchResult = (List<ContactEntity>) ContactManager.getInstance().getAllContacts().getData();
		//新建联系人命令
		mContactAddCommand = UIFCommand.getFullCommandName(getCurrentPackage(),
				"COMMAND_CONTACT_GROUP_NEWCONTACT");
	}

	/**
	 * 重写了该方法：首先获得了SlidingMenu对象，然后允许滑动菜单的滑动功能
	 */
	@Override
	protected View myOnCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// The cast ties this fragment to MainActivity1; any other host activity throws
		// ClassCastException here.
		MainActivity1 activity1 = (MainActivity1) getActivity();
		sm = activity1.getSlidingMenu();//获得SlidingMenu类的实例
		sm.setSlidingEnabled(true);//开启SlidingMenu的滑动功能
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ImageButton slidingBtn=(ImageButton) findViewById(R.id.contactlist_sliding_btn);
		slidingBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sm.toggle();//打开/关闭SlidingMenu
			}
		});
		
		//添加联系人按钮
		View addContactBtn = findViewById(R.id.contactlist_add_btn);
		addContactBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getCommandTransferManager().command(mContactAddCommand);
			}
		});

		// The group list, adapter and listeners are set here rather than in the constructor
		// because findViewById needs the created view.
		listViewMain = (ExpandableListView) findViewById(R.id.contactlist_list);
		//设置联系人分组列表的数据
		listViewMain.setAdapter(adapterMainList);

		// Any collapse, by click or by code, hides the operation area and clears the marked group;
		// expandedGroup is left alone.
		listViewMain.setOnGroupCollapseListener(new OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				//重置markedGroup和operationAreaState的值
				operationAreaState = markedGroup = -1;
			}
		});
		
		
		// Group clicks are handled by hand so at most one group is open at a time. expandedGroup holds the
		// open group, or -1 when none is open, and markedGroup follows it so getGroupView knows which row
		// gets the operation button.
		listViewMain.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
				//当标识位为-1时(没有展开的组)
				if(expandedGroup==-1){
					// Trace: nothing open, tap group 2, so expandedGroup and markedGroup become 2.
					// Tap 2 again, the second branch collapses it and sets expandedGroup to -1.
					// Tap 4 while 2 is open, the third branch closes 2 and opens 4.
					parent.expandGroup(groupPosition);//展开组
					expandedGroup=groupPosition;//标识位置组位置
					markedGroup = expandedGroup;
					// The redraw makes getGroupView put the operation button on the newly marked
					// row.
					adapterMainList.notifyDataSetChanged();
					parent.setSelectedGroup(groupPosition);//把点击的组置为选择组
				}else if(expandedGroup == groupPosition){
					//标识位不为-1且标识位置和当前选中组位置相同
					parent.collapseGroup(expandedGroup);//折叠该组
					// markedGroup is not cleared here; the collapse listener does that when
					// collapseGroup runs.
					expandedGroup=-1;//将标识位置-1
				}else{
					// collapseGroup fires onGroupCollapse, which resets markedGroup to -1, so markedGroup must
					// be set again after this call, never before it.
					parent.collapseGroup(expandedGroup);//折叠上一次点击的组
					parent.expandGroup(groupPosition);//展开当前点击的组
					expandedGroup=groupPosition;//改变标识位置
					markedGroup = expandedGroup;
					adapterMainList.notifyDataSetChanged();
					parent.setSelectedGroup(groupPosition);
				}
				Log.i("getSelectedPosition", parent.getSelectedPosition()+"");
				sm.setSlidingEnabled(true);
				// Returning true marks the click as handled, so the list does not also toggle the
				// group itself and undo the expand or collapse done above.
				return true;
			}
		});

		//设置搜索结果列表
		listViewSearchResult = (ListView) findViewById(R.id.contactlist_search_result_list);
		//设置搜索结果列表数据
		listViewSearchResult.setAdapter(adapterSearchResult);

		//搜索联系人
		EditText editTextSearch = (EditText) findViewById(R.id.contactlist_searchbar_content);//获得搜索编辑框
		editTextSearch.addTextChangedListener(new TextWatcher(){//监听字符的变化

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//s对应通讯录搜索编辑框的内容
				//如果搜索编辑框中的内容长度不为零(有内容)
				if(s.length() != 0){
					// Any non-empty text hides the group list and shows the search list; the two
					// lists are never shown together by this listener.
					ContactListFragment1.this.listViewMain.setVisibility(View.GONE);//联系人分组列表不可见
					ContactListFragment1.this.listViewSearchResult.setVisibility(View.VISIBLE);//搜索结果列表可见
					// Matching is a case-insensitive substring test on title and phone joined with
					// no separator. Example: title "Li" and phone "138" give "li138"; the query
					// "I1" becomes "i1" and matches across the join.
					String prefixString = s.toString().toLowerCase();//将s字符串转化成小写字母
					// The count is taken once, but the contact list is fetched again from
					// ContactManager for each access in the loop below.
					int size = ((List<ContactEntity>)ContactManager.getInstance().getAllContacts().getData()).size();
					List<ContactEntity> containsPrefix = new ArrayList<ContactEntity>();//搜索到的联系人集合
					for(int i = 0; i < size; i++){
						String title = ((List<ContactEntity>)ContactManager.getInstance().getAllContacts().getData()).get(i).title;//获得该联系人姓名
						String phone=((List<ContactEntity>)ContactManager.getInstance().getAllContacts().getData()).get(i).phone;
						// A null title or phone becomes the text "null" in this concatenation and
						// is then searched like any other text.
						String valueText = (title+phone).toLowerCase();
						if(valueText.contains(prefixString)){//添加搜索到的联系人
							containsPrefix.add(((List<ContactEntity>)ContactManager.getInstance().getAllContacts().getData()).get(i));
						}
					}
					// The field is replaced with a new list rather than edited, and the adapter
					// reads the field, so the notify below shows the new matches.
					searchResult = containsPrefix;//搜索结果即为匹配到的联系人集合
					adapterSearchResult.notifyDataSetChanged();//通知搜索结果显示
				}
				//当内容长度为0
				else{
					// Clearing the box restores the group list; searchResult keeps the last
					// matches until the next search.
					ContactListFragment1.this.listViewMain.setVisibility(View.VISIBLE);
					ContactListFragment1.this.listViewSearchResult.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}


	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_contactlist1;
	}
	
	

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData returnData = null;
		switch (taskId) {
		case TASK_NEW_GROUP:
			// The cast of the array to String[] works only because the new-group dialog passes a
			// real String[]; the other tasks pass Object[] and index it directly.
			returnData = ContactManager.getInstance().newGroup(((String[])datas)[0]);
			break;
		case TASK_RENAME_GROUP:
			returnData = ContactManager.getInstance().updateGroupName((ContactGroupEntity)datas[0], (String)datas[1]);
			break;
		case TASK_DELETE_GROUP:
			returnData = ContactManager.getInstance().removeGroup((ContactGroupEntity)datas[0]);
			break;
		case TASK_DELETE_CONTACT:
			returnData = ContactManager.getInstance().removeContact((ContactEntity)datas[0]);
			break;
		default:
			break;

		}
		// An id not listed above returns null, and doUpdateWindow ignores it through its default
		// case.
		return returnData;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		// Each case refreshes the group list on success, or shows the message carried by the
		// returned data as a short toast on failure.
		switch (taskId) {
		case TASK_NEW_GROUP://新建分组
			// A new or removed group can shift group positions, so markedGroup and operationAreaState are cleared to
			// keep the operation area from showing on the wrong row. This method only notifies the
			// adapter and does not reload contactGroupEntities.
			if(UIFErrorManager.isSuccess(data)){
				operationAreaState=markedGroup=-1;
				adapterMainList.notifyDataSetChanged();
			}else{
				Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_RENAME_GROUP://修改分组
			if(UIFErrorManager.isSuccess(data)){
				// Rename and contact delete keep the marked row and its operation area, since
				// group positions do not move.
				adapterMainList.notifyDataSetChanged();
			}else{
				Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_DELETE_GROUP:
			if(UIFErrorManager.isSuccess(data)){
				operationAreaState=markedGroup=-1;
				adapterMainList.notifyDataSetChanged();
			}else{
				Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_DELETE_CONTACT://删除联系人
			if(UIFErrorManager.isSuccess(data)){
				adapterMainList.notifyDataSetChanged();
			}else{
				Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Left empty; nothing here undoes a started task.
	 */
	@Override
	public void cancelTask() {
	}

	/**
	 * Group positions index straight into contactGroupEntities, so the list's order is the row
	 * order on screen.
	 */
	private class ExPanListAdapter extends BaseExpandableListAdapter{

		@Override
		public int getGroupCount() {
			return contactGroupEntities.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// getChild and getChildView index into getAllContacts using positions below this
			// count, so getContactNum must not exceed that list's size.
			return contactGroupEntities.get(groupPosition).getContactNum();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return contactGroupEntities.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			
			return contactGroupEntities.get(groupPosition).getAllContacts().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions and hasStableIds is false, so the list cannot follow a group
			// across an insert or removal.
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

		/**
		 * Three row states. The marked group with operationAreaState == 1 shows the open operation area. The
		 * marked group alone shows only the button that opens it. Any other group shows its
		 * contact count. A new view is inflated each time and convertView is ignored.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			View view=null;
			//标识位与当前点击的组一致且显示操作区域时
			if(markedGroup == groupPosition && operationAreaState == 1){
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.row_contact_group_show1, null);
				TextView tvName = (TextView) view.findViewById(R.id.row_group_name);//根据id获得分组名称
				tvName.setText(contactGroupEntities.get(groupPosition).getTitle());//获得分组名称
				TextView tvItemCount = (TextView) view.findViewById(R.id.row_group_item_count);
				tvItemCount.setText(contactGroupEntities.get(groupPosition).getContactNum()+"");
				// The count text is filled but hidden in this state; the operation button takes
				// its place.
				tvItemCount.setVisibility(View.GONE);
				ImageButton operBtn = (ImageButton) view.findViewById(R.id.row_group_operation_btn);
				operBtn.setVisibility(View.VISIBLE);
				operBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closing the area keeps markedGroup, so the row falls back to showing
						// only the button.
						operationAreaState = -1;
						notifyDataSetChanged();
					}
				});
				//设置分组操作视图的模块功能为显示
				view.findViewById(R.id.row_group_operation_area).setVisibility(View.VISIBLE);
			}else
				//当标识位与点击的分组一致
				if(markedGroup == groupPosition){
					view = LayoutInflater.from(getActivity()).inflate(
							R.layout.row_contact_group_show1, null);
				TextView tvName = (TextView) view.findViewById(R.id.row_group_name);//根据id获得分组名称
				tvName.setText(contactGroupEntities.get(groupPosition).getTitle());//获得分组名称
				TextView tvItemCount = (TextView) view.findViewById(R.id.row_group_item_count);
				tvItemCount.setText(contactGroupEntities.get(groupPosition).getContactNum()+"");
				tvItemCount.setVisibility(View.GONE);
				ImageButton operBtn = (ImageButton) view.findViewById(R.id.row_group_operation_btn);
				operBtn.setVisibility(View.VISIBLE);
				operBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener sets the state and asks for a redraw, since this view is
						// discarded and rebuilt on the next getGroupView call.
						operationAreaState = 1;
						notifyDataSetChanged();
					}
				});
			}else{
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.row_contact_group_show1, null);
				TextView tvName = (TextView) view.findViewById(R.id.row_group_name);
				tvName.setText(contactGroupEntities.get(groupPosition).getTitle());
				TextView tvItemCount = (TextView) view.findViewById(R.id.row_group_item_count);
				tvItemCount.setText(contactGroupEntities.get(groupPosition).getContactNum()+"");
			}
			// Default groups lose their rename and delete buttons, so only new-group stays
			// reachable from their operation area.
			if(contactGroupEntities.get(groupPosition).isDefault){
				view.findViewById(R.id.row_group_rename_group).setVisibility(View.GONE);
				view.findViewById(R.id.row_group_delete_group).setVisibility(View.GONE);
			}
			// The handlers below are attached to every row whatever its state, including rows
			// where the operation area stays hidden.
			view.findViewById(R.id.row_group_new_group).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					final View view = LayoutInflater.from(getActivity()).inflate(
							R.layout.dialog_msg_new_group1, null);
					new AlertDialog.Builder(getActivity()).setView(view).setTitle("新建分组").
					setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The name is trimmed first, so a name of only spaces counts as empty
							// and starts no task.
							String groupName = ((EditText)view.findViewById(R.id.groupname)).getText().toString().trim();
							if(groupName.equals(""))
								Toast.makeText(getActivity().getApplicationContext(), "组名不能为空", Toast.LENGTH_SHORT).show();
							else
								getAsyncTaskManager().execute(TASK_NEW_GROUP, "正在创建分组...",
										new String[]{groupName}, ContactListFragment1.this);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
			});
			view.findViewById(R.id.row_group_rename_group).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					final View view = LayoutInflater.from(getActivity()).inflate(
							R.layout.dialog_msg_new_group1, null);
					new AlertDialog.Builder(getActivity()).setView(view).setTitle("修改分组").
					setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The group is looked up when the dialog is confirmed, by the position
							// captured when this row was drawn, not when the dialog opened.
							ContactGroupEntity group = contactGroupEntities.get(groupPosition);
							String groupName = ((EditText)view.findViewById(R.id.groupname)).getText().toString().trim();
							if(groupName.equals(""))
								Toast.makeText(getActivity().getApplicationContext(), "组名不能为空", Toast.LENGTH_SHORT).show();
							else
								getAsyncTaskManager().execute(TASK_RENAME_GROUP, "正在修改组名...",
										new Object[]{group, groupName}, ContactListFragment1.this);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
			});
			
			view.findViewById(R.id.row_group_delete_group).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The title shows the group name read at tap time; confirming runs the delete
					// task with the group looked up by the same captured position.
					new AlertDialog.Builder(getActivity()).setTitle("确定删除\""+contactGroupEntities.get(groupPosition).getTitle()+"\"分组?").setPositiveButton(
							"确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ContactGroupEntity group = contactGroupEntities.get(groupPosition);
									getAsyncTaskManager().execute(TASK_DELETE_GROUP, "正在删除分组...",
											new Object[]{group}, ContactListFragment1.this);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			});
			view.findViewById(R.id.row_group_move_group).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
				}
			});
			view.findViewById(R.id.row_group_delete_article).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
			return view;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			//加载联系人行布局
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.row_contact_show1, null);
			TextView tvName = (TextView)view.findViewById(R.id.row_contact_name);
			tvName.setText(contactGroupEntities.get(groupPosition).getAllContacts().get(childPosition).getTitle());
			TextView tvNumber = (TextView)view.findViewById(R.id.row_contact_number);
			tvNumber.setText(contactGroupEntities.get(groupPosition).getAllContacts().get(childPosition).phone);
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}


	private class SearchListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Size follows whatever list the search listener last stored, or all contacts before
			// any search.
			return searchResult.size();		
		}
		@Override
		public Object getItem(int position) {		
			return searchResult.get(position);
		}
		@Override
		public long getItemId(int position) {		
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// Same row layout as the group children, so search hits look like ordinary contact
			// rows.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.row_contact_show1, null);
			TextView tvName = (TextView)view.findViewById(R.id.row_contact_name);
			tvName.setText(searchResult.get(position).getTitle());
			TextView tvNumber = (TextView)view.findViewById(R.id.row_contact_number);
			tvNumber.setText(searchResult.get(position).phone);
			return view;
		}

	}

}
