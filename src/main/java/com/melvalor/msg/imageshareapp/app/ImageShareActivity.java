/*
 * Sets up the image-sharing screen on top of the text-share activity. The constructor fetches the
 * application object registered as IMAGESHARE_APPNAME, wires the dialog, message, async-task and
 * command-transfer managers to it, and clears the stored current command. The getters return the
 * fully qualified command names for the startup, main, activate and manual-login fragments.
 * prepareData turns the intent's EXTRA_STREAM into a File and keeps it as first-fragment data only
 * if it lies outside the app's own data directory.
 */
package com.melvalor.msg.imageshareapp.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melvalor.android.engine.asynctask.UIFAsyncTaskManager;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.command.UIFDefaultCommandTransferManager;
import com.melvalor.android.engine.dialog.UIFDialogManager;
import com.melvalor.android.engine.message.UIFMessageManager;
import com.melvalor.msg.system.MsgSystemManager;
import com.melvalor.msg.textshareapp.app.TextShareActivity;

import java.io.File;
import java.io.IOException;

/**
 * ImageShare Activity<br>
 */
public class ImageShareActivity extends TextShareActivity
{
    /**
     * Stays null unless prepareData accepts a shared file, so a launch without a usable stream
     * gives getFirstFragmentData a null.
     */
    Object                      m_data                = null;
    /**
     * Each name is built by UIFCommand.getFullCommandName from the "main" group and a command key.
     */
    private String              m_startupCommand      = UIFCommand.getFullCommandName("main", "COMMAND_IMAGESHARE_UPGRADE");
    private String              m_mainCommand         = UIFCommand.getFullCommandName("main", "COMMAND_IMAGESHARE_IMAGE");
    private String              m_activateCommand     = UIFCommand.getFullCommandName("main", "COMMAND_IMAGESHARE_ACTIVATE");
    private String              m_loginmanuallyCommand= UIFCommand.getFullCommandName("main", "COMMAND_IMAGESHARE_LOGIN_MANUALLY");
    /**
     * constructor
     */
    public ImageShareActivity()
    {
        super();
        setSystemManager(MsgSystemManager.getInstance());
        setApplicationObj(getSystemManager().getApplicationByName("IMAGESHARE_APPNAME"));
        getApplicationObj().setActivity(this);
        setDialogManager(new UIFDialogManager(this));
        // Order matters: the message and async-task managers take the dialog manager set just
        // above, and the command-transfer manager also needs the command and log managers.
        setMessageManager(new UIFMessageManager(this, getDialogManager()));
        setAsyncTaskManager(new UIFAsyncTaskManager(this, getDialogManager()));
        setCommandTransferManager(new UIFDefaultCommandTransferManager(getCommandManager(), getDialogManager(), this, getLogManager()));
        getApplicationObj().storeCurrentCommand(null);
    }
    /**
     * 获取首个主Fragment名
     * @return String
     */
    public String getMainFragmentCommand()
    {
        return m_mainCommand;
    }
    /**
     * 获取第一个启动的Fragment的名称
     * @return String
     */
    public String getFirstFragmentCommand()
    {
        return m_startupCommand;
    }
    /**
     * 获取第一个启动的Fragment待处理的数据
     * @return Object
     */
    public Object getFirstFragmentData()
    {
        return m_data;
    }
    /**
     * 获取ActivateFragment的名称
     * @return String
     */
    public String getActivateFragmentCommand()
    {
        return m_activateCommand;
    }
    /**
     * 获取LoginManuallyCommand的名称
     * @return String
     */
    public String getLoginManuallyCommand()
    {
        return m_loginmanuallyCommand;
    }
    /**
     * prepare data
     */
    protected void prepareData()
    {
        try
        {
            Intent    intent     = getIntent();
            Bundle    bundle     = intent.getExtras();
            Uri       uri;
            if (bundle != null)
            {
                // A null bundle or a missing EXTRA_STREAM leaves m_data null.
                uri = bundle.getParcelable(Intent.EXTRA_STREAM);
                if (uri != null)
                {
                    // content uri: resolve the file path through the content resolver
                    if (!uri.toString().contains("file://"))
                    {
                        // Only the DATA column, the image's file-system path, is read. A null
                        // cursor or an empty result makes the reads throw, which lands in the
                        // catch at the end and leaves m_data null.
                        String[]    projection     = {MediaStore.Images.Media.DATA};
                        Cursor      cur            = getContentResolver().query(uri, projection, null, null, null);
                        File        file;
                        try
                        {
                            cur.moveToFirst();
                            file = new File(cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA)));
                        }
                        finally
                        {
                            cur.close();
                        }
                        // Files inside the app's own data directory are not accepted, so a share
                        // intent cannot point this activity at one of its private files.
                        if (!isInAppDataDir(file))
                        {
                            m_data = file;
                        }
                    }
                    else
                    {
                        String      filename     = uri.getPath();
                        File        file         = new File(filename);
                        if (!isInAppDataDir(file))
                        {
                            m_data = file;
                        }
                    }
                }
            }
        }
        catch (Exception p_exce)
        {
            p_exce.printStackTrace();
        }
    }
    /**
     * whether the file lies inside this application's own data directory
     * @param p_file File
     * @return boolean
     */
    private boolean isInAppDataDir(File p_file) throws IOException
    {
        // Both paths are made canonical, which resolves symlinks and "..", so something like
        // dataDir/../x is compared by where it really is.
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path    = p_file.getCanonicalPath();
        // The appended separator stops a sibling such as /data/data/app2 from matching
        // /data/data/app, and equals covers the directory itself. An IOException from
        // getCanonicalPath reaches prepareData's catch.
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }
}
