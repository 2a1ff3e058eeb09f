/*
 * Reuses the whole text-sharing application unchanged and only reports a different application
 * name key.
 */
package com.melvalor.msg.imageshareapp.app;

import com.melvalor.android.engine.application.UIFSystemManager;
import com.melvalor.msg.textshareapp.app.TextShareApplication;

/**
 * 图片分享应用：与文本分享应用相同，只是名称不同
 */
public class ImageShareApplication extends TextShareApplication
{
    public ImageShareApplication(UIFSystemManager man)
    {
        super(man);
    }

    @Override
    public String getApplicationName()
    {
        return "IMAGESHARE_APPNAME";
    }
}
