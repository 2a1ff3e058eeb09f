/*
 * Base for the program's applications that wraps the system manager's login, activation and
 * logout. After a successful login it stores the auto-login choice and the remembered user list
 * through the configure manager, which it casts to MsgConfigureManager. A failed login changes no
 * stored setting. Logout always clears the server service, deactivates first, and only logs out
 * when deactivation succeeded.
 */
package com.melvalor.msg.system;

import com.melvalor.android.engine.application.UIFApplication;
import com.melvalor.android.engine.application.UIFSystemManager;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.UserAndPws;
import com.melvalor.msg.entity.UserEntity;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.util.Utility;

public abstract class MsgApplication extends UIFApplication
{

    public MsgApplication(UIFSystemManager man)
    {
        super(man);
    }

    /**
     *功能描述    用户登录，成功后保存自动登录设置和用户列表
     * @param user 用户名
     * @param pwr 密码
     * @param autoLogin 是否自动 登录
     * @param rememberPW 是否记住密码
     * @return 登录结果
     */
    public UIFServiceData login(String user, String pwr, boolean autoLogin,
            boolean rememberPW)
    {

        boolean isConnected = Utility.isConnected(this.getActivity());
        //登录验证
        UserEntity userEntity = new UserEntity();
        userEntity.m_userName = user;
        userEntity.m_password = pwr;
        // Everything below runs only when this result reports success, so a rejected user never
        // overwrites the auto-login setting or the user list.
        UIFServiceData data = getSystemManager().login(userEntity);
        if (UIFErrorManager.isSuccess(data))
        {
            MsgConfigureManager configureMan = (MsgConfigureManager) getConfigureManager();

            //设置自动登录
            if (autoLogin)
            {
                configureMan.setAutoLogin(user, pwr);
            }
            else
            {
                configureMan.setNotAutoLogin();
            }
            //是否保存密码，若记住密码则保存
            String password = null;
            if (rememberPW)
            {
                password = pwr;
            }
            //将登录信息保存到用户列表中
            UserAndPws users = (UserAndPws) getConfigureManager()
                    .getObjectAttribute(MsgConfigureManager.DATA_USERS,
                            UserAndPws.class);
            // The list is read, extended and written back under the same DATA_USERS key, so
            // earlier users are kept.
            users.addUser(user, password);
            getConfigureManager().putObjectAttribute(MsgConfigureManager.DATA_USERS, users);
            // A single commit is issued after both the auto-login setting and the user list have
            // been updated.
            getConfigureManager().commit();
        }
        return data;
    }

    public UIFServiceData activate()
    {
        return getSystemManager().activate(this);
    }

    public UIFServiceData logout()
    {
        UIFServiceData data = getSystemManager().deActivate();
        // The server service is cleared whatever deActivate returned. A failed deactivation's
        // result is returned unchanged, without calling logout.
        ServerService.getInstance().clear();
        if (UIFErrorManager.isSuccess(data))
        {
            data = getSystemManager().logout();
        }
        return data;
    }

}
