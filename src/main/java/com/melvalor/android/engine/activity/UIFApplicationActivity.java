/*
 * Base activity for the engine's screens: it decides which command (screen) to open, runs commands
 * through the command transfer manager, and keeps the current command and fragment data in the
 * application object so a recreated activity can restore them. onCreate only picks the command,
 * and onResume executes it once; later resumes instead handle a new intent command or a hung
 * transfer. The Android lifecycle methods are final, wrap their work in try/catch that reports to
 * the error manager, and call my* hooks that subclasses override. The manager and application
 * fields must be set before onCreate, which uses them at once.
 */
package com.melvalor.android.engine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.melvalor.android.engine.application.UIFApplication;
import com.melvalor.android.engine.application.UIFSystemManager;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskManager;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.command.UIFCommandManager;
import com.melvalor.android.engine.command.UIFCommandTransferEventListener;
import com.melvalor.android.engine.command.UIFCommandTransferInfo;
import com.melvalor.android.engine.command.UIFCommandTransferManager;
import com.melvalor.android.engine.config.UIFConfigureManager;
import com.melvalor.android.engine.dialog.UIFDialogManager;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.log.UIFLogManager;
import com.melvalor.android.engine.message.UIFMessageManager;
import com.melvalor.android.engine.user.UIFUserManager;
import com.melvalor.android.engine.util.UIFUtilManager;

import java.util.List;

public abstract class UIFApplicationActivity extends FragmentActivity implements UIFCommandTransferEventListener
{
	/**
	 * Key of the string extra that names a command to open; getIntentCommand ignores it when it is
	 * empty.
	 */
	public static final String INTENT_EXTRA_COMMANDNAME = "com.melvalor.android.INTENT_EXTRA_COMMANDNAME";

	private UIFCommandTransferManager m_commandTransferManager = null;
	private UIFDialogManager m_dialogManager                   = null;
	private UIFAsyncTaskManager m_asyncTaskManager             = null;
	private UIFMessageManager m_messageManager                 = null;
	private UIFSystemManager m_systemManager                   = null;
	private UIFApplication m_application                       = null;
	/**
	 * Command chosen in onCreate and consumed by the next onResume, which then resets it to null.
	 */
	private String m_initialCommand                            = null;
	/**
	 * Saved fragment data paired with m_initialCommand; when non-null, onResume restores it
	 * instead of issuing a fresh command.
	 */
	private List m_initialCommandData                          = null;
    /**
     * Command from an intent delivered to onNewIntent; onResume always clears it, whether or not
     * it ran.
     */
    private String m_intentCommand                             = null;

	public abstract String getFirstFragmentCommand();
	
	/**
	 * When non-null, onResume sends this with index 0 along with whichever initial command was
	 * chosen, not only the first fragment command.
	 */
	public Object getFirstFragmentData()
	{
		return null;
	}
	
	public String getMainFragmentCommand()
	{
		return null;
	}
	
	public String getActivateFragmentCommand()
	{
		return null;
	}
	
	public String getLoginManuallyCommand()
	{
		return null;
	}
	
	protected void onMoveForeground(boolean in_NewActivity)
	{
	}
	
	protected void onMoveBackground()
	{
	}
	
