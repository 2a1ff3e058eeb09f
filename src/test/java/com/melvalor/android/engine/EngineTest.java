/*
 * Robolectric tests of the engine's command, task, list and settings rules, run in a small host of
 * two pages. Sys builds a system manager holding a single App, whose Provider offers the commands
 * ROOT and NEXT, both opening a Page. Host wires the dialog, message, task and transfer managers
 * around that App and opens p--ROOT first. Pages record the data and source command they receive
 * and log their task steps, and idle drains the main looper so posted work runs before each
 * assertion.
 */
package com.melvalor.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.application.UIFApplication;
import com.melvalor.android.engine.application.UIFSystemManager;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskManager;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.command.UIFCommandManager;
import com.melvalor.android.engine.command.UIFCommandProvider;
import com.melvalor.android.engine.command.UIFDefaultCommandTransferManager;
import com.melvalor.android.engine.config.UIFConfigureManager;
import com.melvalor.android.engine.dialog.UIFDialogManager;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.android.engine.log.UIFLogManager;
import com.melvalor.android.engine.message.UIFMessageManager;
import com.melvalor.android.engine.user.UIFUser;
import com.melvalor.android.engine.user.UIFUserManager;
import com.melvalor.android.engine.view.list.UIFListView;
import com.melvalor.android.engine.view.list.UIFListViewAdapter;
import com.melvalor.msg.mainapp.fragment.LoginFragment;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.system.MsgSystemManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The engine's rules that every job rests on, in a host of two pages. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	public static class Sys extends UIFSystemManager
	{
		/**
		 * One shared system for every Host. It is built once when the class loads, so settings and
		 * the application outlive each activity.
		 */
		static final Sys INSTANCE = new Sys();

		Sys()
		{
			// The managers are set before addApplication, since App's constructor reads the error
			// manager from this system.
			setLogManager(new UIFLogManager(this));
			setUserManager(new UIFUserManager(this));
			setConfigureManager(new UIFConfigureManager(this));
			setErrorManager(new UIFErrorManager(this));
			addApplication(new App(this));
		}

		@Override
		protected UIFServiceData doLogin(UIFUser user)
		{
			// Every login succeeds without a server.
			return UIFErrorManager.createSuccessServiceData();
		}
	}

	public static class App extends UIFApplication
	{
		App(UIFSystemManager man)
		{
			super(man);
			// The command manager reports through the system's error manager, and init fills it
			// from Provider before it is set on the application.
			UIFCommandManager cm = new UIFCommandManager(man.getErrorManager());
			cm.init(new Provider());
			setCommandManager(cm);
		}

		public String getApplicationName() { return "TEST"; }
		public UIFServiceData doActivate() { return UIFErrorManager.createSuccessServiceData(); }
		public void doDeActivate() { }
	}

	public static class Provider implements UIFCommandProvider
	{
		/**
		 * The fourth argument is 0 for ROOT and 1 for NEXT. The transfer test shows NEXT pushing
		 * onto the stack and ROOT, a switch, clearing it.
		 */
		private final UIFCommand[] m_commands = {
				new UIFCommand("ROOT", 0, "root", 0, Page.class), new UIFCommand("NEXT", 0, "next", 1, Page.class)};

		public String getDescription() { return ""; }
		public String getPackage() { return "p"; }
		public UIFCommand[] getCommands() { return m_commands; }

		/**
		 * Matches the short name and stamps the pack p on the command, so its full name becomes
		 * p--NAME.
		 */
		public UIFCommand getCommand(String name)
		{
			for (UIFCommand c : m_commands)
				if (c.getCommandName().equals(name))
				{
					c.setPackName("p");
					return c;
				}
			return null;
		}
	}

	public static class Page extends UIFBodyFragment implements UIFAsyncTaskAction
	{
		String m_from;
		Object m_data;
		final List<String> m_log = new ArrayList<String>();

		public Page(UIFCommand command, UIFApplicationActivity activity) { super(command, activity); }

		public void setData(String from, Object data)
		{
			// Calls super first, then keeps the source command and the data for the tests to read.
			super.setData(from, data);
			m_from = from;
			m_data = data;
		}

		protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
		{
			// A bare TextView is enough because no test reads the page's content.
			return new TextView(inflater.getContext());
		}

		public UIFServiceData doAsyncTask(Object[] datas, int taskId)
		{
			// The log entries tell whether the work and the result ran on the main looper.
			m_log.add("work on main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
			// Hands the first argument back as the result, so the test can see R arrive in
			// doUpdateWindow.
			return UIFErrorManager.createSuccessServiceData(datas[0]);
		}

		public void doUpdateWindow(UIFServiceData data, int taskId)
		{
			// Also records whether the loading dialog had already closed when the result arrived.
			m_log.add("result on main thread: " + (Looper.myLooper() == Looper.getMainLooper()) + ", " + data.getData()
					+ ", dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
		}

		public void cancelTask() { }
	}

	public static class Host extends UIFApplicationActivity
	{
		public Host()
		{
			// Order matters: the application must be set before getApplicationObj is used, and the
			// dialog manager before the managers that take it.
			setSystemManager(Sys.INSTANCE);
			setApplicationObj(Sys.INSTANCE.getApplicationByName("TEST"));
			getApplicationObj().setActivity(this);
			setDialogManager(new UIFDialogManager(this));
			setMessageManager(new UIFMessageManager(this, getDialogManager()));
			setAsyncTaskManager(new UIFAsyncTaskManager(this, getDialogManager()));
			setCommandTransferManager(new UIFDefaultCommandTransferManager(getCommandManager(), getDialogManager(), this, getLogManager()));
		}

		protected void myOnCreate(Bundle state)
		{
			// The content is only an empty FrameLayout with a fresh id and the
			// fragment_body_container tag; the pages supply everything else.
			FrameLayout body = new FrameLayout(this);
			body.setId(View.generateViewId());
			body.setTag("fragment_body_container");
			setContentView(body);
		}

		/**
		 * Full name of the first page opened when the host starts.
		 */
		public String getFirstFragmentCommand() { return "p--ROOT"; }
		protected int getLayoutId() { return android.R.layout.simple_list_item_1; }
	}

	public static class StoppingHost extends Host
	{
		int m_stops;
		/**
		 * Counts calls instead of doing stop work, so the test can check that the hook ran once.
		 */
		protected void myOnStop() { m_stops++; }
	}

	private static void idle()
	{
		// Runs every task queued on the main looper, such as page transfers, before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fullNamesResolveWithinTheirPack()
	{
		// Names resolve only within their own pack: main--COMMAND_LOGIN finds the login page,
		// while the same short name under p finds nothing.
		UIFCommandManager main = MsgSystemManager.getInstance().getApplicationByName(MsgSystemManager.APPNAME_MAIN).getCommandManager();
		UIFCommand login = main.getCommand(UIFCommand.getFullCommandName("main", "COMMAND_LOGIN"));
		assertEquals("main--COMMAND_LOGIN", login.getName());
		assertEquals("COMMAND_LOGIN", login.getCommandName());
		assertSame(LoginFragment.class, login.getFragmentClass());
		assertNull(main.getCommand("p--COMMAND_LOGIN"));
		assertEquals("p--NEXT", Sys.INSTANCE.getApplicationByName("TEST").getCommandManager().getCommand("p--NEXT").getName());
	}

	@Test
	public void transferPushesAndHandsDataBackOnPrevious()
	{
		Host a = Robolectric.buildActivity(Host.class).setup().get();
		idle();
		// The first page is the host's ROOT, opened during setup.
		Page root = (Page)a.getCommandTransferManager().getCurrentFragment();
		a.getCommandTransferManager().command("p--NEXT", "x");
		idle();
		Page next = (Page)a.getCommandTransferManager().getCurrentFragment();
		// Going forward, the new page is told where it came from and receives the data passed to
		// command.
		assertEquals("p--ROOT", next.m_from);
		assertEquals("x", next.m_data);
		// previous returns to the same ROOT object and hands it the value, with NEXT as the
		// source.
		a.getCommandTransferManager().previous("back");
		idle();
		assertSame(root, a.getCommandTransferManager().getCurrentFragment());
		assertEquals("p--NEXT", root.m_from);
		assertEquals("back", root.m_data);

		// A switch (type 0) clears the stack: nothing lies below the new root.
		a.getCommandTransferManager().command("p--NEXT", "y");
		idle();
		a.getCommandTransferManager().command("p--ROOT", "z");
		idle();
		Page newRoot = (Page)a.getCommandTransferManager().getCurrentFragment();
		assertEquals("z", newRoot.m_data);
		assertNull(newRoot.getPreviousFragment());
	}

	@Test
	public void asyncWorkRunsOffTheMainThreadAndItsResultOnIt() throws Exception
	{
		Host a = Robolectric.buildActivity(Host.class).setup().get();
		idle();
		Page root = (Page)a.getCommandTransferManager().getCurrentFragment();
		// Task 1 with a loading text. The dialog shows and the manager reports processing at once,
		// before any work has run.
		a.getAsyncTaskManager().execute(1, "loading", new Object[] {"R"}, root);
		assertTrue(a.getAsyncTaskManager().getIsServiceProcessing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Polls up to 500 times at 10 ms each, about five seconds, idling the looper every time so
		// the posted result can run; the loop stops once both log entries exist.
		for (int i = 0; i < 500 && root.m_log.size() < 2; i++)
		{
			Thread.sleep(10);
			idle();
		}
		// The work ran off the main thread and the result on it, and the dialog had closed before
		// doUpdateWindow ran.
		assertEquals(Arrays.asList("work on main thread: false", "result on main thread: true, R, dialog showing: false"), root.m_log);
		assertFalse(a.getAsyncTaskManager().getIsServiceProcessing());
	}

	@Test
	public void stoppingAHostRunsItsStopHook()
	{
		// setup, pause and stop drive the real lifecycle, and the single stop must reach myOnStop
		// exactly once.
		StoppingHost a = Robolectric.buildActivity(StoppingHost.class).setup().pause().stop().get();
		assertEquals(1, a.m_stops);
	}

	@Test
	public void aListRebuildsItsRowsForNewDataAndGrowsWithoutAMoreRow()
	{
		final Host a = Robolectric.buildActivity(Host.class).setup().get();
		ScrollView scroll = new ScrollView(a);
		LinearLayout rows = new LinearLayout(a);
		rows.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(rows);
		UIFListView list = new UIFListView(scroll, rows, new UIFListViewAdapter(a.getLayoutInflater())
		{
			public ViewGroup inflate(Object item)
			{
				FrameLayout row = new FrameLayout(a);
				row.setMinimumHeight(50);
				return row;
			}
		}, a.getLayoutInflater());
		list.setDatas(Arrays.asList("a", "b"));
		// Setting a shorter list drops the rows for data that is gone.
		list.setDatas(Arrays.asList("a"));
		assertNull(list.getViewByData("b"));

		List<Integer> many = new ArrayList<Integer>();
		for (int i = 0; i < 25; i++)
			many.add(i);
		list.setDatas(many);
		// With 25 items, only 20 rows are built at first.
		assertEquals(20, rows.getChildCount());
		scroll.layout(0, 0, 100, 1000); // the first 20 rows fill the screen, so it shows the list's end
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
		// The move event on the laid-out scroll view reaches the list's end, which adds the
		// remaining 5 rows.
		assertEquals(25, rows.getChildCount());
	}

	@Test
	public void configureValuesSurviveANewManager()
	{
		Robolectric.buildActivity(Host.class).setup();
		UIFConfigureManager cm = Sys.INSTANCE.getConfigureManager();
		cm.putStringAttribute("s", "v");
		cm.putBooleanAttribute("b", true);
		@SuppressWarnings("unchecked")
		ArrayList<String> list = (ArrayList<String>)cm.getObjectAttribute("o", ArrayList.class);
		list.add("q");
		cm.putObjectAttribute("o", list);
		cm.commit();
		// After commit, a new manager on the same system reads the same values, so they were
		// stored and not only held in memory.
		UIFConfigureManager fresh = new UIFConfigureManager(Sys.INSTANCE);
		assertEquals("v", fresh.getStringAttribute("s"));
		assertTrue(fresh.getBooleanAttribute("b"));
		assertEquals(Arrays.asList("q"), fresh.getObjectAttribute("o", ArrayList.class));
		assertTrue(((List<?>)fresh.getObjectAttribute("absent", ArrayList.class)).isEmpty());
	}

	@Test
	public void serviceDataCarriesTheServersStatusAndMessage()
	{
		server.TestServer.ensureStarted();
		ServerService service = ServerService.getInstance();
		// The name is taken from the clock, for example e12345678, so repeated runs register a
		// different user each time.
		String user = "e" + System.nanoTime() % 100000000;
		assertTrue(UIFErrorManager.isSuccess(UserManager.getInstance().registerUser(user, "pw", "pw", "True")));

		// A wrong password fails and carries the server's message.
		UIFServiceData refused = service.userLogin(user, "wrong");
		assertFalse(UIFErrorManager.isSuccess(refused));
		assertTrue(refused.getMessage().startsWith("请输入一个正确的用户名和密码"));

		assertTrue(UIFErrorManager.isSuccess(service.userLogin(user, "pw")));
		// Once logged in, an id that can't exist yields code 404, and the new user has exactly one
		// group.
		assertEquals(404, service.getMsg(Integer.MAX_VALUE).getCode());
		UIFServiceData groups = service.getAllMsgGroups();
		assertEquals(UIFErrorManager.CODE_SUCCESS, groups.getCode());
		assertEquals(1, ((List<?>)groups.getData()).size());
	}
}
