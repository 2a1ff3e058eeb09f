/*
 * Screen for forwarding a saved share to more recipients. It shows the share's info, a collapsible
 * history of people it was already shared with, and a list of chosen recipients. Recipients come
 * from an autocomplete box, a typed phone number, or contact lists passed in through setData. All
 * work runs through the async task manager under three task ids: 2 loads the history and then
 * wires up the views, 1 re-shares to the chosen list, and TASK_DELETE_SHARE removes one history
 * entry. The share field must be filled through setData before the view is created, since both the
 * info section and the load task read it. The recipient list exists only after task 2 has reached
 * doUpdateWindow.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.view.list.UIFListView;
import com.melvalor.android.engine.view.list.UIFListViewAdapterEventListener;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.listadapter.ContactSelectedListAdapter;
import com.melvalor.msg.listadapter.ShareHistoryListAdapter;
import com.melvalor.msg.manager.ContactManager;
import com.melvalor.msg.manager.LocalContactManager;
import com.melvalor.msg.manager.ShareManager;
import com.melvalor.msg.system.MsgBodyWithTopBottomSubmittableFragment;
import com.melvalor.msg.util.Utility;
import com.melvalor.msg.view.MyListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareShareForwardFragment extends MsgBodyWithTopBottomSubmittableFragment implements UIFAsyncTaskAction,UIFListViewAdapterEventListener{
	
	/**
	 * Task id for removing one history entry; it sits in the same switches as the literal ids 1
	 * (share) and 2 (load history).
	 */
	public final static int TASK_DELETE_SHARE = 101;
	
	/**
	 * History of earlier recipients; it stays null until the first load, and once it is non-null a
	 * later load skips the server call.
	 */
	UIFListView shareListView = null;
	/**
	 * Chosen recipients for the next share; it is created empty in the first load's
	 * doUpdateWindow, so setData and the row listeners need that load to have run.
	 */
	UIFListView shareContactListView = null;
	
	private ShareEntity share = null;
	/**
	 * Whether the history list is expanded; tapping the summary text toggles it and
	 * setSummaryAreaStatus reads it.
	 */
	boolean summaryShown = false;
	
	/**
	 * Set after a successful share when at least one delivered phone is in neither the server nor
	 * the local contacts.
	 */
	private boolean hasNewNumber = false;
	
	/**
	 * Full command names built in the constructor; setData compares incoming commands against them
	 * to tell share data from contact lists.
	 */
	String	m_command_share_menu1 = null;
	String	m_command_share_preview = null;
	String	m_command_contact_selcontact = null;
	String	m_command_contact_sellocalcontact = null;
	String	m_command_contact_newcontact = null;
	
	/***
	 * 构造函数，初始化Fragment用到的命令名
	 * @param command
	 * @param applicationActivity
	 */
	public ShareShareForwardFragment(UIFCommand command,UIFApplicationActivity applicationActivity){
		super(command,applicationActivity);
		m_command_share_menu1 = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MENU1_SHARE");
		m_command_share_preview = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_SHARE_SHARE_PREVIEW");
		m_command_contact_selcontact = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_CONTACT_SELCONTACT");
		m_command_contact_sellocalcontact = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_CONTACT_SELLOCALCONTACT");
		m_command_contact_newcontact = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_CONTACT_GROUP_NEWCONTACT");
	}
	
	/***
	 * 创建视图并加载分享历史
	 */
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		//将收藏的基本信息显示在相应的位置上
		Utility.setMsgInfoSectionView((ViewGroup)view,share);
		// Tapping anywhere in the message area flips the checkbox, and the checkbox itself is made
		// unclickable so one tap does not flip it twice; its checked state is later passed to
		// reShare in task 1.
		View v=findViewById(R.id.view_body_message_area);
		final CheckBox c=(CheckBox)findViewById(R.id.view_body_message);
		c.setClickable(false);
		
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(c.isChecked()){
				c.setChecked(false);}
				else{
				 c.setChecked(true);	
				}
				
			}
		});
		//异步读取分享历史
		getAsyncTaskManager().execute(2, this.getStringById(R.string.message_operation_load), null, this);
		// On first creation this shows 0, because the recipient list is not built until the load
		// task finishes.
		refreshSelectMethodText();
		
		return view;
	}
	
	/***
	 * 重新设置已选择的分享对象人数
	 */
	private void refreshSelectMethodText(){
		TextView view = (TextView)findViewById(R.id.view_body_waysel);
		// A null list counts as zero chosen recipients.
		int num = 0;
		if(shareContactListView!=null){
			num = shareContactListView.size();
		}
		view.setText("已选择分享对象：  "+num+"人");
	}

	/**
	 * Only starts task 1; the counts, the clearing of the list and any error message are handled
	 * in doUpdateWindow.
	 */
	@Override
	public void doSubmit() {
		//异步执行，实现对收藏的分享功能
		getAsyncTaskManager().execute(1, this.getStringById(R.string.message_operation_create_share), null, this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setData(String command, Object data) {
		//获得当前分享设置数据
		if(m_command_share_menu1.equals(command)
				||m_command_share_preview.equals(command)){
			// A share or preview command carries the share being forwarded, converted by
			// ShareEntity.toShareEntity.
			share = ShareEntity.toShareEntity(data);
		}else if(m_command_contact_selcontact.equals(command)
				||m_command_contact_sellocalcontact.equals(command)){
			List<ContactEntity> cs = (List<ContactEntity>)data;
			//判断联系人列表是否存在并且不为空
			if(cs!=null&&cs.size()>0){
				// Only a non-empty list marks the form as changed; null or empty input adds
				// nothing.
				super.setInputChanged();
			}
			//首先判断是否已经存在此数据
			for(int i=0;cs!=null&&i<cs.size();i++){
				// Contacts already present by getIndexByData are skipped, so picking the same
				// person twice keeps one row.
				if(shareContactListView.getIndexByData(cs.get(i))==-1){
					shareContactListView.addData(cs.get(i));
				}
			}
		}
	}

	/***
	 * 根据不同的taskid执行不同的操作
	 */
	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		// Stays null for a task id not handled below.
		UIFServiceData d = null;
		switch(taskId){
		case 2: //读取分享历史
			//根据share.id获得分享历史
			if(shareListView==null){
				// Requires share to be set, since share.id selects which history to load.
				d = ShareManager.getInstance().getShareHistory(share.id);
			}else{
				//已加载过，直接返回成功
				d = UIFErrorManager.createSuccessServiceData();
			}
			break;
		case 1: //分享
			// Sends the current chosen recipients and the message checkbox state to reShare.
			CheckBox mesView=(CheckBox)findViewById(R.id.view_body_message);	
			d=ShareManager.getInstance().reShare(share.shareId, shareContactListView.getDataList(),mesView.isChecked());
			if(UIFErrorManager.isSuccess(d)){
				// On success the result is an array of lists. Slot 0 is replaced with the
				// refreshed history, which doUpdateWindow shows, and slots 1 and 2 are read later
				// as the failed and the repeated phones.
				List<ShareEntity> shares = (List<ShareEntity>)ShareManager.getInstance().getShareHistory(share.id).getData();
				List[] out = (List[])d.getData();
				out[0] = shares;
			}					
			break;
		case TASK_DELETE_SHARE:
			// datas holds the single ShareEntity passed from the delete confirmation in
			// onListRowEvent.
			ShareEntity s = (ShareEntity)datas[0];
			// doUpdateWindow passes this result's data to shareListView.removeData.
			d = ShareManager.getInstance().removeShare(s);
		}
		return d;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		switch(taskId){
		case 2: //读取分享历史
			// A null result is let through so the views are still built; only a non-null failure
			// stops here.
			if(data!=null && !UIFErrorManager.isSuccess(data)){
				getMessageManager().showMessage(data.getMessage());
				return;
			}
			ViewGroup g_selContactsList = (ViewGroup)findViewById(R.id.view_body_selcontacts_list);
			ScrollView g_selContactsScroll = (ScrollView)findViewById(R.id.view_body_selcontacts_list_scroll);
			// On the first load the recipient list starts empty; on later loads the existing list,
			// with its chosen contacts, is reattached to the newly inflated views.
			if(shareContactListView==null){
				ContactSelectedListAdapter contactSelViewAdapter = new ContactSelectedListAdapter(getInflater(),this);
				shareContactListView = new MyListView(g_selContactsScroll,g_selContactsList,contactSelViewAdapter,getInflater());
				shareContactListView.setDatas(new ArrayList<ContactEntity>());
			}else{
				shareContactListView.resetParentView(g_selContactsScroll, g_selContactsList);
			}
			
			ViewGroup g_historyList = (ViewGroup)findViewById(R.id.view_body_history_list);
			ScrollView g_historyScroll = (ScrollView)findViewById(R.id.view_body_history_list_scroll);
			// History is taken from this result only the first time; later loads skipped the
			// server and the kept list is reattached.
			if(shareListView==null){
				List<ShareEntity> shares = (List<ShareEntity>)data.getData();
				ShareHistoryListAdapter shareViewAdapter = new ShareHistoryListAdapter(getInflater(),this);
				shareListView = new MyListView(g_historyScroll,g_historyList,shareViewAdapter,getInflater());
				shareListView.setDatas(shares);	
			}else{
				shareListView.resetParentView(g_historyScroll, g_historyList);
			}
			// Autocomplete offers server contacts followed by local device contacts; duplicates
			// across the two stores are kept.
			List<ContactEntity> listContactLocal=Arrays.asList(LocalContactManager.getInstance().getContacts(getActivity()));
			final List<ContactEntity> listContact =new ArrayList<ContactEntity>();
			listContact.addAll((List<ContactEntity>)ContactManager.getInstance().getAllContacts().getData());
			listContact.addAll(listContactLocal);
			final AutoCompleteTextView autoCompleteTextView=(AutoCompleteTextView)findViewById(R.id.view_body_contact_input);

			autoCompleteTextView.setAdapter(new ArrayAdapter<ContactEntity>(this.getActivity(), android.R.layout.simple_dropdown_item_1line,listContact));
			// Suggestions start after one typed character.
			autoCompleteTextView.setThreshold(1);
			autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position,long id) {
					TextView t = (TextView)itemView;
					// The tapped row is matched back to a contact by comparing its text with each
					// contact's toString, taking the first match; if none matches, nothing is
					// added but the box is still cleared.
					for(int i=0;i<listContact.size();i++){
						if(t.getText().toString().equals(listContact.get(i).toString())){
							if(shareContactListView.getIndexByData(listContact.get(i))==-1){
								shareContactListView.addData(listContact.get(i));
							}
							refreshSelectMethodText();
							break;
						}
					}
					autoCompleteTextView.setText("");
				}

			});
			findViewById(R.id.view_body_contact_sel).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Opens the contact picker; setData handles contact lists that arrive under
					// this command name.
					getCommandTransferManager().command(m_command_contact_selcontact,null);
				}
			});
				
			findViewById(R.id.view_body_contact_add).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String phone = autoCompleteTextView.getText().toString().trim();
					// For example, "13812345678" passes checkPhone and goes on to the lookup,
					// while the ten-digit "1381234567" shows the format error.
					if(checkPhone(phone)){
						ContactEntity c = null;
						// Server contacts are checked first; device contacts are asked only when
						// the server call returns null.
						UIFServiceData con = ContactManager.getInstance().getContactByPhone(phone);
						if(con!=null){
							c = (ContactEntity)con.getData();
						}else{
							ContactEntity lcon = LocalContactManager.getInstance().getContactByPhone(phone,getActivityObj());
							if(lcon!=null){
								c = lcon;
							}
						}
						// A number found in neither store becomes a placeholder contact titled
						// with the phone and with id -1.
						if(c==null){
							c = new ContactEntity();
							c.title = phone;
							c.phone = phone;
							c.id = -1;
						}
						// If the contact is already chosen there is no toast and the typed number
						// stays in the box, but the form is still marked changed.
						if(shareContactListView.getIndexByData(c)==-1){
							shareContactListView.addData(c);
							Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
							autoCompleteTextView.setText("");
						}
						
						//有联系人数据被输入变动
						setInputChanged();
						//重新计算已选择的人
						refreshSelectMethodText();
					}else{
						Toast.makeText(getActivity(), "号码格式错误", Toast.LENGTH_SHORT).show();
					}
				}
			});
			// Sets the summary count and collapsed or expanded state; it needs shareListView,
			// which is assigned just above.
			setSummaryAreaStatus();
			TextView s = (TextView)findViewById(R.id.view_body_share_summary);
			s.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(summaryShown){
						summaryShown = false;
					}else{
						summaryShown = true;
					}
					setSummaryAreaStatus();
				}
			});
			break;
		case 1: //分享
			//成功
			if(UIFErrorManager.isSuccess(data)){
				//清除输入变动标记
				super.clearInputChanged();
				// datas[0] is the refreshed history, and datas[1] and datas[2] are the failed and
				// the repeated phones, as filled in doAsyncTask.
				List[] datas = (List[])data.getData();
				// The count is taken before clearAll below empties the list.
				int allNum = shareContactListView.size();
				List<ContactEntity> selContacts = shareContactListView.getDataList();
				hasNewNumber = false;
				//分享成功,分享失败,被重复分享
				for(int i=0;i<selContacts.size();i++){
					String phone = selContacts.get(i).phone;
					if(!datas[1].contains(phone)&&!datas[2].contains(phone)){
						if(ContactManager.getInstance().getContactByPhone(phone)==null){
							if(LocalContactManager.getInstance().getContactByPhone(phone,getActivityObj())==null){
								hasNewNumber = true;
							}
						}
					}
				}
				
				
				// Chosen recipients are cleared after a successful share, so the next share starts
				// from an empty list.
				shareContactListView.clearAll();	
				if(datas[0]!=null){
					shareListView.setDatas(datas[0]);
					setSummaryAreaStatus();
				}
				StringBuffer message=new StringBuffer();
				// The success count is all chosen minus failed minus repeated; for example, 5
				// chosen with 1 failed and 1 repeated shows 3 shared, 1 failed and 1 repeated.
				message.append(getStringById(R.string.message_result_share_ok)+"： ").append(allNum-datas[1].size()-datas[2].size())
				.append("\n"+getStringById(R.string.message_result_share_no)+"： ").append(datas[1].size())
				.append("\n"+getStringById(R.string.message_result_share_repeat)+"： ").append(datas[2].size());
				getMessageManager().showMessageAndReturn(message.toString());
				CheckBox mesView=(CheckBox)findViewById(R.id.view_body_message);	
				// The checkbox is reset so the next share starts unchecked.
				mesView.setChecked(false);
			}else{
				getMessageManager().showMessage(data.getMessage());
			}
			break;
		case TASK_DELETE_SHARE:
			if(UIFErrorManager.isSuccess(data)){
				// Removes the entry returned by the delete task, then refreshes the count in the
				// summary.
				shareListView.removeData(data.getData());
				setSummaryAreaStatus();
			}else{
				getMessageManager().showMessage(data.getMessage());
			}
			break;
		}
	}
	
	/***
	 * 设置摘要显示状态
	 */
	private void setSummaryAreaStatus(){
		TextView s;
		 s = (TextView)findViewById(R.id.view_body_share_summary);
		// The count is the number of history rows, so it follows loads, shares and deletes.
		int num = shareListView.getSize();
		if(summaryShown){
			s.setText("- 此收藏已分享给"+num+"人，点击隐藏");
			// Only the expanded state calls setAreaHight on the history scroll view; collapsing
			// just hides the list.
			setAreaHight(R.id.view_body_history_list_scroll, 32);
			shareListView.setVisibility(View.VISIBLE);
		}else{
			s.setText("+ 此收藏已分享给"+num+"人，点击查看所有");
			shareListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Row buttons from both adapters arrive here; the command constants of ShareHistoryListAdapter
	 * and ContactSelectedListAdapter pick the action, and each row view's tag carries its entity.
	 */
	@Override
	public void onListRowEvent(final View view, int command){
		switch(command){
		case ShareHistoryListAdapter.COMMAND_DELETE: //删除分享
			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
			builder1.setMessage(getStringById(R.string.dialog_confirm_message_deletshare)+"?")
			       .setCancelable(false)
			       .setPositiveButton(getStringById(R.string.dialog_confirm_yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        		// Deletion runs as an async task only after the user confirms, with
			        		// the tagged ShareEntity as its only argument.
			        		ShareEntity d = (ShareEntity)view.getTag();
			        		getAsyncTaskManager().execute(TASK_DELETE_SHARE, getStringById(R.string.message_operation_delete_share), new Object[]{d}, ShareShareForwardFragment.this);
			           }
			       })
			       .setNegativeButton(getStringById(R.string.dialog_confirm_no), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert1 = builder1.create();
			alert1.show();
			break;
		case ShareHistoryListAdapter.COMMAND_NEWCONTACT: //添加联系人
			// Passes the history row's tag as the data of the new-contact command.
			getCommandTransferManager().command(m_command_contact_newcontact, view.getTag());
			break;
		case ContactSelectedListAdapter.COMMAND_DELETE: //删除已选联系人
			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
			builder2.setMessage(getStringById(R.string.dialog_confirm_message_deleteselcontacts))
			       .setCancelable(false)
			       .setPositiveButton(getStringById(R.string.dialog_confirm_yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                ContactEntity d = (ContactEntity)view.getTag();
			        		// Removing a chosen recipient is local and needs no task; the count
			        		// text is refreshed right after.
			        		shareContactListView.removeData(d);
			        		refreshSelectMethodText();
			           }
			       })
			       .setNegativeButton(R.string.dialog_confirm_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert2 = builder2.create();
			alert2.show();
			break;
		}
	}
	
	/**
	 * Accepts exactly 11 digits whose first three are 130 to 139, 150 to 159 except 154, 180, or
	 * 185 to 189; leading or trailing spaces make it fail, so callers trim first.
	 */
	public boolean checkPhone(String phone) {
        Pattern pattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[05-9]))\\d{8}$"); 
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_msgshare_new;
	}
	
	@Override
	public void cancelTask(){
		
	}
	
	@Override
	public String getSubmitTitle(){
		return this.getStringById(R.string.top_command_share);
	}
}
