package com.melvalor.msg.mainapp.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskManager;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.command.UIFDefaultCommandTransferManager;
import com.melvalor.android.engine.dialog.UIFDialogManager;
import com.melvalor.android.engine.message.UIFMessageManager;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ChannelGroupEntity;
import com.melvalor.msg.entity.UserEntity;
import com.melvalor.msg.mainapp.fragment.KArticleListFragment;
import com.melvalor.msg.mainapp.fragment.KChannelListFragment;
import com.melvalor.msg.mainapp.fragment.KContactListFragment;
import com.melvalor.msg.mainapp.fragment.KShareListFragment;
import com.melvalor.msg.manager.ChannelManager;
import com.melvalor.msg.manager.EventListener;
import com.melvalor.msg.manager.EventManager;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.system.MsgSystemManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.slidingmenu.lib.SlidingMenu;

import java.util.List;

public class MainActivity1 extends UIFApplicationActivity implements EventListener
{
	private SlidingMenu sm = null; //侧边流动菜单
	private boolean radioClearFlag = false; // 清空RadioButton中所有选中flag1
	private boolean radioClearFlag2 = false; // 清空RadioButton中所有选中flag2
	private RadioGroup channel = null; //频道组
	private boolean isSystemDestory = false; // 系统是否要销毁标识
	DisplayImageOptions options;
	private BroadcastReceiver m_broadcastReceiver = null;
	
	// 应用初始类
	public MainActivity1()
	{
		setSystemManager(MsgSystemManager.getInstance());
		setApplicationObj(getSystemManager().getApplicationByName(MsgSystemManager.APPNAME_MAIN));
		getApplicationObj().setActivity(this);
		setDialogManager(new UIFDialogManager(this));
		setMessageManager(new UIFMessageManager(this, getDialogManager()));
		setAsyncTaskManager(new UIFAsyncTaskManager(this, getDialogManager()));
		setCommandTransferManager(new UIFDefaultCommandTransferManager(this.getCommandManager(), this.getDialogManager(), this, this.getLogManager()));
		
	}
	
	// 设置第一个界面
	public String getFirstFragmentCommand()
	{
		return UIFCommand.getFullCommandName("main", "COMMAND_WELCOME");
	}
	
	// 设置第一个激活界面
	public String getActivateFragmentCommand()
	{
		return UIFCommand.getFullCommandName("main", "COMMAND_ACTIVATE");
	}
	
	// 应用登录后的第一个界面(初始频道界面)
	public String getMainFragmentCommand()
	{		
		return UIFCommand.getFullCommandName("main", "COMMAND_CHANNEL");
	}
	
	// 未登录时的手动登录界面
	public String getLoginManuallyCommand()
	{
		return UIFCommand.getFullCommandName("main", "COMMAND_LOGIN_MANUALLY");
	}


	// 活动创建
	protected void myOnCreate(Bundle savedInstanceState)
	{
		super.myOnCreate(savedInstanceState);
		initSlidingMenu();		
		// 图片加载器只初始化一次
		if (!ImageLoader.getInstance().isInited()) ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		// 显示图片的配置 
        options = new DisplayImageOptions.Builder()
				       						.showStubImage(R.drawable.kaoke_head_00_320)//在ImageView加载过程中显示图片
				       						.showImageForEmptyUri(R.drawable.kaoke_head_00_320)//在ImageView加载url为空时显示的图片
				       						.showImageOnFail(R.drawable.kaoke_head_00_320)//在ImageView加载失败后显示的图片
				       						.cacheInMemory()//加载图片时会在内存中加载缓存
				       						.cacheOnDisc()//加载图片时会在磁盘中加载缓存
				       						.displayer(new RoundedBitmapDisplayer(0))//设置用户加载图片task(这里是圆角图片显示display)
				       						.build();
	}

	// 活动起始
	protected void myOnStart()
	{
		super.myOnStart();
		isSystemDestory = false;
		// 增加事件监听器
		EventManager.getInstance().addEventListener(this);
	}
	