	protected final void onCreate(Bundle in_SavedInstanceState)
	{
		super.onCreate(null); // pages have no no-arg constructor; the engine restores them itself

		setContentView(getLayoutId());

		// Not inside the try, so a missing command transfer manager fails here rather than
		// reaching the error manager.
		getCommandTransferManager().registerEventListener(this);

		System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     1");
		try
		{
		    // Picks the start command. Not logged in gives the first fragment command; logged in
		    // but not activated gives the activate command. When logged in and activated, an
		    // intent extra wins, then the stored command with its saved data, then the main
		    // command. For example, with no intent extra but a stored command whose name is
		    // "detail", m_initialCommand becomes "detail" and m_initialCommandData gets the stored
		    // list.
		    if (getSystemManager().isLogged())
	        {
		        System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     2");
	            if (getApplicationObj().isActivated())
	            {
	                System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     3");
	                UIFCommand command       = getApplicationObj().retrieveCurrentCommand();
	                String     intentCommand = getIntentCommand(getIntent());
	                
	                if (intentCommand != null)
	                {
	                    System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     4");
	                    m_initialCommand = intentCommand; 
	                }
	                else if (command != null)
	                {
	                    System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     5");
	                    m_initialCommand     = command.getName(); 
	                    m_initialCommandData = getApplicationObj().retrieveActivityData();
	                }
	                else
	                {
	                    System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     6");
	                    m_initialCommand = getMainFragmentCommand(); 
	                }
	                
	            }
	            else
	            {  
	                System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     7");
	                m_initialCommand = getActivateFragmentCommand();
	            }
	        }
	        else
	        {
	            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     8");
	            m_initialCommand = getFirstFragmentCommand();
	        }

		    myOnCreate(in_SavedInstanceState);
		}
		catch (Exception e)
		{
			getErrorManager().handleException("UIFActivityErrorHandler", e, null);
		}

		// Runs even after an exception. The stored command and data are read once and then
		// cleared, so a later recreation does not replay them.
		getApplicationObj().storeActivityData(null);
		getApplicationObj().storeCurrentCommand(null);
	}
		
	protected void myOnCreate(Bundle in_SavedInstanceState)
	{
	}
	
	
	protected final void onStart()
	{
		try
		{
			super.onStart();
			
			myOnStart();
		}
		catch (Exception e)
		{
			getErrorManager().handleException("UIFActivityErrorHandler", e, null);
		}
	}
	
	protected void myOnStart()
	{
	}

    protected final void onNewIntent(Intent in_Intent)
    {
    	try
    	{
	    	super.onNewIntent(in_Intent);
	
	    	System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     9");
	        // Only recorded here; onResume, which follows a new intent, acts on it.
	        m_intentCommand = getIntentCommand(in_Intent);
	    	
	        myOnNewIntent(in_Intent);
    	}
    	catch (Exception e)
		{
			getErrorManager().handleException("UIFActivityErrorHandler", e, null);
		}
    }
    
    protected void myOnNewIntent(Intent in_Intent)
    {
    }

    private String getIntentCommand(Intent in_Intent)
    {
    	// Always null; the only non-null result is the early return of a non-empty extra.
    	String out_IntentCommand = null;
    	
    	Bundle bundle = in_Intent.getExtras();
    	System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     10");
    	
    	if (bundle != null)
    	{
    		System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     11");
    		String extraCommand = bundle.getString(INTENT_EXTRA_COMMANDNAME);
    		if ((extraCommand != null) && (!extraCommand.isEmpty())) 
    		{
    			System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     12");
    			return extraCommand;
    		}
    	}
    	
    	return out_IntentCommand;
    }

