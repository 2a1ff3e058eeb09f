package com.melvalor.msg.mainapp.app;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.melvalor.android.engine.application.UIFApplicationStatusTransitException;
import com.melvalor.android.engine.application.UIFSystemManager;
import com.melvalor.android.engine.command.UIFCommandManager;
import com.melvalor.android.engine.entity.UIFLazyEntityManager;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.manager.ChannelManager;
import com.melvalor.msg.manager.ContactManager;
import com.melvalor.msg.manager.EventManager;
import com.melvalor.msg.manager.LocalContactManager;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.manager.ShareManager;
import com.melvalor.msg.system.MsgApplication;

/**
 * 应用管理类
 */
public class MainApplication extends MsgApplication 
{
	// 是否初始标识
	boolean m_isInited = false;
	// 构造函数
    public MainApplication(UIFSystemManager man)
    {
    	super(man);
    	// 初始化命令管理器
    	this.setCommandManager(new UIFCommandManager(this.getSystemManager().getErrorManager()));
    	// 准备命令管理器
    	prepareCommandManager();
    	// 命令提供者初始化
    	this.getCommandManager().init(new MainCommandProvider());
    }
    
    // 获取命令管理器
    public UIFCommandManager getCommandManager()
	{
    	if (!m_isInited) 
    	{
    		// 准备命令管理器
    		prepareCommandManager();
    	}
    	return super.getCommandManager();
	}
    
    // 准备命令管理器
    private void prepareCommandManager()
    {
    	if (this.getActivity() != null)
    	{
	    	m_isInited = true;
    	}
    	else
        {
            m_isInited = false;
        }
    }

    // 重启应用
    public UIFServiceData reload()
    {
        UIFServiceData data = this.getSystemManager().deActivate();
        if (UIFErrorManager.isSuccess(data))
        {
            data = this.getSystemManager().activate(this);
        }
        return data;
    }
	
    // 退出应用
    public UIFServiceData quit()
    {
		return super.logout();
	}

	@Override
    public void onSystemStatusWillChanged(int oldstatus, int newstatus) throws UIFApplicationStatusTransitException
    {

    }

    @Override
    public void doDeActivate()
    {
    	//停止后台服务(保证在登出时也会停止服务)
		this.stopSystemService();
    	//Manager类清除
    	EventManager.getInstance().clear();
    	LocalContactManager.getInstance().clear();
    	ShareManager.getInstance().clear();
    	ContactManager.getInstance().clear();
    	MsgManager.getInstance().clear();
    	ChannelManager.getInstance().clear();
    	//UIFEntityManager 清除	
    	UIFLazyEntityManager.getInstance().releaseAll();
    }

    @Override
    public UIFServiceData doActivate()
    {
    	//UIFEntityMananger初始化
    	//Manager类获取数据
    	//启动后台服务
    	UIFLazyEntityManager.getInstance().releaseAll();
	    UIFServiceData data = null;
	    
        data = UIFErrorManager.createSuccessServiceData();
	    if(UIFErrorManager.isSuccess(data))
	    {
	    	EventManager.getInstance().init();
	        if (!MsgManager.getInstance().isInited())
	        {
	        	data = MsgManager.getInstance().init();
		        if(!UIFErrorManager.isSuccess(data))
		        {
		        	return data;
		        }
	        }
	        if (!ContactManager.getInstance().isInited())
	        {
	        	data = ContactManager.getInstance().init();
		        if(!UIFErrorManager.isSuccess(data))
		        {
		        	return data;
		        }
	        }
	        if (!ShareManager.getInstance().isInited())
	        {
	        	data = ShareManager.getInstance().init();
		        if(!UIFErrorManager.isSuccess(data))
		        {
		        	return data;
		        }
	        }
	        if (!ChannelManager.getInstance().isInited())
	        {
	        	data = ChannelManager.getInstance().init();
		        if(!UIFErrorManager.isSuccess(data))
		        {
		        	return data;
		        }
	        }
	        LocalContactManager.getInstance().init();
	        // 初始化额时候 加载所有
	        EventManager.getInstance().achieveAllEvents();
	        
	    	//打开后台服务
	    	this.startSystemService("init");
	    }
		return data;
    }
    
    /**
     * 以指定命令启动系统服务
     * @param command 服务命令
     */
    public void startSystemService(String command)
    {
	    Intent intent = new Intent(getActivity(),SystemService.class);
	    intent.setAction(command);
	    intent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
	    getActivity().startService(intent);
    }
    
    /**
     * 停止服务
     */
    public void stopSystemService()
    {
    	if(!SystemService.isServiceStopped())
    	{
    		SystemService.requestStop();
	        Intent stopintent = new Intent(getActivity(),SystemService.class);
	        stopintent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
	        getActivity().stopService(stopintent);
	        // 等待服务关闭
	        while(!SystemService.isServiceStopped()){}
    	}
    }
	
	@Override
	public String getApplicationName()
	{
		return "MAIN_APPNAME";
	}
}
