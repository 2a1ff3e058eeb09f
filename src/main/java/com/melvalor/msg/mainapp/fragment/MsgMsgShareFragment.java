/*
 * Lets the user share one message entity with a set of chosen contacts, and shows and manages that
 * message's share history. setData receives the message, or contacts picked on other screens,
 * before or between views. myOnCreateView then starts async task 2, whose result builds the
 * selected-contacts list and the history list and wires the contact input controls. Submitting
 * runs task 1, which shares and reloads the history; history rows can be deleted through task 101.
 * The fields hold the two list views, the summary toggle state and the "new number" flag across
 * these callbacks.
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
import com.melvalor.android.engine.message.UIFMessageAction;
import com.melvalor.android.engine.validate.UIFInputValidationEntity;
import com.melvalor.android.engine.validate.UIFInputValidationResult;
import com.melvalor.android.engine.view.list.UIFListView;
import com.melvalor.android.engine.view.list.UIFListViewAdapterEventListener;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.MsgEntity;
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

/**
 * The async callbacks are told apart by task id: 2 loads, 1 shares and TASK_DELETE_SHARE deletes;
 * both list adapters report row events back through onListRowEvent.
 */
public class MsgMsgShareFragment extends
		MsgBodyWithTopBottomSubmittableFragment implements
		UIFListViewAdapterEventListener, UIFAsyncTaskAction, UIFMessageAction {

	/**
	 * Both lists stay null until the first successful task 2; later view rebuilds only move them
	 * to the new parent views, so their contents survive.
	 */
	UIFListView m_msgShareListView = null;
	UIFListView m_msgContactListView = null;
	/**
	 * Set by setData from one of the message commands; every task reads its id, so it must be set
	 * before the view is created.
	 */
	private MsgEntity m_msg = null;
	/**
	 * Each call to setData sets this to true, so the history is expanded when the fragment comes
	 * back from another screen.
	 */
	boolean m_summaryShown = false;
	/**
	 * Set after a share when a chosen phone belongs to no saved contact; doMessageAction reads it
	 * once the result dialog is closed.
	 */
	private boolean m_hasNewNumber = false;
	/**
	 * Full command names, resolved once in the constructor so setData can compare incoming
	 * commands with equals.
	 */
	String m_command_msg_group_listmsg = null;
	String m_command_msgshare_preview = null;
	String m_command_msg_msg_preview = null;
	String m_command_menu1_msg = null;
	String m_command_contact_selcontact = null;
	String m_command_contact_sellocalcontact = null;
	String m_command_contact_group_newcontact = null;

	public static final int TASK_DELETE_SHARE = 101;

	public MsgMsgShareFragment(UIFCommand command,
			UIFApplicationActivity activity) {
		super(command, activity);
		this.m_command_msg_group_listmsg = UIFCommand.getFullCommandName(
				"main", "COMMAND_MSG_GROUP_LISTMSG");
		this.m_command_msgshare_preview = UIFCommand.getFullCommandName(
				"main", "COMMAND_MSGSHARE_PREVIEW");
		this.m_command_msg_msg_preview = UIFCommand.getFullCommandName("main",
				"COMMAND_MSG_MSG_PREVIEW");
		this.m_command_menu1_msg = UIFCommand.getFullCommandName("main",
				"COMMAND_MENU1_MSG");
		this.m_command_contact_selcontact = UIFCommand.getFullCommandName(
				"main", "COMMAND_CONTACT_SELCONTACT");
		this.m_command_contact_sellocalcontact = UIFCommand.getFullCommandName(
				"main", "COMMAND_CONTACT_SELLOCALCONTACT");
		this.m_command_contact_group_newcontact = UIFCommand.getFullCommandName(
				"main", "COMMAND_CONTACT_GROUP_NEWCONTACT");
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The message info section needs m_msg, so setData must already have run.
		View view = super.myOnCreateView(inflater, container, savedInstanceState);

		//--------设置msg info信息----------------

		Utility.setMsgInfoSectionView((ViewGroup)view, this.m_msg);

		View v = this.findViewById(R.id.view_body_message_area);
		final CheckBox c = (CheckBox)this.findViewById(R.id.view_body_message);
		// The checkbox itself ignores taps; a tap anywhere on the surrounding area flips it, so
		// the whole row acts as the toggle.
		c.setClickable(false);
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (c.isChecked()){
					c.setChecked(false);
				} else {
					c.setChecked(true);
				}
			}
		});
		// Task 2 fetches the history only when the share list doesn't exist yet; on a rebuilt view
		// it just rebinds the existing lists.
		this.getAsyncTaskManager().execute(
				2,
                this.getStringById(R.string.message_operation_load), null, this);
		// On the first build the contact list is still null, so the label shows 0 until task 2
		// creates it.
		this.refreshSelectMethodText();
		return view;
	}

	/**
	 * Counts the contacts chosen so far, or 0 before the list exists, and writes that count into
	 * the selection label.
	 */
	private void refreshSelectMethodText(){
		TextView view = (TextView)this.findViewById(R.id.view_body_waysel);
		int num = 0;
		if (this.m_msgContactListView != null){
			num = this.m_msgContactListView.size();
		}
		view.setText("已选择分享对象：  "+num+"人");
	}
	@Override
	public void doSubmit() {
		this.getAsyncTaskManager().execute(
				1,
                this.getStringById(R.string.message_operation_create_share), null, this);
	}

	@Override
	public UIFInputValidationResult checkInputValidation() {
		// With no chosen contacts, one entity with code 3 and the label "分享对象" is added; otherwise
		// the result stays empty.
		UIFInputValidationResult result = new UIFInputValidationResult();
		if (this.m_msgContactListView == null || this.m_msgContactListView.size() == 0){
			result.addInputValidationEntity(new UIFInputValidationEntity(3, "分享对象", null));
		}
		return result;
	}

	@Override
	public void setData(String command, Object data) {
		if (this.m_command_msg_group_listmsg.equals(command)
				|| this.m_command_msgshare_preview.equals(command)
				|| this.m_command_msg_msg_preview.equals(command)
				|| this.m_command_menu1_msg.equals(command)){
			this.m_msg = MsgEntity.toMsgEntity(data);
		} else if (this.m_command_contact_selcontact.equals(command)
				|| this.m_command_contact_sellocalcontact.equals(command)){
			// Contacts returned from the contact pickers are added only if getIndexByData doesn't
			// find them, so picking the same contact twice adds one row.
			List<ContactEntity> cs = (List<ContactEntity>)data;
			// Only a non-empty pick marks the input as changed; a null or empty list changes
			// nothing.
			if (cs != null && cs.size() > 0){
				this.setInputChanged();
			}
			for (int i=0;cs != null && i<cs.size();i++){
				if (this.m_msgContactListView.getIndexByData(cs.get(i)) == -1){
					this.m_msgContactListView.addData(cs.get(i));
				}
			}
		}
		this.m_summaryShown = true;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData data = null;
		switch (taskId){
		case 2:
			if (this.m_msgShareListView == null){
				// History is fetched only on the first load; otherwise a plain success lets
				// doUpdateWindow rebind the existing lists.
				data = ShareManager.getInstance().getShareHistory(this.m_msg.id);
			} else {
				data = UIFErrorManager.createSuccessServiceData();
			}
			break;
		case 1:
			CheckBox mesView = (CheckBox)this.findViewById(R.id.view_body_message);
			// The share gets the message id, every chosen contact and the state of the message
			// checkbox.
			data = ShareManager.getInstance().shareTo(this.m_msg.id, this.m_msgContactListView.getDataList(), mesView.isChecked());
			if (UIFErrorManager.isSuccess(data)){
				List<ShareEntity> shares = (List<ShareEntity>)ShareManager.getInstance().getShareHistory(this.m_msg.id).getData();
				// The share result holds an array of lists: slot 0 is replaced here with the
				// reloaded history, while slots 1 and 2 are read later as the phones not shared
				// and the repeated ones.
				List[] out = (List[])data.getData();
				out[0] = shares;
			}
			break;
		case TASK_DELETE_SHARE:
			// datas[0] is the ShareEntity taken from the row tag when the delete was confirmed.
			ShareEntity d = (ShareEntity)datas[0];
			data = ShareManager.getInstance().removeShare(d);
			break;
		}
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		switch (taskId){
		case 2:
			if (UIFErrorManager.isSuccess(data)){

				//----------初始化已选择的联系人列表---------------------
				ViewGroup list2 = (ViewGroup)this.findViewById(R.id.view_body_selcontacts_list);
				ScrollView sView2 = (ScrollView)this.findViewById(R.id.view_body_selcontacts_list_scroll);
				// The selected-contacts list starts empty; on later loads it is moved to the new
				// scroll view so its chosen contacts stay.
				if (this.m_msgContactListView == null){
					ContactSelectedListAdapter contactSelViewAdapter = new ContactSelectedListAdapter(this.getInflater(), this);
					this.m_msgContactListView = new MyListView(sView2, list2,
							contactSelViewAdapter, this.getInflater());
					this.m_msgContactListView.setDatas(new ArrayList<ContactEntity>());
				} else {
					this.m_msgContactListView.resetParentView(sView2, list2);
				}
				//----------初始化分享历史列表---------------------
				ViewGroup list = (ViewGroup)this.findViewById(R.id.view_body_history_list);
				ScrollView sView = (ScrollView)this.findViewById(R.id.view_body_history_list_scroll);
				if (this.m_msgShareListView == null){
					// On the first load data holds the history list fetched in doAsyncTask.
					List<ShareEntity> shares = (List<ShareEntity>)data.getData();
					ShareHistoryListAdapter shareViewAdapter = new ShareHistoryListAdapter(this.getInflater(), this);
					this.m_msgShareListView = new MyListView(sView, list,
							shareViewAdapter, this.getInflater());
					this.m_msgShareListView.setDatas(shares);
				} else {
					this.m_msgShareListView.resetParentView(sView, list);
				}
				//----------联系人输入自动补全(通讯录及本地联系人)------
				ContactEntity[] listContactLocal = LocalContactManager.getInstance().getContacts(this.getActivity());
				List<ContactEntity> listContact = new ArrayList<ContactEntity>();
				listContact.addAll((List<ContactEntity>)ContactManager.getInstance().getAllContacts().getData());
				List<ContactEntity> listContactOther = Arrays.asList(listContactLocal);
				listContact.addAll(listContactOther);
				final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)this.findViewById(R.id.view_body_contact_input);
				autoCompleteTextView.setAdapter(new ArrayAdapter<ContactEntity>(this.getActivity(), android.R.layout.simple_dropdown_item_1line, listContact));
				// A threshold of 1 shows suggestions from the first typed character.
				autoCompleteTextView.setThreshold(1);
				autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						TextView t = (TextView) view;
						// The tapped row's text is matched against each contact's toString; the
						// first match is added unless already chosen, and the input is cleared
						// either way.
						for (int i =0;i<listContact.size();i++){
							if (t.getText().toString().equals(listContact.get(i).toString())){
								if (m_msgContactListView.getIndexByData(listContact.get(i)) == -1){
									m_msgContactListView.addData(listContact.get(i));
								}
								refreshSelectMethodText();
								break;
							}
						}
						autoCompleteTextView.setText("");
					}
				});

				this.findViewById(R.id.view_body_contact_sel).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						getCommandTransferManager().command(
								m_command_contact_selcontact, null);
					}
				});
				this.findViewById(R.id.view_body_contact_add).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Adds a contact typed as a bare phone number. Example: "13812345678"
						// passes checkPhone, then is looked up among saved contacts, then among
						// local contacts.
						String phone = autoCompleteTextView.getText().toString().trim();
						if (checkPhone(phone)){
							ContactEntity c = null;
							UIFServiceData con = ContactManager.getInstance().getContactByPhone(phone);
							// Any non-null service data is taken as a hit, so a saved-contact
							// lookup that returns an object hides the local lookup.
							if (con != null){
								c = (ContactEntity)con.getData();
							} else {
								ContactEntity lcon = LocalContactManager.getInstance().getContactByPhone(phone, getActivityObj());
								if (lcon != null){
									c = lcon;
								}
							}
							// No match on either side gives a temporary contact with id -1, whose
							// title and phone are both the typed number.
							if (c == null){
								c = new ContactEntity();
								c.title = phone;
								c.phone = phone;
								c.id = -1;
							}
							// A duplicate shows no toast and keeps the text, but the input is
							// still marked changed and the label refreshed.
							if (m_msgContactListView.getIndexByData(c) == -1){
								m_msgContactListView.addData(c);
								Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
								autoCompleteTextView.setText("");
							}
							setInputChanged();
							refreshSelectMethodText();
						} else {
							Toast.makeText(getActivity(), "号码格式错误",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

				// The summary line starts in the state left by setData; each tap flips it and
				// redraws.
				this.setSummaryAreaStatus();
				TextView s = (TextView)this.findViewById(R.id.view_body_share_summary);
				s.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (m_summaryShown){
							m_summaryShown = false;
						} else {
							m_summaryShown = true;
						}
						setSummaryAreaStatus();
					}
				});
			} else {
				this.getMessageManager().showMessage(data.getMessage());
			}
			break;
		case 1:
			if (UIFErrorManager.isSuccess(data)){
				// The chosen contacts are cleared after a successful share, so the change flag is
				// reset first.
				this.clearInputChanged();
				List[] datas = (List[])data.getData();
				int allNum = this.m_msgContactListView.size();
				List<ContactEntity> selContacts = this.m_msgContactListView.getDataList();
				this.m_hasNewNumber = false;
				for (int i =0;i<selContacts.size();i++){
					String phone = selContacts.get(i).phone;
					// A phone counts as new only if it is in neither the not-shared nor the
					// repeated list and no saved contact has it.
					if (!datas[1].contains(phone) && !datas[2].contains(phone)
							&&  ContactManager.getInstance().getContactByPhone(phone) == null){
						this.m_hasNewNumber = true;
					}
				}
				this.m_msgContactListView.clearAll();
				this.refreshSelectMethodText();
				// A failed history fetch leaves slot 0 null, and the list shown stays.
				if (datas[0] != null){
					this.m_msgShareListView.setDatas(datas[0]);
				}
				this.m_summaryShown = true;
				this.setSummaryAreaStatus();

				// Shared count = chosen minus not shared minus repeated, floored at 0. Example: 5
				// chosen, 1 not shared, 1 repeated gives 3.
				int all = allNum-datas[1].size()-datas[2].size();
				if (all < 0){
					all = 0;
				}
				StringBuffer message = new StringBuffer();
				message.append(this.getStringById(R.string.message_result_share_ok)+"： ").append(all)
					.append("\n"+this.getStringById(R.string.message_result_share_no)+"： ").append(datas[1].size())
					.append("\n"+this.getStringById(R.string.message_result_share_repeat)+"： ").append(datas[2].size());
				// Passing this makes the message manager call doMessageAction afterwards, which
				// may show the new-contact hint.
				this.getMessageManager().showMessageAndDoSth(message.toString(), this);
				((CheckBox)this.findViewById(R.id.view_body_message)).setChecked(false);
			} else {
				this.getMessageManager().showMessage(data.getMessage());
			}
			break;
		case TASK_DELETE_SHARE:
			if (UIFErrorManager.isSuccess(data)){
				// The delete task returns the removed share, which is also taken out of the shown
				// history before the count is redrawn.
				this.m_msgShareListView.removeData(data.getData());
				setSummaryAreaStatus();
			} else {
				this.getMessageManager().showMessage(data.getMessage());
			}
			break;
		}
	}
	/**
	 * The history count comes from the share list, so task 2 must have built it first; expanding
	 * also sets the history area height using 32.
	 */
	private void setSummaryAreaStatus(){
		TextView s = (TextView)this.findViewById(R.id.view_body_share_summary);
		int num = this.m_msgShareListView.getSize();
		if (this.m_summaryShown){
    		s.setText("- 此收藏已分享给"+num+"人，点击隐藏");
    		this.setAreaHight(R.id.view_body_history_list_scroll, 32);
    		this.m_msgShareListView.setVisibility(View.VISIBLE);
		} else {
    		s.setText("+ 此收藏已分享给"+num+"人，点击查看所有");
    		this.m_msgShareListView.setVisibility(View.GONE);
		}
	}
	@Override
	public void onListRowEvent(final View view, int command) {
		switch (command){
		case ShareHistoryListAdapter.COMMAND_NEWCONTACT:
			// The history row's tag is handed on to the new-contact screen.
			this.getCommandTransferManager().command(m_command_contact_group_newcontact, view.getTag());
			break;
		case ShareHistoryListAdapter.COMMAND_DELETE:
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this.getActivity());
            builder1.setMessage(this.getStringById(R.string.dialog_confirm_message_deletshare)+"?")
                   .setCancelable(false)
                   .setPositiveButton(this.getStringById(R.string.dialog_confirm_yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
               			// Only "yes" starts the delete task; the history is updated when that task
               			// reports back.
               			ShareEntity d = (ShareEntity)view.getTag();
            			getAsyncTaskManager().execute(
            					TASK_DELETE_SHARE,
            					getStringById(R.string.message_operation_delete_share),
            					new Object[]{d}, MsgMsgShareFragment.this);
                       }
                   })
                   .setNegativeButton(this.getStringById(R.string.dialog_confirm_no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert1 = builder1.create();
            alert1.show();
			break;
		case ContactSelectedListAdapter.COMMAND_DELETE:
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this.getActivity());
            builder2.setMessage(this.getStringById(R.string.dialog_confirm_message_deleteselcontacts))
                   .setCancelable(false)
                   .setPositiveButton(this.getStringById(R.string.dialog_confirm_yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
               			// Removing a chosen contact is local only and calls no manager.
               			ContactEntity d = (ContactEntity)view.getTag();
               			m_msgContactListView.removeData(d);
               			refreshSelectMethodText();
                       }
                   })
                   .setNegativeButton(this.getStringById(R.string.dialog_confirm_no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert2 = builder2.create();
            alert2.show();
			break;
		}
	}
	public boolean checkPhone(String phone){
		// Accepts exactly 11 digits: 13 and any digit, 15 or 18 and any digit but 4, then 8
		// digits. Example: "15412345678" is rejected.
		Pattern pattern = Pattern.compile("((13[0-9]|15[0-35-9]|18[0-35-9])\\d{8})");
		Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_msgshare_new;
	}

	@Override
	public String getSubmitTitle() {
		return this.getStringById(R.string.top_command_share);
	}


	@Override
	public void doMessageAction() {
		if (this.m_hasNewNumber){
		    this.getMessageManager().showMessage("新分享中包含新联系人，可以加到通讯录");
		    this.m_hasNewNumber = false;
		}
	}

	@Override
	public void cancelTask() {
	}

}
