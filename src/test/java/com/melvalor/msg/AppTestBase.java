/*
 * Shared setup and interaction helpers for the app's Robolectric tests. Before each test it starts
 * the test server, logs out the singleton MsgSystemManager, turns auto-login off, ends
 * ServerService and detaches the app activities, so every test starts from a logged-out launch.
 * waitFor is the single waiting loop: it idles the main looper, then polls a condition until a
 * 30-second deadline, and waitForScreen builds on it to wait for a fully shown screen of an exact
 * class. The remaining helpers type, click and long-press views directly, and make server-side
 * users with known passwords.
 */
package com.melvalor.msg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.system.MsgApplication;
import com.melvalor.msg.system.MsgConfigureManager;
import com.melvalor.msg.system.MsgSystemManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the job tests: the server replacement, a logged-out start, and waiting for screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	/**
	 * Counts the users made in this JVM so two names drawn in the same clock window still differ.
	 */
	private static int s_users = 0;

	@Before
	public void startLoggedOut()
	{
		server.TestServer.ensureStarted();
		// The engine's managers are singletons that outlive a test: log out, forget the
		// auto-login and the last test's activities, as a fresh start would have them.
		MsgSystemManager sm = MsgSystemManager.getInstance();
		// Logs out only when a user is logged in, through the main app's logout.
		if (sm.isLogged())
			((MsgApplication)sm.getApplicationByName(MsgSystemManager.APPNAME_MAIN)).logout();
		((MsgConfigureManager)sm.getConfigureManager()).setNotAutoLogin();
		ServerService.getInstance().endService();
		// The default CookieHandler is process-wide, so clearing it keeps one test's session
		// cookie out of the next test's requests.
		java.net.CookieHandler.setDefault(null); // set by the app's upload; a test's own requests must not carry its session

		for (String app : new String[] {MsgSystemManager.APPNAME_MAIN, MsgSystemManager.APPNAME_TEXTSHARE, MsgSystemManager.APPNAME_IMAGESHARE})
			sm.getApplicationByName(app).setActivity(null);
	}

	/** Registers a new user on the server and returns its name; the password is "pw" + name. */
	protected static String newUser()
	{
		// For example, a nanoTime ending in 56789012 on the first call gives "u56789012x0", with
		// the password "pw" plus that name.
		String name = "u" + System.nanoTime() % 100000000 + "x" + (s_users++);
		// Registers through UserManager with the password given twice, so no UI is involved, and
		// fails the test at once if the server refuses.
		if (!ok(UserManager.getInstance().registerUser(name, "pw" + name, "pw" + name, "True")))
			fail("register " + name);
		return name;
	}

	protected static boolean ok(com.melvalor.android.engine.error.UIFServiceData d)
	{
		return com.melvalor.android.engine.error.UIFErrorManager.isSuccess(d);
	}

	/** Runs the main looper, letting background tasks finish, until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier cond)
	{
		// The deadline is 30 seconds from the call.
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			// Idling first runs everything posted to the main thread, so a condition already met
			// returns after one pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// The short sleep lets background threads, such as service calls, move on before the
			// next pass.
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	protected static UIFBodyFragment current(UIFApplicationActivity a)
	{
		return a.getCommandTransferManager().getCurrentFragment();
	}

	/** Waits until the activity shows a screen of the given class, and returns it. */
	@SuppressWarnings("unchecked")
	protected static <T extends UIFBodyFragment> T waitForScreen(UIFApplicationActivity a, Class<T> c)
	{
		// The failure text names both screens, for example "KChannelListFragment (at
		// LoginManuallyFragment1)".
		waitFor(c.getSimpleName() + " (at " + name(current(a)) + ")", () -> {
			UIFBodyFragment f = current(a);
			// The class must match exactly, not as a subclass; a view must exist and no async
			// service call may be running, so the screen is fully loaded.
			return f != null && f.getClass() == c && f.getView() != null && !a.getAsyncTaskManager().getIsServiceProcessing();
		});
		return (T)current(a);
	}

	private static String name(Object o)
	{
		// Returns "nothing" when no fragment is shown yet.
		return o == null ? "nothing" : o.getClass().getSimpleName();
	}

	protected static void type(UIFBodyFragment f, int id, String text)
	{
		((TextView)f.getView().findViewById(id)).setText(text);
	}

	/** Holds a finger on v at (x, y) past the long-press time, then lifts it. */
	protected static void longPress(View v, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		// Both events use the same down time, so the view sees one gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the clock by twice the long-press timeout lets the view's pending long-press
		// callback run before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(UIFBodyFragment f, int id)
	{
		// performClick calls the view's click listener directly; no touch events are sent.
		View v = f.getView().findViewById(id);
		v.performClick();
	}
}
