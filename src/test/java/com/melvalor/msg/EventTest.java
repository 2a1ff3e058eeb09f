/*
 * Tests SystemService's poll and badges, the event notification and the float window under
 * Robolectric, which runs no services by itself. runRequestedServices and start play the system's
 * part: they drain the intents the app passed to startService and stopService and drive
 * ServiceControllers kept in running, and stopServices destroys whatever is left after each test.
 * A second user acts straight against the server over HTTP with its own session cookie, through
 * login, http, send and read, while the app runs as the first user. poll forces one fetch by
 * recreating SystemService with its "init" intent and waiting for an ACTION_UPDATE_EVENT
 * broadcast, counted by a receiver registered once per test.
 */
package com.melvalor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.msg.mainapp.app.FloatService;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.mainapp.app.SystemService;
import com.melvalor.msg.mainapp.fragment.ConfigureFragment1;
import com.melvalor.msg.mainapp.fragment.KArticleListFragment;
import com.melvalor.msg.mainapp.fragment.KChannelListFragment;
import com.melvalor.msg.mainapp.fragment.LoginManuallyFragment1;
import com.melvalor.msg.mainapp.fragment.MsgMsgViewFragment1;

import org.json.JSONArray;
import org.json.JSONObject;
import com.melvalor.msg.service.ServerService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Events: SystemService's poll and badges, the event notification, the float-window switch. */
public class EventTest extends AppTestBase
{
	/** The services that are running, by class name (Robolectric starts none by itself). */
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	/**
	 * Grows by one on every startCommand, as the system gives each start its own id: 1, 2, 3, ...
	 */
	private int startId = 0;
	/**
	 * ACTION_UPDATE_EVENT broadcasts seen so far; 0 also means poll has not registered its
	 * receiver yet.
	 */
	private int broadcasts = 0;

	@After
	public void stopServices()
	{
		// As the system would once the app stops them; the next test's logout waits for it.
		for (ServiceController<? extends Service> s : running.values())
			s.destroy();
	}