	// 活动显示
	protected void onMoveForeground(boolean newActivity)
	{	
		super.onMoveForeground(newActivity);
		// 把消息广播接收器注册到广播池
		registerEventBroadcastListener();
		// 如果是重新激活去掉系统服务通知
		if (getApplicationObj().isActivated())
		{		
			((MainApplication)getApplicationObj()).startSystemService("unnotify");
			// 如果是新创建的Activity:刷新频道通道和个人信息显示
			if (newActivity)
			{
				initChannelList();
				initPersonalInfo();
			}
			// 处理后台事件，显示提示信息
			handleEvent();
			// 根据此时应用的current fragment设置对应的摆设界面
			String name = this.getCommandTransferManager().getCurrentFragment().getClass().getName();
			RadioGroup rg = (RadioGroup)sm.findViewById(R.id.function);
			RadioGroup rg2 = (RadioGroup)sm.findViewById(R.id.channel);
			radioClearFlag2 = true;
			rg2.check(-1);
			radioClearFlag2 = false;
			if (name.equals(KArticleListFragment.class.getName())) // 我的收藏界面
			{
				radioClearFlag = true;
				rg.check(rg.getChildAt(0).getId());
				radioClearFlag = false;
			}
			else if (name.equals(KShareListFragment.class.getName())) // 收到分享界面
			{
				radioClearFlag = true;
				rg.check(rg.getChildAt(2).getId());
				radioClearFlag = false;
			}
			else if (name.equals(KContactListFragment.class.getName())) // 通讯录界面
			{
				radioClearFlag = true;
				rg.check(rg.getChildAt(4).getId());
				radioClearFlag = false;
			}
			else if (name.equals(KChannelListFragment.class.getName())) // 频道界面
			{
				@SuppressWarnings("unchecked")
				List<ChannelGroupEntity> channelGroup = (List<ChannelGroupEntity>) ChannelManager.getInstance().getAllChannelGroup().getData();
				KChannelListFragment f = (KChannelListFragment)this.getCommandTransferManager().getCurrentFragment();
				int id1 = channelGroup.indexOf(f.getChannelGroup());
				radioClearFlag2 = true;
				rg2.check(rg2.getChildAt(id1).getId());
				radioClearFlag2 = false;
				radioClearFlag = true;
				((RadioGroup)sm.findViewById(R.id.function)).check(-1);
				radioClearFlag = false;
			}
		}
	}
	
	// 活动隐藏
	protected void onMoveBackground()
	{	
		super.onMoveBackground();
		// 把消息广播接收器反注册
		unregisterEventBroadcastListener();
		// 重新显示系统服务通知
		if (getApplicationObj().isActivated())
		{
			((MainApplication)getApplicationObj()).startSystemService("notify");
			// 设置中打开悬浮窗时在后台显示
			if (FloatService.ISINDESKTOP)
				((MainApplication)getApplicationObj()).startSystemService("floatwindow");
		}
	}
	
	// 系统销毁前保存状态时调用
	protected void myOnSaveInstanceState(Bundle outState)
	{
		super.myOnSaveInstanceState(outState);
		isSystemDestory = true; // 表明是由系统调用给出的销毁标识
	}
	
	// 活动销毁
	protected void myOnDestroy()
	{	
		// 系统销毁则清除应用保留的命令和Activity数据
		if (isSystemDestory)
		{
			// 清除Application 命令和ActivityData
			getApplicationObj().storeCurrentCommand(null);
			getApplicationObj().storeActivityData(null);
		}
		// 把消息广播接收器反注册
		unregisterEventBroadcastListener();
		// 去除事件监听器
		EventManager.getInstance().removeEventListener(this);
	}
	