    public final void onResume()
    {
        boolean doNewActivity = false;

    	try
    	{
    		super.onResume();

    		System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     13");
    		
    		// A pending initial command marks the first resume after onCreate. It is issued or
    		// restored, cleared, and reported to onMoveForeground as a new activity.
    		if (m_initialCommand != null)
    		{
    		    System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     14");
    		    if (m_initialCommandData == null)
    		    {
    		        System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     15");
	    			if (getFirstFragmentData() == null)
	    			{
	    				getCommandTransferManager().command(m_initialCommand);
	    			}
	    			else
	    			{
	    				getCommandTransferManager().command(m_initialCommand, 0, getFirstFragmentData());
	    			}
    		    }
    		    else
    		    {
                    System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     6");
    		        getCommandTransferManager().restore(m_initialCommand, m_initialCommandData);
    		    }

            	m_initialCommand     = null;
            	m_initialCommandData = null;
    			doNewActivity        = true;
    		}
    		else
    		{
    			System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     17");
    			// On later resumes, a hibernate dialog takes priority. Otherwise, if no service is
    			// processing, a new intent command replaces any hung transfer, or the hung
    			// transfer is resumed.
    			if (getDialogManager().hasHibernateDialog())
    			{
    				System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     18");
    				getDialogManager().showHibernateDialog();
    			}
    			else
    			{
	    			if (!getAsyncTaskManager().getIsServiceProcessing())
	    			{
	    				System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     19");
	    				if (m_intentCommand != null)
	    				{
	    				    System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     20");
	    				    getCommandTransferManager().clearHangTransfer();
	    				    getCommandTransferManager().command(m_intentCommand);
	    				}
	    				else if (getCommandTransferManager().hasTransferHang())
                        {
                            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     21");
                            getCommandTransferManager().resumeHangTransfer();
                        }
                        else
                        {
                            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  Activity     22");
                        }
	    			}
    			}
    		}
    		
    	}
    	catch (Exception e)
		{
			getErrorManager().handleException("UIFActivityErrorHandler", e, null);
		}
        // Runs whatever branch was taken or thrown. Clearing the hung transfer here means a hang
        // is only resumed on the resume right after it.
        m_intentCommand = null;
        getCommandTransferManager().clearHangTransfer();
    	// Kept in its own try so the foreground hook still runs when the resume logic above has
    	// thrown.
    	try
    	{
            onMoveForeground(doNewActivity);
    	}
    	catch (Exception e)
    	{
            getErrorManager().handleException("UIFActivityErrorHandler", e, null);
    	}
    }
    
    protected void myOnResume(boolean in_DoNewActivity)
    {
    }  
    
	protected final void onSaveInstanceState(Bundle in_OutState)
	{
		try
		{
			in_OutState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
			super.onSaveInstanceState(in_OutState);
			
			// Once state is saved, transfers are turned off; this class never turns them back on.
			getCommandTransferManager().setIsAllowTransfer(false);
			
			myOnSaveInstanceState(in_OutState);
		}
		catch (Exception e)
		{
			getErrorManager().handleException("UIFActivityErrorHandler", e, null);
		}
	}
	
	protected void myOnSaveInstanceState(Bundle in_OutState)
	{
	}
	
	protected final void onPause()
	{
		try
		{
			super.onPause();
			
			myOnPause();
		}
		catch (Exception e)
		{
			getErrorManager().handleException("UIFActivityErrorHandler", e, null);
		}
	}
			
	protected void myOnPause()
	{
	}
	
	protected final void onStop()
	{
		try
		{
			super.onStop();
			
			myOnStop();
			
			// onMoveBackground fires only when the utility reports that this activity is not in
			// the foreground after it stops.
			if (!UIFUtilManager.isActivityForground(this))
			{
				onMoveBackground();
			}
		}
		catch (Exception e)
		{
			getErrorManager().handleException("UIFActivityErrorHandler", e, null);
		}
	}

	protected void myOnStop()
	{
	}

	protected final void onDestroy()
	{
		try
		{
			super.onDestroy();

			getCommandTransferManager().unregisterEventListener(this);
			
			// Saves the current fragment's data only while activated. onCreate reads it back
			// through retrieveActivityData when a stored command exists.
			if (getApplicationObj().isActivated() && (getCommandTransferManager().getCurrentFragment() != null))
			{
				List out_Datas = getCommandTransferManager().getCurrentFragment().saveData();
				getApplicationObj().storeActivityData(out_Datas);
			}
			
			myOnDestroy();

			// References are dropped after the hooks ran. Any exception after this point calls
			// getErrorManager through the now null system manager.
			m_dialogManager         = null;
			m_commandTransferManager = null;
			m_messageManager         = null;
			m_asyncTaskManager       = null;
			m_application            = null;
			m_systemManager          = null;
		}
		catch (Exception e)
		{
			getErrorManager().handleException("UIFActivityErrorHandler", e, null);
		}
	}
	
	protected void myOnDestroy()
	{
	}

	public UIFCommandTransferManager getCommandTransferManager()
	{
		return m_commandTransferManager;
	}

