/*
 * Runs as a background Android service that, once started with the init action, polls for new
 * events every 20 seconds on a Timer thread and shows the count in a status-bar notification and a
 * broadcast. Other start actions turn a foreground "running in background" notification on or off,
 * show or clear the event notification directly, or start FloatService for the floating window.
 * Static volatile flags record whether a command, a timer tick or the service itself is active, so
 * requestStop can halt new work and isServiceStopped can report when all three are idle. A
 * connectivity receiver is registered in onCreate and removed in onDestroy.
 */
package com.melvalor.msg.mainapp.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.R;
import com.melvalor.msg.manager.EventManager;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.system.MsgSystemManager;
import com.melvalor.msg.util.Utility;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 主要检查是否有新消息
 */
public class SystemService extends Service {

	/**
	 * Action strings matched by onStartCommand; ACTION_UPDATE_EVENT is instead both the action and
	 * the extra key of the broadcast that carries the event count.
	 */
	public final static String ACTION_EVENT = "event";
	public final static String ACTION_NOEVENT = "noevent";
	public final static String ACTION_NOTIFY = "notify";
	public final static String ACTION_UNNOTIFY = "unnotify";
	public final static String ACTION_UPDATE_EVENT = "com.melvalor.msg.ACTION_UPDATE_EVENT";
	public final static String ACTION_INIT = "init";
	public final static String ACTION_FLOATWINDOW = "floatwindow";
	/**
	 * Separate ids let the event notification and the foreground notification be cancelled
	 * independently of each other.
	 */
	public final static int NOTIFICATION_EVENT_ID = 2000;
	public final static int NOTIFICATION_BACKGROUND_ID = 1000;
	private NotificationManager mNotificationManager = null;
	private WindowManager windowManager = null;

	/**
	 * Created only by the first init command and cancelled in onDestroy, so one service instance
	 * has at most one polling schedule.
	 */
	Timer timer = null;
	/**
	 * True between the notify and unnotify actions; while it is set, timer ticks update the
	 * notification but send no broadcast.
	 */
	boolean ifNotify = false;
	/**
	 * Last count from the timer, written on the Timer thread and read on the main thread by the
	 * event action.
	 */
	int eventNum = 0;

	// 悬浮按钮的相关参数
	private View floatView = null;
	private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	private float x;
	private float y;
	private float mTouchX;
	private float mTouchY;

	private String m_command_event = UIFCommand.getFullCommandName("main",
			"COMMAND_MENU1_EVENTS");// 系统消息事项

	/**
	 * Put into the event notification's intent, so tapping the notification opens MainActivity1 on
	 * this command.
	 */
	private String m_command_event_new = UIFCommand.getFullCommandName("main",
			"COMMAND_ARTICLE_LIST");// 新系统消息事项

