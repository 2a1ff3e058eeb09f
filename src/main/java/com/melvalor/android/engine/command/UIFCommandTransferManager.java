/*
 * Runs page-navigation commands for one activity by swapping fragments in a single body container
 * through the support FragmentManager. Each public entry point wraps its request in a
 * UIFCommandTransferInfo tagged 100, 200, 300 or 400 and passes it to preCommand. preCommand fires
 * the start event and parks the request when transfers are locked. If not parked, a private do*
 * method replaces or pops fragments, and postCommand then reports the result to the log and
 * listeners. The current fragment and its previous-fragment links track the back stack, and
 * resumeHangTransfer replays a parked request through command(ctf).
 */
package com.melvalor.android.engine.command;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.android.engine.log.UIFLogManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * 页面跳转管理器，定义页面跳转的过程
 *
 */
public class UIFCommandTransferManager {
	
    /** =========================================
     * 定义基本的静态常量  
     */
	
	public static final String FRAGMENT_BODY_CONTAINER_TAG = "fragment_body_container";
	
	/** =========================================
     * 定义对象变量  
     */
	
	/** 视图容器 */
	private UIFApplicationActivity m_activity=null; 
	
	/** 命令管理器 */
	private UIFCommandManager m_commandManager=null; 
	
	/** 日志管理器 */
	private UIFLogManager m_logManager=null; 
	
	/** Fragment所在的Container */
	private int m_fragmentContainerId=-1;
	
	/** 当前的Fragment */
	private UIFBodyFragment m_currentFragment=null;
	
	/** 是否允许跳转 */
	private boolean m_allowTransfer=true;

	/** 不允许跳转的时候，命令暂时挂起，并在允许跳转以后恢复执行 */
	private UIFCommandTransferInfo m_transferCommandInfo=null;
	
	/** 事件处理监听器的列表，可以处理所有Fragment的消息 */
	private List<UIFCommandTransferEventListener> listeners=null;
	
	/** 是否正在清理BackStack */
	private boolean m_isClearStack=false;

	/** 
	 * 构造函数
	 * @param cmgr
	 * @param activity
	 * @param logManager
	 */
	public UIFCommandTransferManager(UIFCommandManager cmgr,UIFApplicationActivity activity,UIFLogManager logManager){
		m_activity=activity;
		m_commandManager=cmgr;
		m_logManager=logManager;
		// Created here so listeners can be registered before the first command fires any event.
		listeners=new ArrayList<UIFCommandTransferEventListener>();
	}	
	
	/**
	 * 获取视图容器
	 * @return
	 */
	protected UIFApplicationActivity getActivity(){
		return m_activity;
	}
	
	/**
	 * 获取命令管理器
	 */
	protected UIFCommandManager getCommandManager(){
		return m_commandManager;
	}
	
	/**
	 * 获取日志管理器
	 */
	protected UIFLogManager getLogManager(){
		return m_logManager;
	}
	
	/**
	 * 获取错误处理器
	 */
	protected UIFErrorManager getErrorManager(){
		// Looked up through the activity on every call rather than cached.
		return getActivity().getSystemManager().getErrorManager();
	}
	
	/**
	 * 获取当前页面
	 * @return Fragment
	 */
	public UIFBodyFragment getCurrentFragment(){
		return m_currentFragment;
	}
	

	/**
	 * 设置当前页面
	 * @param frag
	 */
	public void setCurrentFragment(UIFBodyFragment frag){
		m_currentFragment=frag;
	}
	
	/**
	 * 获取Fragment的Page容器
	 * @return 容器的ID
	 */
	private int getFragmentContainer(){
		// -1 means the id has not been looked up yet. The first call searches the content view for
		// the view tagged FRAGMENT_BODY_CONTAINER_TAG and caches its id, so that view must exist
		// by then.
		if(m_fragmentContainerId==-1){
			View v=getActivity()
					.getWindow().getDecorView().findViewById(android.R.id.content)
					.findViewWithTag(FRAGMENT_BODY_CONTAINER_TAG);
			m_fragmentContainerId=v.getId();
		}
		return m_fragmentContainerId;
	}
	