	// 注册消息广播接收器
	private void registerEventBroadcastListener()
	{
		// 新建IntentFilter并添加Action
		IntentFilter filter = new IntentFilter(SystemService.ACTION_UPDATE_EVENT);
		// 新建广播接收器创建事件通知器
		m_broadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(getApplicationObj().isActivated())
				{
					EventManager.getInstance().informListener();
				}
			}
		};
		// 注册BroadcastReceiver
		registerReceiver(m_broadcastReceiver, filter);
	}
	
	// 反注册广播广播接收器
	private void unregisterEventBroadcastListener()
	{
		if(m_broadcastReceiver != null)
		{
			unregisterReceiver(m_broadcastReceiver);
			m_broadcastReceiver = null;
		}
	}
	
	// 按键检测(主要用于通过MENU触发SliddingMenu展示)
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		// menu键
		if(keyCode == KeyEvent.KEYCODE_MENU && sm.isSlidingEnabled())
		{
			sm.toggle();
		}
		// 当进入应用初始命令界面,禁止返回键
		if("COMMAND_WELCOME".equals(getCommandTransferManager().getCurrentFragment().getCommand().getCommandName()))
		{
			
		}
		// 当进入发表新消息时,判定 返回键==》点击取消按钮
		else if("COMMAND_NEW_MSG".equals(this.getCommandTransferManager().getCurrentFragment().getCommand().getCommandName()) && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			final Dialog d = new Dialog(this, R.style.MsgDialog);
			ViewGroup vg = (ViewGroup) LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.dialog_function_detail_message, null);
			((TextView)vg.findViewById(R.id.message)).setText("确定离开编辑?");
			((TextView)vg.findViewById(R.id.name)).setText("提示");
			vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						d.dismiss();
						getCommandTransferManager().previous();
					}
				});
			vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					d.dismiss();
				}
			});
			d.setContentView(vg);
			d.show();
		}
		// 当进入个人信息界面,切换返回键行为 ==》非滑动菜单显示返回  滑动界面显示,则关闭滑动界面
		else if("COMMAND_PERSONALINFO".equals(this.getCommandTransferManager().getCurrentFragment().getCommand().getCommandName()) && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if(!sm.isMenuShowing())
			{
				sm.showMenu();
			}
			else
			{
				result = super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	// 处理事件
	@Override
	public void handleEvent()
	{
		final TextView t1 = (TextView)sm.findViewById(R.id.article_tip);
		final TextView t2 = (TextView)sm.findViewById(R.id.share_tip);
		int article = EventManager.getInstance().getUnreadMsgCommentEvent().size();
		int share = EventManager.getInstance().getUnreadShareEvents().size() + EventManager.getInstance().getUnreadSharedCommentEvent().size();
		// 处理收藏评论信息通知
		if(article == 0)
		{
			t1.setText(article + "");
			t1.setVisibility(View.GONE);
		}
		else if (article > 0 && article < 10)
		{
			t1.setText(article + "");
			t1.setVisibility(View.VISIBLE);
		}
		else if (article >= 10)
		{
			t1.setText("9+");
			t1.setVisibility(View.VISIBLE);
		}
		// 处理分享评论信息通知
		if(share == 0)
		{
			t2.setText(share + "");
			t2.setVisibility(View.GONE);
		}
		else if (share > 0 && share < 10)
		{
			t2.setText(share + "");
			t2.setVisibility(View.VISIBLE);
		}
		else if (share >= 10)
		{
			t2.setText("9+");
			t2.setVisibility(View.VISIBLE);
		}
	}
	
	// 初始化滑动菜单
	public void initSlidingMenu() {
		sm = new SlidingMenu(this);
		sm.setMode(SlidingMenu.LEFT);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		sm.setBehindScrollScale(0);
		sm.setMenu(R.layout.slidingmenu_main_left1);	
		/******************   滑动菜单左边部分   ********************/
		// Radio选择功能
		final RadioGroup radioGroup = (RadioGroup) sm.findViewById(R.id.function);
		// 功能Radio选择器
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// flag1 置为false时才能进入
				if(!radioClearFlag)
				{
					// cancel flag2
					radioClearFlag2 = true;
					((RadioGroup)sm.findViewById(R.id.channel)).check(-1);
					radioClearFlag2 = false;
					RadioButton rb=(RadioButton)sm.findViewById(checkedId);
					if(rb.getText().equals("    我的收藏"))
					{
						getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_ARTICLE_LIST"));
						sm.showContent();
					}
					else if(rb.getText().equals("    收到分享"))
					{
						getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_ARTICLE_SHARE_LIST"));
						sm.showContent();
					}
					else if(rb.getText().equals("    通讯录"))
					{
						getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_CONTACT_LIST"));
						sm.showContent();
					}
				}
			}
		});
		// 个人信息监听
		sm.findViewById(R.id.personal_info).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				radioClearFlag = true;
				radioGroup.check(-1);
				radioClearFlag = false;
				// cancel flag2
				radioClearFlag2 = true;
				((RadioGroup)sm.findViewById(R.id.channel)).check(-1);
				radioClearFlag2 = false;
				getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_PERSONALINFO"));
				sm.showContent();
			}
		});
		// 更多按钮监听用于弹出popupMenu
		sm.findViewById(R.id.more_menu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ViewGroup view = (ViewGroup)LayoutInflater.from(getApplicationContext()).inflate(R.layout.popu_sm_more1, null);
				final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// 刷新按钮事件
				view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						window.dismiss();
						sm.showContent();
						getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_MENU2_REFRESH"));
					}
				});
				// 设置按钮事件
				view.findViewById(R.id.setting).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						window.dismiss();
						radioClearFlag = true;
						radioGroup.check(-1);
						radioClearFlag = false;
						// cancel flag2
						radioClearFlag2 = true;
						((RadioGroup)sm.findViewById(R.id.channel)).check(-1);
						radioClearFlag2 = false;
						getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_SETTING"));
						sm.showContent();
					}
				});
				// 退出按钮事件
				view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						window.dismiss();
						sm.showContent();
						// 弹出框确定是否退出
						new AlertDialog.Builder(MainActivity1.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("提示").setMessage("确认退出?")
							.setPositiveButton("确定", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// 退出
									getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_SYSTEM_QUIT"));
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which){}
							}).show();
					}
				});
				// 菜单显示位置
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				window.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
				window.setOutsideTouchable(true);
				window.setFocusable(true);
				window.showAsDropDown(v, v.getWidth()*(-2), v.getHeight()*(-4));
			}
		});
	}
	
	// 初始化频道列表
	public void initChannelList()
	{
		if(sm != null && channel == null)
		{
			@SuppressWarnings("unchecked")
			List<ChannelGroupEntity> channelGroup = (List<ChannelGroupEntity>) ChannelManager.getInstance().getAllChannelGroup().getData();
			channel = (RadioGroup) sm.findViewById(R.id.channel);
			for(int i=0;i<channelGroup.size();i++)
			{
				final RadioButton rdBtn = new RadioButton(this);
				rdBtn.setTag(channelGroup.get(i));
				rdBtn.setBackgroundResource(R.drawable.sm_radiobutton_btn);
				rdBtn.setButtonDrawable(android.R.color.transparent);
				Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_article_channel);
				drawableLeft.setBounds( 0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
				rdBtn.setCompoundDrawables(drawableLeft, null, null, null);
				rdBtn.setText("    "+channelGroup.get(i).title);
				rdBtn.setTextColor(getResources().getColor(R.color.white));
				rdBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				rdBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.sm_channel_radiobutton_padding_left), 0, 0, 0);
				rdBtn.setGravity(Gravity.CENTER_VERTICAL);
				channel.addView(rdBtn,-1,getResources().getDimensionPixelSize(R.dimen.sm_channel_radiobutton_height));
			}
			channel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					if(!radioClearFlag2)
					{
						radioClearFlag = true;
						((RadioGroup)sm.findViewById(R.id.function)).check(-1);		
						radioClearFlag = false;
						RadioButton r = (RadioButton) group.findViewById(checkedId);
						getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_CHANNEL"), (ChannelGroupEntity)r.getTag()); 
						sm.showContent();
					}
				}
			});
			// 默认选中第一个频道组项目
			int id = channel.getChildAt(0).getId();
			radioClearFlag2 = true;
			channel.check(id);
			radioClearFlag2 = false;
		}
	}
	
	// 初始化个人信息
	public void initPersonalInfo()
	{
		if(sm != null)
		{
			UserEntity u = UserManager.getInstance().getUser();
			((TextView)sm.findViewById(R.id.personal_name)).setText(u.m_firstName);
			// 取用户profile中的HeadIconUrl展示头像
			ImageLoader.getInstance().displayImage(UserManager.getInstance().getUserProfile().head.headUrl50, (ImageView)sm.findViewById(R.id.personal_icon), options);
		}
	}
	
	// 获取滑动菜单
	public SlidingMenu getSlidingMenu()
	{
		return sm;
	}
	
	// 设置behind布局
	public void setBehindsRG()
	{
		RadioGroup rg = (RadioGroup)sm.findViewById(R.id.function);
		RadioGroup rg2 = (RadioGroup)sm.findViewById(R.id.channel);
		radioClearFlag2 = true;
		rg2.check(rg2.getChildAt(0).getId());
		radioClearFlag2 = false;
		radioClearFlag = true;
		rg.check(-1);
		radioClearFlag = false;
	}
	
	private class ChannelListAdapter extends BaseAdapter
	{
		private List<ChannelGroupEntity> group = null;

        public ChannelListAdapter()
        {
        	@SuppressWarnings("unchecked")
			List<ChannelGroupEntity> g = (List<ChannelGroupEntity>) ChannelManager.getInstance().getAllChannelGroup().getData();
        	group = g;
        }
        
        @Override
        public int getCount()
        {
    		return group.size();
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
        	// 初始化频道实体
        	View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.row_channel_list_item, null);
        	((TextView)view.findViewById(R.id.row_name)).setText(group.get(position).title);
            return view;
        }
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_main1;
	}
}
