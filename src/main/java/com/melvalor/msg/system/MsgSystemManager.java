/*
 * Lazily created singleton that sets up the engine's log, user, configure, error and
 * input-validation managers and registers the main, text-share and image-share applications. Login
 * goes through UserManager, and any failure has its data replaced with CODE_LOGIN_FAIL. The
 * version and release channel are read from the package manager through the main application's
 * activity, so that activity must already be set. The channel is cached in configuration and is
 * replaced only by a different manifest value ending in T.
 */
package com.melvalor.msg.system;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melvalor.android.engine.application.UIFSystemManager;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.log.UIFLogManager;
import com.melvalor.android.engine.user.UIFUser;
import com.melvalor.android.engine.user.UIFUserManager;
import com.melvalor.android.engine.validate.UIFInputValidationManager;
import com.melvalor.msg.imageshareapp.app.ImageShareApplication;
import com.melvalor.msg.mainapp.app.MainApplication;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.textshareapp.app.TextShareApplication;
import com.melvalor.msg.validation.MsgInputValidationProvider;

public class MsgSystemManager extends UIFSystemManager
{
    /**
     * Names used with getApplicationByName; getMetaData reads through the application registered
     * under APPNAME_MAIN.
     */
    public static final String APPNAME_MAIN = "MAIN_APPNAME";
    public static final String APPNAME_TEXTSHARE = "TEXTSHARE_APPNAME";
    public static final String APPNAME_IMAGESHARE = "IMAGESHARE_APPNAME";

    /**
     * Set by the first getInstance call and returned unchanged afterwards.
     */
    private static MsgSystemManager instance = null;

    /**
     * 功能描述    系统构造方法
     */
    private MsgSystemManager()
    {
        setLogManager(new UIFLogManager(this));

        UIFUserManager userManager = new UIFUserManager(this);
        setUserManager(userManager);

        // Registered as a MsgConfigureManager, which MsgApplication.login relies on when it casts
        // the configure manager.
        MsgConfigureManager configureManager = new MsgConfigureManager(this);
        setConfigureManager(configureManager);

        UIFErrorManager errorManager = new UIFErrorManager(this);
        setErrorManager(errorManager);

        UIFInputValidationManager inputValidationManager = new UIFInputValidationManager(
                new MsgInputValidationProvider());
        setInputValidationManager(inputValidationManager);

        // Applications are added only after all managers exist, and each receives this manager.
        MainApplication application_main = new MainApplication(this);
        addApplication(application_main);
        TextShareApplication application_textShare = new TextShareApplication(
                this);
        addApplication(application_textShare);

        ImageShareApplication application_imageShare = new ImageShareApplication(
                this);
        addApplication(application_imageShare);
    }

    @Override
    protected UIFServiceData doLogin(UIFUser user)
    {

        UIFServiceData data = UserManager.getInstance().login(user.m_userName,
                user.m_password);
        if (!UIFErrorManager.isSuccess(data))
        {
            // The failure keeps its error state, but its data is overwritten with the login-fail
            // code.
            data.setData(Integer.valueOf(UIFUserManager.CODE_LOGIN_FAIL));
        }

        return data;
    }

    public static MsgSystemManager getInstance()
    {
        if (instance == null)
        {
            instance = new MsgSystemManager();
        }

        return instance;
    }

    /**
    * 获取系统版本号
    */
    public String getVersion()
    {
        return getMetaData("version");
    }

    /**
     * 获取发布渠道，对应AndroidManifest.xml 中的  <meta-data android:name="channel"/>
     * 首先从配置文件中获取，如果没有就从MetaData中获取并保存；如果MetaData中的渠道有变化且以T结尾，就修改配置文件中的值
     * @return 渠道
     */
    public String getChannel()
    {
        String oldch = getConfigureManager().getStringAttribute(
                MsgConfigureManager.APP_CHANNEL);
        String channel = oldch;
        // An unset or empty stored channel is filled from the manifest meta-data and committed, so
        // later calls take the stored branch.
        if (null == oldch || oldch.equals(""))
        {
            channel = getMetaData("channel");
            getConfigureManager().putStringAttribute(
                    MsgConfigureManager.APP_CHANNEL, channel);
            getConfigureManager().commit();
        }
        else
        {
            String newch = getMetaData("channel");
            // A different manifest channel replaces the stored one only if it ends in T. For
            // example, stored A1 with manifest B2 keeps A1, while manifest B2T is stored and
            // returned.
            if (!newch.equals(oldch))
            {
                //测试渠道是以T结尾
                if (newch.substring(newch.length() - 1, newch.length()).equals(
                        "T"))
                {
                    channel = newch;
                    getConfigureManager().putStringAttribute(
                            MsgConfigureManager.APP_CHANNEL, channel);
                    getConfigureManager().commit();
                }
            }
        }

        return channel;
    }

    private String getMetaData(String property)
    {
        // Starts empty, so an unknown property name or a NameNotFoundException returns the empty
        // string.
        String out = "";

        Activity activity = getApplicationByName(APPNAME_MAIN)
                .getActivity();
        if (property.equals("version"))
        {
            try
            {
                PackageInfo pi = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                out = pi.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

        }
        else if (property.equals("channel"))
        {
            try
            {
                ApplicationInfo appInfo = activity.getPackageManager()
                        .getApplicationInfo(activity.getPackageName(),
                                PackageManager.GET_META_DATA);
                out = (String) appInfo.metaData.get("channel");
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

        }
        return out;
    }

}