	/**
	 * 命令执行前的处理，不允许跳转时挂起命令
	 * @param ctf 要执行的命令
	 * @return 是否可以执行命令
	 */
	protected boolean preCommand(UIFCommandTransferInfo ctf){
		// 触发命令开始事件
		startTransferEvent(ctf);
		
		// 跳转过程中是不允许继续跳转的，所以要过滤掉也许存在的二次跳转操作
		if(m_allowTransfer==false){
			// There is a single parking slot, so a later blocked request overwrites an earlier
			// one. Listeners have already received onStartTransfer for it and will next get
			// onHungTransfer.
			m_transferCommandInfo=ctf;				
			// 触发命令被挂起事件
			hungTransferEvent(ctf);
			// The caller skips the do* step but still calls postCommand(false).
			return false;
		}	
		
		return true;
	}
	
	/**
	 * 命令执行后的处理
	 * @param istransfered 命令是否已执行
	 */
	protected void postCommand(boolean istransfered){
		// 触发命令完成
		finishTransferEvent(istransfered);
	}
	
	/**
	 * 执行一个指定的命令
	 * @param commandName 要执行命令的名称
	 */
	public void command(String commandName){
		this.command(commandName,null);
	}
	
	/**
	 * 执行一个指定的命令
	 * @param commandName 要执行命令的名称
	 * @param data 要附带给命令的数据
	 */
	public void command(String commandName,Object data){
		// 构造命令
		UIFCommandTransferInfo ctf=new UIFCommandTransferInfo();
		// Type 100 lets command(ctf) replay this request through this overload.
		ctf.m_commandType=100;
		ctf.m_commandName=commandName;
		ctf.m_data=data;
		
		// 执行命令
		boolean istransfered=false;
		if(preCommand(ctf)){
			// 预命令处理成功，则执行命令
			this.doCommand(commandName, data);
			istransfered=true;
		}
		
		// 进行后命令处理
		postCommand(istransfered);
	}	
		/**
		 * 执行一个指定的命令
		 * @param commandName 要执行命令的名称
		 * @param data 要附带给命令的数据
		 */
		private void doCommand(String commandName,Object data){
			// 获取命令
			UIFCommand command=getCommandManager().getCommand(commandName);

			// 根据命令的类型，执行不同跳转动作
			switch(command.getType())
			{
			// 并联矩阵，直接切换
			case 0:
				// Type 0 clears the whole back stack, so the new page becomes a root page. Type 1
				// pushes the new page on top of the current one. Any other type changes nothing,
				// yet the caller still reports the command as transferred.
				switchToCommand(commandName,data);
				break;			
			// 串联矩阵，进行嵌套切换
			case 1:
				nextToCommand(commandName,data);
				break;
			}
		}
	
	/**
	 * 执行一个指定的命令
	 * @param commandName 要执行命令的名称
	 * @param commandType 命令的跳转类型
	 * @param data 要附带给命令的数据
	 */
	public void command(String commandName,int commandType,Object data){
		UIFCommandTransferInfo ctf=new UIFCommandTransferInfo();
		// Type 200 keeps the caller's transfer type in m_transferType so that a replay can pass it
		// back.
		ctf.m_commandType=200;
		ctf.m_commandName=commandName;
		ctf.m_transferType=commandType;
		ctf.m_data=data;
		
		boolean istransfered=false;
		if(preCommand(ctf)){
			// 预命令处理成功，则执行命令
			this.doCommand(commandName,commandType,data);
			istransfered=true;
		}
		
		// 进行后命令处理
		postCommand(istransfered);
	}
		
		/**
		 * 执行一个指定的命令
		 * @param commandName 要执行命令的名称
		 * @param commandType 命令的跳转类型
		 * @param data 要附带给命令的数据
		 */
		private void doCommand(String commandName,int commandType,Object data){

			// 根据命令的类型，执行不同跳转动作
			switch(commandType)
			{
			// 并联矩阵，直接切换
			case 0:
				switchToCommand(commandName,data);
				break;			
			// 串联矩阵，先出栈，然后再切换
			case 1:
				// Here type 1 replaces the current page in place instead of nesting, unlike type 1
				// in the name-only overload.
				popAndMoveToCommand(commandName,data);
				break;
			}
		}
	
	
	/**
	 * 返回上一页面
	 */	
	public void previous(Object data){
		// 生成命令
		UIFCommandTransferInfo ctf=new UIFCommandTransferInfo();
		// Type 300 replays through previous(data).
		ctf.m_commandType=300;
		ctf.m_data=data;
		
		// 执行命令
		boolean istransfered=false;
		if(preCommand(ctf)){
			// 预命令处理成功，则执行命令
			this.doPrevious(data);
			istransfered=true;
		}
		
		// 进行后命令处理
		postCommand(istransfered);
	}
	