	@Test
	public void aShareAndCommentsFromASecondUserBecomeBadgesAfterAPollUntilOpened() throws Exception
	{
		// Both users bind a phone so that shares can name each other by number in ckfriends.
		String a = newUser(), b = newUser();
		String pa = phone(), pb = phone();
		String sa = login(a), sb = login(b);
		http(sa, "PUT", "user/bindphone/", "last_name=" + pa);
		http(sb, "PUT", "user/bindphone/", "last_name=" + pb);
		int x = newArticle(sa, "mine");
		// This share is made by the first user, before the app logs in as that user.
		http(sa, "POST", "article/" + x + "/share/", "ckfriends=" + pb + "&enable_sms=False");

		ActivityController<MainActivity1> ac = Robolectric.buildActivity(MainActivity1.class).setup();
		MainActivity1 act = logIn(ac, a);
		// Logging in asked for SystemService with action "init"; the intent is kept so poll can
		// replay it.
		Intent init = shadowOf(app()).getNextStartedService();
		assertEquals(SystemService.class.getName(), init.getComponent().getClassName());
		assertEquals("init", init.getAction());

		// The second user shares an article with the first, and comments on it and on the first one's.
		int y = newArticle(sb, "theirs");
		http(sb, "POST", "article/" + y + "/share/", "ckfriends=" + pa + "&enable_sms=False");
		http(sb, "POST", "article/" + x + "/comment/", "content=hi");
		http(sb, "POST", "article/" + y + "/comment/", "content=hello");
		TextView articleTip = (TextView)act.getSlidingMenu().findViewById(R.id.article_tip);
		TextView shareTip = (TextView)act.getSlidingMenu().findViewById(R.id.share_tip);
		// No badge shows before the first poll.
		assertEquals(View.GONE, articleTip.getVisibility());
		poll(init);
		assertEquals(View.VISIBLE, articleTip.getVisibility());
		// The badge counts 1 for the article that got a comment.
		assertEquals("1", articleTip.getText().toString());
		assertEquals(View.VISIBLE, shareTip.getVisibility());
		assertEquals("2", shareTip.getText().toString()); // the unread share and its comment

		// The article list marks the commented article; opening it clears the event for good.
		act.getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_ARTICLE_LIST"));
		KArticleListFragment list = waitForScreen(act, KArticleListFragment.class);
		ExpandableListView rows = (ExpandableListView)list.getView().findViewById(R.id.article_expanlist);
		rows.expandGroup(0);
		// Idling the main looper lets the expanded child rows be laid out before rowOf searches
		// them.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View row = rowOf(rows, "mine");
		assertEquals(View.VISIBLE, row.findViewById(R.id.comment_tip).getVisibility());
		// Opening the commented article clears its event.
		rows.performItemClick(row, rows.getPositionForView(row), 0);
		waitForScreen(act, MsgMsgViewFragment1.class);
		act.getCommandTransferManager().previous();
		list = waitForScreen(act, KArticleListFragment.class);
		poll(init);
		// After the next poll the article badge is gone, while the share badge still counts 2.
		assertEquals(View.GONE, articleTip.getVisibility());
		assertEquals("2", shareTip.getText().toString());
		rows = (ExpandableListView)list.getView().findViewById(R.id.article_expanlist);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.GONE, rowOf(rows, "mine").findViewById(R.id.comment_tip).getVisibility());
	}

	@Test
	public void inTheBackgroundTheEventNotificationOpensTheArticleList() throws Exception
	{
		String a = newUser(), b = newUser(), pa = phone();
		http(login(a), "PUT", "user/bindphone/", "last_name=" + pa);
		String sb = login(b);
		http(sb, "POST", "article/" + newArticle(sb, "theirs") + "/share/", "ckfriends=" + pa + "&enable_sms=False");
		ActivityController<MainActivity1> ac = Robolectric.buildActivity(MainActivity1.class).setup();
		MainActivity1 act = logIn(ac, a);
		runRequestedServices(); // "init": the first poll runs at once

		// Pausing and stopping puts the app in the background, which makes it ask SystemService to
		// notify.
		ac.pause().stop();
		runRequestedServices(); // "notify"
		NotificationManager nm = (NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the event notification", () -> shadowOf(nm).getNotification(SystemService.NOTIFICATION_EVENT_ID) != null);
		// The background notification is posted along with the event notification.
		assertNotNull(shadowOf(nm).getNotification(SystemService.NOTIFICATION_BACKGROUND_ID));

		Notification n = shadowOf(nm).getNotification(SystemService.NOTIFICATION_EVENT_ID);
		// The notification's pending intent must target MainActivity1; delivering it to the
		// stopped activity and resuming it leads to the article list.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity1.class.getName(), tap.getComponent().getClassName());
		ac.newIntent(tap).restart().resume();
		waitForScreen(act, KArticleListFragment.class);
		runRequestedServices(); // "unnotify"
		// Back in the foreground, the background notification is removed.
		assertNull(shadowOf(nm).getNotification(SystemService.NOTIFICATION_BACKGROUND_ID));
	}

	@Test
	public void theFloatSwitchShowsTheWindowWhileTheAppIsInTheBackgroundAndLogoutStopsTheService()
	{
		ActivityController<MainActivity1> ac = Robolectric.buildActivity(MainActivity1.class).setup();
		MainActivity1 act = logIn(ac, newUser());
		runRequestedServices();
		act.getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_SETTING"));
		ConfigureFragment1 settings = waitForScreen(act, ConfigureFragment1.class);
		ToggleButton floatSwitch = (ToggleButton)settings.getView().findViewById(R.id.configure_floatwindow_ctrl);
		// setChecked turns the switch on; the performClick further down turns it off, as the
		// assertion after it shows.
		floatSwitch.setChecked(true);

		ac.pause().stop();
		runRequestedServices();
		// With the switch on, the window shows only while the app is stopped, and hides once it
		// resumes.
		assertTrue(floatWindowShown());
		ac.restart().resume();
		runRequestedServices();
		assertFalse(floatWindowShown());

		floatSwitch.performClick();
		assertFalse(floatSwitch.isChecked());
		ac.pause().stop();
		runRequestedServices();
		// With the switch off, going to the background shows no window.
		assertFalse(floatWindowShown());
		ac.restart().resume();
		runRequestedServices();

		// Logout waits off the main thread until the service has stopped, as the main thread stops it.
		click(settings, R.id.configure_logout_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Each round also runs any pending stop request, so the logout's stopService reaches the
		// controller; the wait ends once nothing is running.
		waitFor("the service to stop", () -> { runRequestedServices(); return running.isEmpty(); });
		waitForScreen(act, LoginManuallyFragment1.class);
	}

	@Test
	public void theFloatBallOutlivesARestartSnapsAndTogglesItsButtonAndLeavesNoWindow()
	{
		ServiceController<FloatService> s = Robolectric.buildService(FloatService.class).create();
		// A null intent, as on the system's restart of a sticky service; the service must cope
		// with it.
		s.get().onStartCommand(null, 0, 1); // as the system restarts a sticky service
		Intent init = new Intent(app(), FloatService.class).setAction(FloatService.INIT);
		// Two "init" starts in a row, with ids 2 and 3, must still leave exactly one window, which
		// onlyFloatWindow checks.
		s.withIntent(init).startCommand(0, 2).startCommand(0, 3);
		View ball = onlyFloatWindow();
		// A down and an up at the same point with no move in between, a tap on the ball's control.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			ball.findViewById(R.id.floatwindow_ctrl).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		View corner = onlyFloatWindow();
		// After the tap another window view takes the ball's place.
		assertNotSame(ball, corner);
		corner.findViewById(R.id.floatwindow_ctrl).performClick(); // hides the button
		corner.findViewById(R.id.floatwindow_ctrl).performClick(); // and shows it again, back where it was
		Animation show = corner.findViewById(R.id.floatwindow_edit).getAnimation();
		// Sizes the animation for a 48 by 48 view in a 96 by 48 parent, so it can be sampled
		// without a layout pass.
		show.initialize(48, 48, 96, 48);
		show.setStartTime(0);
		Transformation t = new Transformation();
		// 1000 ms after its start, the x translation must be 0, where the button sat before it was
		// hidden.
		show.getTransformation(1000, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		assertEquals(0, m[Matrix.MTRANS_X], 0);
		s.destroy();
		// Destroying the service removes its window.
		assertFalse(floatWindowShown());
	}

	private static View onlyFloatWindow()
	{
		// Keeps the windows that hold the float control; exactly one must exist, so a window left
		// over from an earlier start fails the check.
		ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
		List<View> found = new ArrayList<>();
		for (View v : wm.getViews())
			if (v.findViewById(R.id.floatwindow_ctrl) != null)
				found.add(v);
		assertEquals(1, found.size());
		return found.get(0);
	}

	/** Logs in by hand from the launcher and waits for the channel home. */
	private static MainActivity1 logIn(ActivityController<MainActivity1> ac, String user)
	{
		// Uses the activity already built by the caller's controller, so the test can pause, stop
		// and restart it later.
		MainActivity1 act = ac.get();
		LoginManuallyFragment1 login = waitForScreen(act, LoginManuallyFragment1.class);
		type(login, R.id.loginman_username, user);
		type(login, R.id.loginman_password, "pw" + user);
		click(login, R.id.loginman_login_btn);
		waitForScreen(act, KChannelListFragment.class);
		return act;
	}

	/** One run of SystemService's timer task: a service started with "init" polls at once. */
	private void poll(Intent init)
	{
		// The old instance is destroyed so the start below creates a new one, and a new one
		// started with "init" polls at once.
		ServiceController<? extends Service> old = running.remove(SystemService.class.getName());
		if (old != null)
			old.destroy();
		// The service skips the fetch while the app's own requests run; a poll here is one that fetches.
		waitFor("the app's own requests", () -> !ServerService.getInstance().serviceStarted);
		// The first poll registers the receiver and waits for broadcast 1, the second waits for
		// broadcast 2, and so on.
		int before = broadcasts;
		if (before == 0)
			app().registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					broadcasts++;
				}
			}, new IntentFilter(SystemService.ACTION_UPDATE_EVENT));
		start(init);
		waitFor("the poll's broadcast", () -> broadcasts > before);
	}

	/** Runs the intent as the system would run what startService asked for. */
	private void start(Intent i)
	{
		// Anything other than SystemService is taken to be FloatService.
		String name = i.getComponent().getClassName();
		ServiceController<? extends Service> s = running.get(name);
		// One controller per class name, made on the first start; later starts run onStartCommand
		// on the same instance, as with a service already running.
		if (s == null)
		{
			Class<? extends Service> c = SystemService.class.getName().equals(name) ? SystemService.class : FloatService.class;
			s = Robolectric.buildService(c, i).create();
			running.put(name, s);
		}
		s.withIntent(i).startCommand(0, ++startId);
	}

	/** Does what the app asked of startService and stopService, as the system would. */
	private void runRequestedServices()
	{
		// Starts are drained before stops, so a start and a stop queued together end with the
		// service destroyed.
		ShadowApplication sa = shadowOf(app());
		for (Intent i; (i = sa.getNextStartedService()) != null; )
			start(i);
		for (Intent i; (i = sa.getNextStoppedService()) != null; )
		{
			// A stop for a service that is not running is ignored.
			ServiceController<? extends Service> s = running.remove(i.getComponent().getClassName());
			if (s != null)
				s.destroy();
		}
	}

	private static boolean floatWindowShown()
	{
		ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews())
			if (v.findViewById(R.id.floatwindow_ctrl) != null && v.getVisibility() == View.VISIBLE)
				return true;
		return false;
	}

	private static View rowOf(ExpandableListView rows, String title)
	{
		// Only rows currently laid out as children are searched, which is why callers idle the
		// main looper first; a missing title throws an AssertionError.
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			TextView t = (TextView)rows.getChildAt(i).findViewById(R.id.row_msg_name);
			if (t != null && title.equals(t.getText().toString()))
				return rows.getChildAt(i);
		}
		throw new AssertionError("no row " + title);
	}

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static String phone()
	{
		// "139" followed by nanoTime modulo 10^8, zero-padded to 8 digits, 11 digits in all: a
		// remainder of 42 gives "13900000042".
		return "139" + String.format("%08d", System.nanoTime() % 100000000);
	}

	// The second user works beside the app, by its own session on the server.

	private static String login(String user) throws Exception
	{
		// No session yet, so the request carries no cookie.
		HttpURLConnection c = send(null, "POST", "user/login/", "username=" + user + "&password=pw" + user);
		String cookie = c.getHeaderField("Set-Cookie");
		read(c);
		// The session id sits between the cookie's first '=' and its first ';': "sessionid=abc;
		// Path=/" yields "abc".
		return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
	}

	private static int newArticle(String session, String title) throws Exception
	{
		// Posts into the first article group the server lists, and returns the new article's id
		// from the JSON reply.
		int group = new JSONArray(http(session, "GET", "article/group/", null)).getJSONObject(0).getInt("id");
		return new JSONObject(http(session, "POST", "article/", "title=" + title + "&content=text&group=" + group)).getInt("id");
	}

	private static String http(String session, String method, String path, String form) throws Exception
	{
		// Returns the response body, failing the test unless the status is below 300.
		return read(send(session, method, path, form));
	}

	private static HttpURLConnection send(String session, String method, String path, String form) throws Exception
	{
		// Paths are relative to the fixed API base.
		HttpURLConnection c = (HttpURLConnection)new URL("http://api.msgservice.example/iapi/" + path).openConnection();
		c.setRequestMethod(method);
		// The session travels as the sessionid cookie; with no session the request is sent
		// anonymously.
		if (session != null)
			c.setRequestProperty("Cookie", "sessionid=" + session);
		if (form != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// A form turns the request into a URL-encoded UTF-8 body; with no form nothing is
			// written.
			try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes("UTF-8")); }
		}
		return c;
	}

	private static String read(HttpURLConnection c) throws Exception
	{
		int code = c.getResponseCode();
		// Status 400 and above carries its body on the error stream, which can be null when there
		// is no body.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(out);
		String body = out.toString("UTF-8");
		// Statuses 300 to 399 fail too; the message holds method, URL, status and body.
		assertTrue(c.getRequestMethod() + " " + c.getURL() + ": " + code + " " + body, code < 300);
		return body;
	}
}
