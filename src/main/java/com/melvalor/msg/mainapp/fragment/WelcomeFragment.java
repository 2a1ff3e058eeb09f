/*
 * Welcome screen body fragment. It builds the login and upgrade command names from its package,
 * turns off the side menu's sliding while it builds its view, and issues the upgrade command
 * before the base class builds the welcome layout. The upgrade command is delayed when the system
 * service reports it is stopped.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.mainapp.app.SystemService;

public class WelcomeFragment extends UIFBodyFragment {

    /**
     * Full command names qualified with the current package, each set once in the constructor.
     */
    private String mLoginCommand = null;
    private String mUpdateCommand = null;

    public WelcomeFragment(UIFCommand commandObj, UIFApplicationActivity activity) {
        super(commandObj, activity);
        mLoginCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_LOGIN");
        mUpdateCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_UPGRADE");
    }

    @Override
    protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host activity is cast to MainActivity1, so attaching this fragment to any other
        // activity throws ClassCastException. Turning off sliding keeps the side menu from being
        // swiped open over the welcome screen.
        MainActivity1 mainActivity = (MainActivity1) getActivity();
        mainActivity.getSlidingMenu().setSlidingEnabled(false);
        // When SystemService is stopped, a new thread posts the upgrade command to the main
        // thread after a 2000 ms pause; otherwise it is sent at once on the calling thread. If the sleep is
        // interrupted, the command is never sent.
        if (SystemService.isServiceStopped()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);

                        getActivityObj().runOnUiThread(new Runnable() { public void run() { getCommandTransferManager().command(mUpdateCommand); } });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            getCommandTransferManager().command(mUpdateCommand);
        }

        // The view is whatever the base class builds. The upgrade command is issued before this
        // point, or is still waiting on the background thread.
        return super.myOnCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_welcome;
    }

}