		/**
		 * 返回上一页面
		 */	
		private void doPrevious(Object data){
			// The previous page receives the data keyed by the command name of the page being
			// left. If there is no previous page, nothing moves, but postCommand(true) still
			// fires.
			UIFBodyFragment preFragment=m_currentFragment.getPreviousFragment();
			if(preFragment!=null){
				preFragment.setData(m_currentFragment.getCommand().getName(),data);	
				setCurrentFragment(preFragment);		
				getActivity().getSupportFragmentManager().popBackStack();
			}
		}
	
	/**
	 * 返回前一个页面
	 */
	public void previous(){
		//生成命令
		UIFCommandTransferInfo ctf=new UIFCommandTransferInfo();
		// Type 400 replays through previous().
		ctf.m_commandType=400;
		
		// 执行命令
		boolean istransfered=false;
		// Starts true so that a parked request still gets its finish event.
		boolean alive=true;
		if(preCommand(ctf)){
			// 预命令处理成功，则执行命令
			alive=this.doPrevious();
			istransfered=true;
		}
		
		// 进行后命令处理
		if(alive==true){
			postCommand(istransfered);
		}
	}
		
		/**
		 * 返回前一个页面
		 * @return boolean 程序是否存活
		 */		
		private boolean doPrevious(){
			boolean result=true;
			// A page with no previous fragment is a root page, so going back from it finishes the
			// activity.
			if(m_currentFragment.getPreviousFragment()!=null){
		        FragmentManager fragmentManager=getActivity().getSupportFragmentManager();
				fragmentManager.popBackStack();
				// m_currentFragment still refers to the page being left here, so this reads that
				// page's predecessor.
				setCurrentFragment(m_currentFragment.getPreviousFragment());
			}else{
				getActivity().finish();
				result=false;
			}
			return result;
		}
	
	/**
	 * 直接跳转到指定的页面，并重置整个页面堆栈
	 * @param commandName 要执行命令的名称
	 * @param data 要附带给命令的数据
	 */
	public void restore(String commandName,List data){
		// 输出日志
		this.getLogManager().logMessage(new UIFCommandTransferLogProvider(4), new Object[]{commandName});

		// 清理掉Fragment的回退管理器
		clearFragmentBackStack();
		
		// 直接切换页面
		UIFCommand command=getCommandManager().getCommand(commandName);
		UIFBodyFragment fragment=createFragment(command);
		fragment.restoreData(data);
		
        FragmentManager fragmentManager=getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
		fragmentTransaction.replace(getFragmentContainer(), fragment);
		fragmentTransaction.commit();
		
		//设置新的上一页面
		fragment.setPreviousFragment(null);
		setCurrentFragment(fragment);
		
		// 触发命令完成事件
		this.postCommand(true);
	}
	
