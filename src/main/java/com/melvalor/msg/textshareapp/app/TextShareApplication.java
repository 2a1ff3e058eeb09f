/*
 * Runs the text-share application inside the shared system. It builds its command manager from the
 * main app's command provider, loads only the favourite groups and contacts on activation, and
 * clears those managers when it is deactivated. doActivate initialises each manager at most once
 * and stops at the first failed init, handing that failure back to the caller.
 */
package com.melvalor.msg.textshareapp.app;

import com.melvalor.android.engine.application.UIFApplicationStatusTransitException;
import com.melvalor.android.engine.application.UIFSystemManager;
import com.melvalor.android.engine.command.UIFCommandManager;
import com.melvalor.android.engine.entity.UIFLazyEntityManager;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.mainapp.app.MainCommandProvider;
import com.melvalor.msg.manager.ContactManager;
import com.melvalor.msg.manager.LocalContactManager;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.system.MsgApplication;

/**
 * 文本分享应用：命令来自MainCommandProvider，激活时只加载分享界面需要的分组和联系人
 */
public class TextShareApplication extends MsgApplication
{
    public TextShareApplication(UIFSystemManager man)
    {
        // super must store the system manager first, because the next line reads the error manager
        // from it.
        super(man);
        // 初始化命令管理器
        this.setCommandManager(new UIFCommandManager(this.getSystemManager().getErrorManager()));
        // Runs after setCommandManager, so getCommandManager already returns the new manager,
        // which this call fills from the provider's command table.
        this.getCommandManager().init(new MainCommandProvider());
    }

    /**
     * The body is empty and never throws, so this application never refuses a status change.
     */
    @Override
    public void onSystemStatusWillChanged(int oldstatus, int newstatus) throws UIFApplicationStatusTransitException
    {
    }

    @Override
    public void doDeActivate()
    {
        // 只在整个系统去激活时调用，此时主应用也同时去激活
        LocalContactManager.getInstance().clear();
        ContactManager.getInstance().clear();
        MsgManager.getInstance().clear();
        UIFLazyEntityManager.getInstance().releaseAll();
    }

    @Override
    public UIFServiceData doActivate()
    {
        // Starts as success so that activation reports success when both managers are already
        // initialised and no init runs; otherwise the result of the last init that ran is
        // returned.
        UIFServiceData data = UIFErrorManager.createSuccessServiceData();
        // 收藏分组
        if (!MsgManager.getInstance().isInited())
        {
            data = MsgManager.getInstance().init();
            if (!UIFErrorManager.isSuccess(data))
            {
                return data;
            }
        }
        // 联系人
        if (!ContactManager.getInstance().isInited())
        {
            data = ContactManager.getInstance().init();
            if (!UIFErrorManager.isSuccess(data))
            {
                return data;
            }
        }
        LocalContactManager.getInstance().init();
        return data;
    }

    @Override
    public String getApplicationName()
    {
        return "TEXTSHARE_APPNAME";
    }
}
