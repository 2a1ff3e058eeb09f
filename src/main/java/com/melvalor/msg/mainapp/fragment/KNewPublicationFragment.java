/*
 * Prepares a screen for writing a new publication. The constructor builds the preview command name
 * and, before any view exists, reads the channel content list from ChannelManager, flattens every
 * group's channels into one list and picks a default channel. onActivityCreated wires a back
 * button that asks for confirmation before going to the previous screen. It also reports each
 * change to the content field through setInputChanged and shows the default channel's title.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ChannelEntity;
import com.melvalor.msg.entity.ChannelGroupEntity;
import com.melvalor.msg.entity.PublicationEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.ChannelManager;
import com.melvalor.msg.view.WPEditText;

import java.util.ArrayList;
import java.util.List;

public class KNewPublicationFragment extends UIFBodyFragment implements UIFAsyncTaskAction {
	private static final int TASK_UPLOAD_MSG = 100;
	
	private WPEditText mContentText = null;
	
	private int mStyleStart;
	
	private PublicationEntity mMsg = null;
	
	private PopupWindow groupNamePop = null;
	private List<ChannelEntity> channels = null;
	private ChannelEntity channel = null;
	
	private String mPubViewCommand = null;
	private String mMediaCapturePath = null;
	
	public KNewPublicationFragment(UIFCommand command,UIFApplicationActivity activity) {
		super(command,activity);
		// Full command name for the preview screen, formed from the current package and
		// "COMMAND_PUB_PREVIEW".
		mPubViewCommand = UIFCommand.getFullCommandName(getCurrentPackage(),
				"COMMAND_PUB_PREVIEW");	
		// Fetched synchronously during construction, so the channel list is ready before the view
		// is created; the result data is cast to a list of channel groups.
		UIFServiceData data = ChannelManager.getInstance().getChannelContentList();
		List<ChannelGroupEntity> groups = (List<ChannelGroupEntity>)data.getData();
		channels = new ArrayList<ChannelEntity>();
		// Flattens in group order: groups holding 2 and 3 channels give a list of 5, with the
		// first group's channels at the front.
		for(int i=0;i<groups.size();i++)
			channels.addAll(groups.get(i).channels);
		// the first channel is the default target; none when there are no channels
		channel = channels.isEmpty() ? null : channels.get(0);
	}
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_msgnewmsg1;
	}
	
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainActivity1 activity = (MainActivity1)getActivity();
		activity.getSlidingMenu().setSlidingEnabled(false);
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViewById(R.id.newmsg_back_btn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Leaving is confirmed in a dialog: OK dismisses it and steps back through the
				// command manager, while Cancel only dismisses it and keeps the user on this
				// screen.
				final Dialog d = new Dialog(getActivity(),R.style.MsgDialog);
				ViewGroup vg = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.dialog_function_detail_message, null);							
				((TextView)vg.findViewById(R.id.message)).setText("确定离开编辑?");
				((TextView)vg.findViewById(R.id.name)).setText("提示");
				vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						d.dismiss();
						getCommandTransferManager().previous();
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
		
		
		mContentText = (WPEditText)findViewById(R.id.newmsg_content);
		mContentText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Called on every change to the content text, not only the first one.
				setInputChanged();
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {			
			}
		});
		
		// channel is null when no group has channels, and then the group name label is left
		// untouched.
		if(channel != null)
			((TextView)findViewById(R.id.newmsg_groupname)).setText(channel.title);
		
		// Prefills the title field only when a publication is already held in mMsg.
		if(mMsg!=null){
			((EditText)findViewById(R.id.newmsg_title)).setText(mMsg.title);
		}
	}

	

	@Override
	public UIFServiceData doAsyncTask(Object[] datas,int taskId) {
		return null;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data,int taskId) {
	}

	
	/**
	 * 取消任务
	 */
	@Override
	public void cancelTask() {
		
	}
}