	/**
	 * 执行一个指定的命令
	 * @param ctf
	 */
	public void command(UIFCommandTransferInfo ctf){
		// A null request or an unknown type is ignored. A replay goes back through preCommand, so
		// it can be parked again if transfers were locked in the meantime.
		if(ctf!=null){
			switch(ctf.m_commandType)
			{
			// 执行指定命令
			case 100:
				this.command(ctf.m_commandName,ctf.m_data);
				break;
			case 200:
				this.command(ctf.m_commandName,ctf.m_transferType,ctf.m_data);
				break;
			case 300:
				this.previous(ctf.m_data);
				break;
			case 400:
				this.previous();
				break;
			}
		}
	}

		
	/**
	 * 出栈并转移到指定页面上
	 * @param commandName 要执行命令的名称
	 * @param data 要附带的数据
	 */
	private void popAndMoveToCommand(String commandName,Object data){
		FragmentManager fragmentManager=getActivity().getSupportFragmentManager();
		fragmentManager.popBackStack();
		
		// The count is read after the pop is requested. When it is 0, the replacement is not added
		// to the back stack.
		int counter=fragmentManager.getBackStackEntryCount();
        
        // 转移当前命令
        UIFCommand command=getCommandManager().getCommand(commandName);
		UIFBodyFragment fragment=createFragment(command);
		// The new page takes the left page's place in the chain. For example, with A then B,
		// moving to C gives C the previous page A, so going back from C returns to A.
		fragment.setPreviousFragment(m_currentFragment.getPreviousFragment());	
		fragment.setData(m_currentFragment.getCommand().getName(),data);
		
		FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
		fragmentTransaction.replace(getFragmentContainer(), fragment);
		if(counter!=0){
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.commit();
		
		// 设置当前页面
		setCurrentFragment(fragment);
	}
	
	
	/**
	 * 转移到指定页面上
	 * @param commandName 要执行命令的名称
	 */
	private void switchToCommand(String commandName){
		// 清理掉之前的Fragment
		clearFragmentBackStack();
        
        // 开辟新的Fragment
        UIFCommand command=getCommandManager().getCommand(commandName);
		UIFBodyFragment fragment=createFragment(command);
		
        FragmentManager fragmentManager=getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
		fragmentTransaction.replace(getFragmentContainer(), fragment);
		fragmentTransaction.commit();
		
		// 设置当前页面
		fragment.setPreviousFragment(null);
		setCurrentFragment(fragment);
	}
	
		/**
		 * 转移到指定页面上
		 * @param commandName 要执行命令的名称
		 * @param data 要附带的数据
		 */
		private void switchToCommand(String commandName,Object data){
	        // 转移当前命令
	        UIFCommand command=getCommandManager().getCommand(commandName);
	        UIFBodyFragment fragment=createFragment(command);
	        
			// With no current page, such as the first page of the app, setData receives a null
			// source name.
			String pid=null;
			if(m_currentFragment!=null){
				fragment.setData(m_currentFragment.getCommand().getName(), data);		
			}else{
				fragment.setData(pid, data);	
			}
			
			// 清理掉之前的Fragment
			clearFragmentBackStack();
			
	        FragmentManager fragmentManager=getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
			fragmentTransaction.replace(getFragmentContainer(), fragment);
			fragmentTransaction.commit();
			
			// 设置当前页面
			fragment.setPreviousFragment(null);
			setCurrentFragment(fragment);
		}
	
	/**
	 * 开辟新Fragment跳转到指定的页面上，并保存当前Fragment
	 * @param commandName 要执行命令的名称
	 * @param data 要附带的数据
	 */
	private void nextToCommand(String commandName,Object data){
        UIFCommand command=getCommandManager().getCommand(commandName);
		UIFBodyFragment fragment=createFragment(command);
        
		// Requires a current page. Its command name becomes the data key, and the page itself
		// becomes the back target.
		fragment.setPreviousFragment(m_currentFragment);	
		fragment.setData(m_currentFragment.getCommand().getName(),data);
		
		FragmentManager fragmentManager=getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
		fragmentTransaction.replace(getFragmentContainer(), fragment);
		// Recording the transaction on the back stack is what lets popBackStack in previous return
		// to the page below.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
        
		setCurrentFragment(fragment);
	}
	
	/**
	 * 生成Fragment对象
	 * @param command
	 * @return Fragment
	 */
	private UIFBodyFragment createFragment(UIFCommand command){
		try{
			UIFBodyFragment fragment;
			// Uses the first public constructor with exactly two parameters and calls it with
			// (command, activity). Any exception, including none being found, is sent to the error
			// manager, and a failure fragment is returned, so callers never get null.
			Constructor[] cons=command.getFragmentClass().getConstructors();
			for(int i=0;i<cons.length;i++){
				if(cons[i].getParameterTypes().length==2){
					fragment=(UIFBodyFragment)cons[i].newInstance(command,getActivity());
					return fragment;
				}
			}
			throw new Exception("No suitable Contstructor exists");
		}catch(Exception e){
			// 通知错误处理器
			getErrorManager().handleException("UIFCommandErrorHandler.DATA", e, command);
			
			// 生成错误显示用Fragment
			return new UIFFragmentCreationFailureFragment(command,getActivity());
		}
	}	
	
	/**
	 * 判断是否允许跳转
	 * @return false 锁定跳转，true 解开跳转
	 */
	public boolean isAllowTransfer(){
		return m_allowTransfer;
	}
	
	/**
	 * 设置是否允许跳转
	 * @param allow false 锁定跳转，true 解开跳转
	 */
	public void setIsAllowTransfer(boolean allow){
		m_allowTransfer=allow;
	}
	
	public boolean hasTransferHang(){
		// True only while transfers are locked and a request is parked.
		return (m_allowTransfer==false)&&(m_transferCommandInfo!=null);
	}
	
	/**
	 * 恢复挂起的命令
	 */
	public void resumeHangTransfer(){
		// 在日志管理器中输出信息
		this.getLogManager().logMessage(new UIFCommandTransferLogProvider(3), new Object[]{m_transferCommandInfo});
		
		if(this.hasTransferHang()){
			// 清除标记
			UIFCommandTransferInfo ctf=m_transferCommandInfo;
			// Transfers are unlocked and the slot cleared before the replay, so preCommand lets
			// the request run instead of parking it again.
			setIsAllowTransfer(true);
			clearHangTransfer();
			
			// 恢复命令
			this.command(ctf);
		}
		
	}
	
	/**
	 * 清理挂起的命令
	 */
	public void clearHangTransfer(){
		// Clearing the parked request also unlocks transfers.
		setIsAllowTransfer(true);
		m_transferCommandInfo=null;
	}
	
	/**
	 * 执行命令，不用做前处理
	 * @param ctf
	 */
	private void doCommand(UIFCommandTransferInfo ctf){
		// Dispatches on the same type codes as command(ctf) but calls the do* methods directly,
		// with no lock check and no events.
		if(ctf!=null){
			switch(ctf.m_commandType)
			{
			// 执行指定命令
			case 100:
				this.doCommand(ctf.m_commandName,ctf.m_data);
				break;
			case 200:
				this.doCommand(ctf.m_commandName,ctf.m_transferType,ctf.m_data);
				break;
			case 300:
				this.doPrevious(ctf.m_data);
				break;
			case 400:
				this.doPrevious();
				break;
			// 其他命令暂不处理	
			}
		}
	}
	
	/**
	 * 注册事件处理监听器
	 * @param listener 事件处理监听器
	 */
	public void registerEventListener(UIFCommandTransferEventListener listener){
		// Duplicates are allowed, and a listener added twice receives each event twice.
		// List.remove drops only the first match.
		listeners.add(listener);
	}
	
	/**
	 * 解除注册事件处理监听器
	 * @param listener 事件处理监听器
	 */
	public void unregisterEventListener(UIFCommandTransferEventListener listener){
		listeners.remove(listener);
	}
	
	/**
	 * 触发开始对整个消息进行处理的捕获事件
	 */
	private void startTransferEvent(UIFCommandTransferInfo ctf){
		// 在日志管理器中输出信息
		this.getLogManager().logMessage(new UIFCommandTransferLogProvider(0), new Object[]{ctf});
		
		// 回调执行监听器
		for(int i=0;i<listeners.size();i++){
			// Listeners are called in registration order, after the log message.
			listeners.get(i).onStartTransfer(ctf);
		}
	}	
	
	/**
	 * 触发完成对整个消息进行处理的捕获事件
	 * @param result 执行结果
	 */
	private void finishTransferEvent(boolean result){
		// 在日志管理器中输出信息
		this.getLogManager().logMessage(new UIFCommandTransferLogProvider(1), new Object[]{String.valueOf(result)});
		
		// 回调执行监听器
		for(int i=0;i<listeners.size();i++){
			listeners.get(i).onFinishTransfer(result);
		}
	}
	
	/**
	 * 触发挂起命令的捕获事件
	 * @param ctf 挂起命令的描述对象
	 */
	private void hungTransferEvent(UIFCommandTransferInfo ctf){
		// 在日志管理器中输出信息
		this.getLogManager().logMessage(new UIFCommandTransferLogProvider(2), null);
		
		// 回调执行监听器
		for(int i=0;i<listeners.size();i++){
			listeners.get(i).onHungTransfer(ctf);
		}
	}
	
	/**
	 * 判断是否正在清理BackStack
	 * @return boolean
	 */
	public boolean isClearingBackStack(){
		// True only while clearFragmentBackStack runs, so code triggered by those pops can tell a
		// bulk clear from a single back step.
		return m_isClearStack;
	}
	
	/**
	 * 清理掉Fragment的回退管理器
	 */
	private void clearFragmentBackStack(){
		m_isClearStack=true;
		FragmentManager fm=getActivity().getSupportFragmentManager();
	    // popBackStackImmediate runs each pop synchronously, so the count drops by one per pass
	    // until it reaches 0.
	    while(fm.getBackStackEntryCount()!=0){
	        fm.popBackStackImmediate();
	    }
	    m_isClearStack=false;
	}
}