	/**
	 * Static so requestStop and isServiceStopped can be used without a service instance. They are
	 * written from the main thread and the Timer thread, and volatile so that stopSystemService's
	 * wait sees the writes.
	 */
	private static volatile boolean m_isCommandRunning = false;
	private static volatile boolean m_isTimmerRunning = false;
	private static volatile boolean m_isServiceRunning = false;
	private static volatile boolean m_isRequestingStop = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// Clearing the stop request lets a service created after an earlier requestStop poll
		// again; setting m_isServiceRunning keeps isServiceStopped false until onDestroy.
		m_isRequestingStop = false;
		m_isServiceRunning = true;
		receiver = new NetStateReceiver();// 注册广播接收器
		// 得到IntentFilter实例
		IntentFilter filter = new IntentFilter();
		// 指定BroadcastReceiver监听的Action
		// 系统当网络改变时会发出一条action为ConnectivityManager.CONNECTIVITY_ACTION的广播
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, filter);
		debug("onCreate");
	}

	/**
	 * Receivers filtering on ACTION_UPDATE_EVENT read the count as an int extra under the same
	 * key.
	 */
	public void broadcastEvent(int eventNum) {
		Intent intent = new Intent();
		intent.putExtra(ACTION_UPDATE_EVENT, eventNum);
		intent.setAction(ACTION_UPDATE_EVENT);
		sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		debug("onStartCommand");
		// The flag is set before any check and cleared on each early return and in the finally
		// block, so isServiceStopped cannot report stopped while a command is part-way through.
		m_isCommandRunning = true;
		// Once a stop has been requested, new commands are ignored.
		if (m_isRequestingStop) {
			m_isCommandRunning = false;
			return result;
		}
		// Android passes a null intent when it restarts a sticky service; that case does nothing.
		if (intent == null) {
			m_isCommandRunning = false;
			return result;
		}
		try {
			String action = intent.getAction();
			if (ACTION_INIT.equals(action)) {
				// The null check makes repeated init commands harmless; the task runs at once
				// (delay 0) and then every 20000 ms.
				if (timer == null) {
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							m_isTimmerRunning = true;
							try {
								// A tick that starts after requestStop leaves the notifications as
								// they are and ends at once.
								if (m_isRequestingStop) {
									m_isTimmerRunning = false;
									return;
								}
								// Events are fetched only when the main application is activated
								// and ServerService's serviceStarted is false; when it is not
								// activated the count is reset to 0, which clears the notification
								// below.
								if (MsgSystemManager
										.getInstance()
										.getApplicationByName(
												MsgSystemManager.APPNAME_MAIN)
										.isActivated()) {
									if (!ServerService.getInstance().serviceStarted) {
										UIFServiceData data = EventManager
												.getInstance().achieveAllEvents();
										if (UIFErrorManager
												.isSuccess(data)) {
											eventNum = EventManager
													.getInstance()
													.getEventNumber();
											// In notify mode the broadcast is skipped, but the
											// notification is still updated.
											if (!ifNotify)
												broadcastEvent(eventNum);
										}
									}
								} else
									eventNum = 0;
								// Example: a count of 3 posts "有3条新消息"; a count of 0, or a pending
								// stop request, cancels the event notification.
								if (eventNum > 0 && !m_isRequestingStop)
									sendEventNotification(eventNum);
								else
									clearEventNotification();
							} catch (Exception e) {
								// Catching here keeps the tick's exception from ending the Timer
								// thread, which would stop all later polling.
								e.printStackTrace();
							} finally {
								m_isTimmerRunning = false;
							}
						}
					}, 0, 20000);
				}
			} else if (ACTION_NOTIFY.equals(action)) {
				// startForeground inside sendNotifyNotification makes the service foreground for
				// as long as notify mode lasts.
				ifNotify = true;
				sendNotifyNotification();
			} else if (ACTION_UNNOTIFY.equals(action)) {
				ifNotify = false;
				clearNotifyNotification();
				// Leaving notify mode also stops FloatService, which the floatwindow action
				// starts.
				stopService(new Intent(this, FloatService.class));
			} else if (ACTION_EVENT.equals(action)) {
				// Shows the last count stored by the timer, whatever its value.
				sendEventNotification(eventNum);
			} else if (ACTION_NOEVENT.equals(action)) {
				clearEventNotification();
			} else if (ACTION_FLOATWINDOW.equals(action)) {
				// 悬浮窗由 FloatService 显示，回到前台(unnotify)时停止
				startService(new Intent(this, FloatService.class).setAction(FloatService.INIT));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("", e.toString());
		} finally {
			m_isCommandRunning = false;
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		debug("onDestroy");
		// Cancelling stops further ticks; a tick already running is allowed to finish.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (mNotificationManager != null) {
			clearEventNotification();
			clearNotifyNotification();
		}
		if(receiver!=null){//取消注册广播接收器
			unregisterReceiver(receiver);
			receiver = null;
		}
		// Removes the view that createFloatWindow added to the window manager.
		if (floatView != null) {// 删除悬浮窗
			windowManager.removeView(floatView);
			floatView = null;
		}
		// Cleared last so that isServiceStopped only turns true after the other teardown steps.
		m_isServiceRunning = false;

	}

	private void clearEventNotification() {
		debug("clearEventNotification");
		mNotificationManager.cancel(NOTIFICATION_EVENT_ID);
	}

	private void clearNotifyNotification() {
		debug("clearNotifyNotification");
		// stopForeground(true) leaves the foreground state and removes its notification; cancel
		// also removes id 1000 if it was posted some other way.
		stopForeground(true);
		mNotificationManager.cancel(NOTIFICATION_BACKGROUND_ID);
	}

	// 发送系统消息事项
	private void sendEventNotification(int eventNum) {
		debug("sendEventNotification");
		int icon = R.drawable.ic_launcher;
		Notification notification = new Notification(icon,
				getString(R.string.app_name), System.currentTimeMillis());

		Intent notificationIntent = new Intent(this, MainActivity1.class);
		notificationIntent.putExtra(UIFApplicationActivity.INTENT_EXTRA_COMMANDNAME,
				m_command_event_new);
		// The data URI is made unique by elapsedRealtime, so Intent.filterEquals treats each
		// intent as new and the PendingIntent does not reuse an earlier one with a stale command
		// extra.
		notificationIntent.setData(Uri.parse("foobar://"
				+ SystemClock.elapsedRealtime()));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.app_name);
		// The small icon is switched to msgalarm after construction, replacing ic_launcher.
		notification.icon = R.drawable.msgalarm;
		// For user name U and count 3, the text is "U   有3条新消息".
		CharSequence contentText = MsgSystemManager.getInstance().getUser().m_userName
				+ "   有" + eventNum + "条新消息";

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		mNotificationManager.notify(NOTIFICATION_EVENT_ID, notification);
	}

	// 发送后台运行状态提醒
	private void sendNotifyNotification() {
		debug("sendNotifyNotification");
		int icon = R.drawable.ic_launcher;
		Notification notification = new Notification(R.drawable.msg3,
				getString(R.string.app_name), System.currentTimeMillis());

		// This intent has no command extra, so tapping the notification opens MainActivity1 on its
		// default screen.
		Intent notificationIntent = new Intent(this, MainActivity1.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.app_name);
		CharSequence contentText = MsgSystemManager.getInstance().getUser().m_userName
				+ "  " + getString(R.string.app_name) + "在后台运行";

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		// Posting through startForeground rather than notify puts the service in the foreground.
		startForeground(NOTIFICATION_BACKGROUND_ID, notification);
	}

	private void createFloatWindow() {
		// Removing the earlier view first keeps only one floating view attached at a time.
		if (floatView != null) {// 先删除之前的悬浮窗
			windowManager.removeView(floatView);
		}
		floatView = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.view_floatwindow, null);
		layoutParams.format = PixelFormat.RGBA_8888;
		// Not focusable and not touch-modal: keys go to other windows, and touches outside the
		// view pass through to what lies beneath.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Each call replaces the earlier window; onDestroy removes the current one.
		windowManager.addView(floatView, layoutParams);
	}

	private void debug(String method) {
	}

	/**
	 * Only sets the flag; commands and timer ticks check it, but the service itself keeps running
	 * until it is destroyed.
	 */
	public static void requestStop() {
		m_isRequestingStop = true;
	}

	/**
	 * True only when no command and no tick are running and onDestroy has finished, or onCreate
	 * has never run.
	 */
	public static boolean isServiceStopped() {
		return !m_isCommandRunning && !m_isTimmerRunning
				&& !m_isServiceRunning;
	}
	
	/*
     * 网络变化监听广播
     */
	private NetStateReceiver receiver;
    private class  NetStateReceiver extends  BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			//如果相等的话就说明网络状态液变化了
			String action = intent.getAction();
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				// The result of isConnected is not used; the call is made on each connectivity
				// change.
				Utility.isConnected(getApplicationContext());
			}
		}
    	
    }
}