	public void setCommandTransferManager(UIFCommandTransferManager in_CommandTransferManager)
	{
		this.m_commandTransferManager = in_CommandTransferManager;
	}

	public UIFDialogManager getDialogManager()
	{
		return m_dialogManager;
	}

	public void setDialogManager(UIFDialogManager in_DialogManager)
	{
		this.m_dialogManager = in_DialogManager;
	}
	
	public UIFAsyncTaskManager getAsyncTaskManager()
	{
		return m_asyncTaskManager;
	}

	public void setAsyncTaskManager(UIFAsyncTaskManager in_AsyncTaskManager)
	{
		this.m_asyncTaskManager = in_AsyncTaskManager;
	}

	public UIFMessageManager getMessageManager()
	{
		return m_messageManager;
	}

	public void setMessageManager(UIFMessageManager in_MessageManager)
	{
		this.m_messageManager = in_MessageManager;
	}
	
	public UIFSystemManager getSystemManager()
	{
		return m_systemManager;
	}

	public void setSystemManager(UIFSystemManager in_SystemManager)
	{
		this.m_systemManager = in_SystemManager;
	}

	/**
	 * This and the following three getters delegate to the system manager, so they need it set.
	 */
	protected UIFLogManager getLogManager()
	{
		return getSystemManager().getLogManager();
	}	

	protected UIFUserManager getUserManager()
	{
		return getSystemManager().getUserManager();
	}
	
	protected UIFConfigureManager getConfigureManager()
	{
		return getSystemManager().getConfigureManager();
	}
	
	protected UIFErrorManager getErrorManager()
	{
		return getSystemManager().getErrorManager();
	}

	public UIFApplication getApplicationObj()
	{
		return m_application;
	}

	protected void setApplicationObj(UIFApplication in_Application)
	{
		this.m_application = in_Application;
	}

	protected UIFCommandManager getCommandManager()
	{
		return getApplicationObj().getCommandManager();
	}
	
	@Override
	public void onStartTransfer(UIFCommandTransferInfo in_CommandTransferInfo)
	{
	}

	/**
	 * Records the command of the fragment now shown, so onCreate can reopen it after the activity
	 * is recreated.
	 */
	@Override
	public void onFinishTransfer(boolean in_Transfered)
	{
		UIFCommand command = getCommandTransferManager().getCurrentFragment().getCommand();
		
		getApplicationObj().storeCurrentCommand(command);
	}

	@Override
	public void onHungTransfer(UIFCommandTransferInfo in_CommandTransferInfo)
	{
	}
	
	public boolean onKeyDown(int in_KeyCode, KeyEvent in_Event)
	{
		boolean out_KeyHandled;
		
		// A first back press is consumed and goes to onPreviousKey. Repeats of back, and every
		// other key, go to the framework.
		if ((in_KeyCode == KeyEvent.KEYCODE_BACK) && (in_Event.getRepeatCount() == 0))
		{
			onPreviousKey();
			out_KeyHandled = true;
		}
		else
		{
			// The menu hook runs on a first press, but the key is still passed on and the
			// framework's result is returned.
			if ((in_KeyCode == KeyEvent.KEYCODE_MENU) && (in_Event.getRepeatCount() == 0))
			{
				onContextMenuKey();
			}
			out_KeyHandled = super.onKeyDown(in_KeyCode, in_Event);
		}
		
		return out_KeyHandled;
	}
	
	protected void onPreviousKey()
	{
		getCommandTransferManager().previous();
	}
	
	protected void onContextMenuKey()
	{
	}

	/**
	 * Deactivates and logs out before navigating. The command sent is whatever
	 * getLoginManuallyCommand returns, which is null unless a subclass overrides it.
	 */
	public void handleUnlogEvent()
	{
		getSystemManager().deActivate();

		getSystemManager().logout();

		getCommandTransferManager().command(getLoginManuallyCommand());
	}
	
	/**
	 * Layout passed to setContentView at the start of onCreate, before any command is chosen.
	 */
	protected abstract int getLayoutId();
}
