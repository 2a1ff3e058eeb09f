/*
 * Stores the app's settings through the inherited attribute methods: the auto-login flag with its
 * user and password, the list of remembered users, and the release channel. Each setter writes its
 * attributes and then commits them together.
 */
package com.melvalor.msg.system;

import com.melvalor.android.engine.application.UIFSystemManager;
import com.melvalor.android.engine.config.UIFConfigureManager;
import com.melvalor.msg.entity.UserAndPws;

/**
 * 应用配置管理器：自动登录设置、登录过的用户列表和发布渠道
 */
public class MsgConfigureManager extends UIFConfigureManager
{
    // 是否自动登录(boolean)
    public static final String CONFIG_AUTOLOGIN = "CONFIG_AUTOLOGIN";
    // 自动登录的用户名和密码(String)
    public static final String CONFIG_AUTOLOGIN_USER = "CONFIG_AUTOLOGIN_USER";
    public static final String CONFIG_AUTOLOGIN_PW = "CONFIG_AUTOLOGIN_PW";
    // 登录过的用户列表(UserAndPws)
    public static final String DATA_USERS = "DATA_USERS";
    // 发布渠道(String)
    public static final String APP_CHANNEL = "APP_CHANNEL";

    public MsgConfigureManager(UIFSystemManager man)
    {
        super(man);
    }

    /**
     * 设置自动登录，并保存自动登录所用的用户名和密码
     */
    public void setAutoLogin(String user, String pw)
    {
        putBooleanAttribute(CONFIG_AUTOLOGIN, true);
        putStringAttribute(CONFIG_AUTOLOGIN_USER, user);
        putStringAttribute(CONFIG_AUTOLOGIN_PW, pw);
        commit();
    }

    /**
     * 取消自动登录，并清除保存的密码
     */
    public void setNotAutoLogin()
    {
        putBooleanAttribute(CONFIG_AUTOLOGIN, false);
        // The user name is kept, so getAutoLoginUser still returns the last auto-login user.
        putStringAttribute(CONFIG_AUTOLOGIN_PW, "");
        commit();
    }

    /**
     * 用户修改密码后，把为他保存的自动登录密码和用户列表中记住的密码改为新密码
     */
    public void changePassword(String user, String pw)
    {
        // The stored auto-login password changes only when auto-login is on and the user is the
        // saved one.
        if (getBooleanAttribute(CONFIG_AUTOLOGIN) && user.equals(getAutoLoginUser()))
        {
            putStringAttribute(CONFIG_AUTOLOGIN_PW, pw);
        }
        UserAndPws users = (UserAndPws) getObjectAttribute(DATA_USERS, UserAndPws.class);
        for (UserAndPws.UserPw u : users.getUsers())
        {
            // Only entries that remember a password are updated; entries stored with a null
            // password stay without one.
            if (user.equals(u.m_username) && u.m_password != null)
            {
                u.m_password = pw;
            }
        }
        // The changed list is written back under DATA_USERS before the single commit.
        putObjectAttribute(DATA_USERS, users);
        commit();
    }

    public String getAutoLoginUser()
    {
        return getStringAttribute(CONFIG_AUTOLOGIN_USER);
    }

    public String getAutoLoginPassword()
    {
        return getStringAttribute(CONFIG_AUTOLOGIN_PW);
    }
}
