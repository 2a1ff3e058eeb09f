/*
 * Exercises MainActivity end to end under Robolectric: each test seeds data straight through the
 * ServerService singleton, then drives the real UI and checks both the screens reached and what
 * the server now holds. The helpers fall into three groups. Setup helpers (as, articles, share,
 * userWithPhone) log in through the service layer. Navigation helpers (start, menu, popup,
 * pageMenu, dialogItem, confirm) click the bottom bar, popups and dialogs. View finders (find,
 * row, adapterRow) locate a row by its visible text. Because ServerService is a shared instance,
 * each setup helper's login decides which user the later service calls act for.
 */
package com.melvalor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.android.engine.view.spinner.UIFSpinnerView;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.entity.UserProfileEntity;
import com.melvalor.msg.mainapp.app.MainActivity;
import com.melvalor.msg.mainapp.fragment.ApplicationRefreshFragment;
import com.melvalor.msg.mainapp.fragment.ConfigureFragment;
import com.melvalor.msg.mainapp.fragment.ContactGroupContactListFragment;
import com.melvalor.msg.mainapp.fragment.ContactGroupRegroupFragment;
import com.melvalor.msg.mainapp.fragment.ContactListFragment;
import com.melvalor.msg.mainapp.fragment.ContactUploadLocalFragment1;
import com.melvalor.msg.mainapp.fragment.EventListFragment;
import com.melvalor.msg.mainapp.fragment.HelpFragment;
import com.melvalor.msg.mainapp.fragment.LoginManuallyFragment1;
import com.melvalor.msg.mainapp.fragment.MsgGroupDeleteMsgFragment1;
import com.melvalor.msg.mainapp.fragment.MsgGroupRegroupFragment1;
import com.melvalor.msg.mainapp.fragment.MsgListFragment;
import com.melvalor.msg.mainapp.fragment.MsgNewMsgFragment;
import com.melvalor.msg.mainapp.fragment.ShareListFragment;
import com.melvalor.msg.mainapp.fragment.SharePreviewFragment;
import com.melvalor.msg.mainapp.fragment.ShareShareAddToMsg;
import com.melvalor.msg.mainapp.fragment.ShareShareBatchDeleteFragment;
import com.melvalor.msg.mainapp.fragment.ShareShareForwardFragment;
import com.melvalor.msg.manager.ContactManager;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.system.MsgSystemManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** MainActivity, the second main activity: its bottom menu and the screens it opens. */
@SuppressWarnings("unchecked")
public class MainActivityTest extends AppTestBase
{
	/**
	 * Call counter mixed into newPhone so that two numbers made within the same microsecond still
	 * differ.
	 */
	private static int s_phones = 0;

	/** Starts MainActivity, logs the user in by hand and waits for the article list. */
	private static MainActivity start(String user)
	{
		return start(Robolectric.buildActivity(MainActivity.class).setup(), user);
	}

	/**
	 * Overload that takes an existing controller, so a test can later drive the activity's
	 * lifecycle (pause, stop) itself. The password is always "pw" + user, matching what as() uses.
	 * The method only returns once the article list screen is shown.
	 */
	private static MainActivity start(ActivityController<MainActivity> ac, String user)
	{
		MainActivity a = ac.get();
		LoginManuallyFragment1 login = waitForScreen(a, LoginManuallyFragment1.class);
		type(login, R.id.loginman_username, user);
		type(login, R.id.loginman_password, "pw" + user);
		click(login, R.id.loginman_login_btn);
		waitForScreen(a, MsgListFragment.class);
		return a;
	}

	/** Logs in through the service layer alone, to set up data as this user. */
	private static ServerService as(String user)
	{
		// The login changes the shared instance's session, so every call made through the returned
		// object, or through getInstance() afterwards, acts as this user.
		ServerService s = ServerService.getInstance();
		assertTrue(ok(s.userLogin(user, "pw" + user)));
		return s;
	}

	/**
	 * Always eleven digits: "138" plus eight zero-padded digits. Example: nanoTime/1000 =
	 * 123456789012 with counter 0 gives 56789012 (mod 100000000), so "13856789012". The next call
	 * in the same microsecond adds 7919, giving "13856796931".
	 */
	private static String newPhone()
	{
		return "138" + String.format("%08d", (System.nanoTime() / 1000 + 7919L * s_phones++) % 100000000L);
	}

	/** A new user whose phone is bound; the phone is returned. */
	private static String[] userWithPhone()
	{
		// Binds the phone while logged in as the new user, so shares sent to that phone land with
		// this user.
		String user = newUser(), phone = newPhone();
		assertTrue(ok(as(user).bindWithPhone(phone)));
		return new String[] {user, phone};
	}

	/** Articles with these titles, in the user's default group. */
	private static void articles(String user, String... titles)
	{
		// If the user has no default group, group stays -1 and the article is created against -1.
		// If several groups are flagged default, the last one wins.
		ServerService s = as(user);
		int group = -1;
		for (MsgGroupEntity g : (List<MsgGroupEntity>)s.getAllMsgGroups().getData())
			if (g.isDefault)
				group = g.id;
		for (String t : titles)
			assertTrue(ok(s.createMsg(group, t, "<p>" + t + "</p>", null)));
	}

	/** The sender's articles with these titles, shared to the phone. */
	private static void share(String sender, String phone, String... titles)
	{
		// After articles() the session belongs to the sender. getAllMsgs therefore lists every
		// article the sender owns, not only the given titles, and each one is shared. With a fresh
		// sender these are exactly the titles.
		articles(sender, titles);
		ServerService s = ServerService.getInstance();
		ContactEntity to = new ContactEntity();
		to.phone = phone;
		for (MsgEntity m : (List<MsgEntity>)s.getAllMsgs().getData())
			assertTrue(ok(s.createShare(m.id, Collections.singletonList(to), false)));
	}

	private static String cmd(String name)
	{
		// Bottom-menu buttons carry the full command name as their view tag, and menu() looks them
		// up by that tag.
		return UIFCommand.getFullCommandName("main", name);
	}

	/** Clicks a first-level button of the bottom menu. */
	private static void menu(MainActivity a, String name)
	{
		// Throws NullPointerException if no button with that tag exists in the bottom container.
		a.findViewById(R.id.fragment_bottom_container).findViewWithTag(cmd(name)).performClick();
	}

	/** Picks an entry, by its label, in the popup menu that is showing. */
	private static void popup(String label)
	{
		// Uses the most recently shown popup, so the click that opens it must come immediately
		// before.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		ViewGroup items = (ViewGroup)p.getContentView().findViewById(R.id.contextmenu_items);
		// Every child of the items container is cast to TextView and compared by its exact text.
		// Labels are matched literally, so "刷新" does not match "刷新 ".
		for (int i = 0; i < items.getChildCount(); i++)
			if (label.equals(((TextView)items.getChildAt(i)).getText().toString()))
			{
				items.getChildAt(i).performClick();
				return;
			}
		throw new AssertionError("no popup entry " + label);
	}

	/** Opens the top bar's page menu and picks an entry. */
	private static void pageMenu(MainActivity a, String label)
	{
		a.findViewById(R.id.msgtop_context).performClick();
		popup(label);
	}

	/** Picks an entry, by its label, in the list dialog that is showing (an item context menu). */
	private static void dialogItem(String label)
	{
		// Reads the items of the latest AlertDialog. A dialog without a list has no items, so the
		// label is then reported as missing.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++)
			if (label.equals(items[i].toString()))
			{
				shadowOf(d).clickOnItem(i);
				return;
			}
		throw new AssertionError("no item " + label);
	}

	/**
	 * Presses the positive button of the latest dialog, asserting first that the dialog is still
	 * showing so that a stale dialog is not clicked.
	 */
	private static void confirm()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The row of an adapter-backed list whose text shows the title, as the list builds it. */
	private static View adapterRow(ListView list, String title, boolean click)
	{
		// Each row is built fresh through getView with no recycled view. The returned view is
		// therefore not attached to the list, but it has the same content the list would show. The
		// position doubles as the id passed to performItemClick.
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
		{
			View v = ad.getView(i, null, list);
			if (find(v, title) != null)
			{
				if (click)
					list.performItemClick(v, i, i);
				return v;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The first TextView under root showing the text, or null. */
	private static TextView find(View root, String text)
	{
		// Depth-first, in child order, with an exact match on the whole text, so the first
		// matching TextView in layout order is the one returned.
		if (root instanceof TextView && text.equals(((TextView)root).getText().toString()))
			return (TextView)root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++)
			{
				TextView t = find(((ViewGroup)root).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The row (the child of the list container) that shows the text. */
	private static View row(UIFBodyFragment f, String text)
	{
		// Finds the text anywhere under the body list, then climbs parents until the view's parent
		// is the list container itself. The result is the whole row rather than the inner
		// TextView, so row-level ids such as view_body_row_share can be found under it.
		View v = find(f.getView().findViewById(R.id.view_body_list), text);
		assertNotNull(text, v);
		while (((View)v.getParent()).getId() != R.id.view_body_list)
			v = (View)v.getParent();
		return v;
	}

	private static void submit(MainActivity a)
	{
		a.findViewById(R.id.msgtop_submit).performClick();
	}

	/**
	 * A null title selects the default group; otherwise the first group with that exact title is
	 * returned. Reads the manager's copy, not the server's.
	 */
	private static MsgGroupEntity msgGroup(String title)
	{
		for (MsgGroupEntity g : (List<MsgGroupEntity>)MsgManager.getInstance().getAllGroups().getData())
			if (title == null ? g.isDefault : title.equals(g.getTitle()))
				return g;
		return null;
	}

	/** Titles of the user's articles in a group, as the server has them now. */
	private static List<String> serverTitles(int groupId)
	{
		// Sorted, so assertions compare sets of titles without depending on the server's order.
		List<String> out = new ArrayList<String>();
		for (MsgEntity m : (List<MsgEntity>)ServerService.getInstance().getAllMsgs().getData())
			if (m.groupId == groupId)
				out.add(m.title);
		Collections.sort(out);
		return out;
	}

	@Test
	public void bottomMenuOpensEachFirstLevelScreen()
	{
		// Each first-level command must land on its screen. Finishing on COMMAND_MENU1_MSG returns
		// to the start state, and the "刷新" entry is then expected to come back to the article
		// list.
		MainActivity a = start(newUser());
		Object[][] screens = {{"COMMAND_MENU1_SHARE", ShareListFragment.class}, {"COMMAND_MENU1_NEWMSG", MsgNewMsgFragment.class},
			{"COMMAND_MENU1_CONTACTS", ContactListFragment.class}, {"COMMAND_MENU1_SETTING", ConfigureFragment.class},
			{"COMMAND_MENU1_EVENTS", EventListFragment.class}, {"COMMAND_MENU1_MSG", MsgListFragment.class}};
		for (Object[] s : screens)
		{
			menu(a, (String)s[0]);
			waitForScreen(a, (Class<? extends UIFBodyFragment>)s[1]);
		}
		menu(a, "COMMAND_MENU1_SYSTEM");
		popup("帮助");
		waitForScreen(a, HelpFragment.class);
		menu(a, "COMMAND_MENU1_SYSTEM");
		popup("刷新");
		waitForScreen(a, MsgListFragment.class);
	}

	@Test
	public void aNewFormsCameraPictureLeavesTheLastFormsPictureAlone() throws Exception
	{
		// The first form's camera target gets three bytes. Opening a second form and pressing its
		// camera button must not truncate or overwrite that file, so its length stays 3.
		MainActivity a = start(newUser());
		menu(a, "COMMAND_MENU1_NEWMSG");
		File first = cameraFile(a, waitForScreen(a, MsgNewMsgFragment.class));
		Files.write(first.toPath(), new byte[] {1, 2, 3});
		menu(a, "COMMAND_MENU1_MSG");
		waitForScreen(a, MsgListFragment.class);
		menu(a, "COMMAND_MENU1_NEWMSG");
		cameraFile(a, waitForScreen(a, MsgNewMsgFragment.class));
		assertEquals(3, first.length());
	}

	/**
	 * Reads the output path from the intent started for result. That intent is taken off the
	 * shadow's queue, so each call sees only its own camera launch.
	 */
	private static File cameraFile(MainActivity a, MsgNewMsgFragment form)
	{
		click(form, R.id.view_body_camera);
		return new File(((Uri)shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	@Test
	public void settingsSaveThePhoneAndTheFloatSwitchShowsTheWindowInTheBackground()
	{
		String user = newUser();
		// Keeps the controller so that pause and stop can be driven after the settings checks.
		ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = start(ac, user);
		menu(a, "COMMAND_MENU1_SETTING");
		ConfigureFragment c = waitForScreen(a, ConfigureFragment.class);

		// 手机行：格式不正确的号码被拒绝，仍在编辑；正确的号码保存到服务器并显示
		click(c, R.id.configure_phone_btn);
		// Entered after the first button click has opened the editor; "12345" is too short and
		// must be refused.
		type(c, R.id.configure_phone_edittext, "12345");
		click(c, R.id.configure_phone_btn);
		assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, c.getView().findViewById(R.id.configure_phone_edittext).getVisibility());
		String phone = newPhone();
		type(c, R.id.configure_phone_edittext, phone);
		click(c, R.id.configure_phone_btn);
		// Waits for both the service task to end and the success toast, since the text and the
		// profile are only updated after the server call.
		waitFor("the phone saved", () -> !a.getAsyncTaskManager().getIsServiceProcessing() && "绑定手机成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(phone, ((TextView)c.getView().findViewById(R.id.configure_phone_text)).getText().toString());
		// The bound phone is stored in the profile's lastName field.
		assertEquals(phone, ((UserProfileEntity)ServerService.getInstance().getUserProfile(user).getData()).lastName);

		// 浮窗开关打开后，MainActivity 进入后台时启动浮窗
		((ToggleButton)c.getView().findViewById(R.id.configure_floatwindow_ctrl)).setChecked(true);
		// Clears the record of started services so that only those started by the coming
		// pause/stop are read below.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		ac.pause().stop();
		((ToggleButton)c.getView().findViewById(R.id.configure_floatwindow_ctrl)).setChecked(false);
		List<String> actions = new ArrayList<>();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			actions.add(i.getAction());
		// Both services must start, in this order, carried by these two actions.
		assertEquals(java.util.Arrays.asList("notify", "floatwindow"), actions);
	}

	@Test
	public void quitAndLogoutAskFirst()
	{
		MainActivity a = start(newUser());
		menu(a, "COMMAND_MENU1_SYSTEM");
		popup("注销");
		// Picking "注销" only asks; the screen stays on the article list until the positive button
		// is pressed.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要注销当前用户？", shadowOf(ask).getMessage().toString());
		assertEquals(MsgListFragment.class, current(a).getClass());
		confirm();
		waitForScreen(a, LoginManuallyFragment1.class);
		assertFalse(MsgSystemManager.getInstance().isLogged());

		a = start(newUser());
		menu(a, "COMMAND_MENU1_SYSTEM");
		popup("退出");
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出拷客？", shadowOf(ask).getMessage().toString());
		// The negative button cancels the quit, so the activity must still be running.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(a.isFinishing());
		menu(a, "COMMAND_MENU1_SYSTEM");
		popup("退出");
		confirm();
		MainActivity quitting = a;
		waitFor("the activity to finish", quitting::isFinishing);
	}

	@Test
	public void articlesNewGroupMoveAndBatchDelete()
	{
		String user = newUser();
		// Three articles are seeded in the default group before the app logs in, so the list shows
		// them on first load.
		articles(user, "A1", "A2", "A3");
		MainActivity a = start(user);
		MsgListFragment list = (MsgListFragment)current(a);

		pageMenu(a, "新建分组");
		((EditText)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("G1");
		confirm();
		// Waits for the manager to see G1 and for the service task to finish before the group is
		// read.
		waitFor("group G1", () -> msgGroup("G1") != null && !a.getAsyncTaskManager().getIsServiceProcessing());
		MsgGroupEntity g1 = msgGroup("G1"), def = msgGroup(null);
		ListView rows = (ListView)list.getView().findViewById(R.id.main_list);
		// Only asserts that a G1 row exists; no click is made.
		adapterRow(rows, "G1", false);

		// move A1 and A2 from the default group into G1
		adapterRow(rows, def.getTitle(), false).findViewById(R.id.row_main_context).performClick();
		dialogItem("移动收藏");
		MsgGroupRegroupFragment1 move = waitForScreen(a, MsgGroupRegroupFragment1.class);
		ListView moveRows = (ListView)move.getView().findViewById(R.id.msglistmove_list);
		// Each item click toggles an article's selection in the move list. Here A1 and A2 are
		// picked, and the target group is then chosen in the dialog that ok opens.
		adapterRow(moveRows, "A1", true);
		adapterRow(moveRows, "A2", true);
		click(move, R.id.msglistmove_ok_btn);
		dialogItem("G1");
		list = waitForScreen(a, MsgListFragment.class);
		assertEquals(List.of("A1", "A2"), serverTitles(g1.id));
		assertEquals(List.of("A3"), serverTitles(def.id));

		// batch delete A2 from G1
		rows = (ListView)list.getView().findViewById(R.id.main_list);
		adapterRow(rows, "G1", false).findViewById(R.id.row_main_context).performClick();
		dialogItem("删除收藏");
		MsgGroupDeleteMsgFragment1 del = waitForScreen(a, MsgGroupDeleteMsgFragment1.class);
		adapterRow((ListView)del.getView().findViewById(R.id.msglistdelete_list), "A2", true);
		click(del, R.id.msglistdelete_ok_btn);
		waitForScreen(a, MsgListFragment.class);
		assertEquals(List.of("A1"), serverTitles(g1.id));
		// Checks the G1 entity held since before the move: besides the server, that group object
		// must also count a single article.
		assertEquals(1, g1.getAllMsgs().size());
	}

	@Test
	public void sharesPreviewAddToCollectionAndBatchDelete()
	{
		String[] to = userWithPhone();
		// The sender is a throwaway user; the recipient logs in to see S1 and S2 in the share
		// list.
		share(newUser(), to[1], "S1", "S2");
		MainActivity a = start(to[0]);
		menu(a, "COMMAND_MENU1_SHARE");
		ShareListFragment list = waitForScreen(a, ShareListFragment.class);

		// The click goes to the row's share area (view_body_row_share) rather than the row itself,
		// and opens the preview.
		row(list, "S1").findViewById(R.id.view_body_row_share).performClick();
		SharePreviewFragment preview = waitForScreen(a, SharePreviewFragment.class);
		assertEquals("S1", ((TextView)preview.getView().findViewById(R.id.view_body_title)).getText().toString());

		pageMenu(a, "加入收藏");
		waitForScreen(a, ShareShareAddToMsg.class);
		// Submitting the add-to-collection form returns to the preview, and the article then sits
		// in the recipient's default group.
		submit(a);
		waitForScreen(a, SharePreviewFragment.class);
		assertEquals(List.of("S1"), serverTitles(msgGroup(null).id));

		a.findViewById(R.id.msgtop_back).performClick();
		waitForScreen(a, ShareListFragment.class);
		pageMenu(a, "批量删除");
		ShareShareBatchDeleteFragment del = waitForScreen(a, ShareShareBatchDeleteFragment.class);
		// Clicking the rows selects S1 and S2. Submitting asks for confirmation, and after the
		// delete both the server's shares and the list's rows must be gone.
		row(del, "S1").performClick();
		row(del, "S2").performClick();
		submit(a);
		confirm();
		list = waitForScreen(a, ShareListFragment.class);
		assertTrue(((List<ShareEntity>)ServerService.getInstance().getAllShares().getData()).isEmpty());
		assertEquals(0, ((ViewGroup)list.getView().findViewById(R.id.view_body_list)).getChildCount());
	}

	@Test
	public void aForwardedShareCountsInTheHistoryAtOnce()
	{
		// Two phone-bound users: one receives the share and forwards it; the other is the forward
		// target.
		String[] to = userWithPhone(), third = userWithPhone();
		share(newUser(), to[1], "S1");
		MainActivity a = start(to[0]);
		menu(a, "COMMAND_MENU1_SHARE");
		row(waitForScreen(a, ShareListFragment.class), "S1").findViewById(R.id.view_body_row_share).performClick();
		waitForScreen(a, SharePreviewFragment.class);
		pageMenu(a, "转发分享");
		ShareShareForwardFragment fwd = waitForScreen(a, ShareShareForwardFragment.class);
		TextView summary = (TextView)fwd.getView().findViewById(R.id.view_body_share_summary);
		// Before the forward, the summary reports zero people shared to.
		assertTrue(summary.getText().toString().contains("已分享给0人"));
		type(fwd, R.id.view_body_contact_input, third[1]);
		click(fwd, R.id.view_body_contact_add);
		submit(a);
		// Waits for the service task to end and some result dialog to exist. The summary on the
		// open forward screen must then already say one person, without reloading.
		waitFor("the forward", () -> !a.getAsyncTaskManager().getIsServiceProcessing() && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(summary.getText().toString(), summary.getText().toString().contains("已分享给1人"));
	}

	@Test
	public void contactsListAGroupMoveAndDelete()
	{
		String user = newUser();
		// Data is set up as this user: a "Friends" group plus Ann and Bob in the default group.
		// def stays -1 if no default group is found.
		ServerService s = as(user);
		assertTrue(ok(s.createContactGroup("Friends")));
		int def = -1;
		for (ContactGroupEntity g : (List<ContactGroupEntity>)s.getAllContactGroups().getData())
			if (g.isDefault)
				def = g.id;
		assertTrue(ok(s.createContact(def, "Ann", "13000000001")));
		assertTrue(ok(s.createContact(def, "Bob", "13000000002")));
		MainActivity a = start(user);
		menu(a, "COMMAND_MENU1_CONTACTS");
		ContactListFragment contacts = waitForScreen(a, ContactListFragment.class);

		// list the default group
		ListView rows = (ListView)contacts.getView().findViewById(R.id.main_list);
		String defTitle = null;
		// The default group's title comes from the app's ContactManager, which is what the list
		// rows display.
		for (ContactGroupEntity g : (List<ContactGroupEntity>)ContactManager.getInstance().getAllGroups().getData())
			if (g.isDefault)
				defTitle = g.getTitle();
		adapterRow(rows, defTitle, true);
		ContactGroupContactListFragment group = waitForScreen(a, ContactGroupContactListFragment.class);
		row(group, "Ann");
		row(group, "Bob");

		// move Ann to Friends: the page then lists Friends
		pageMenu(a, "移动联系人");
		ContactGroupRegroupFragment move = waitForScreen(a, ContactGroupRegroupFragment.class);
		row(move, "Ann").performClick();
		UIFSpinnerView target = (UIFSpinnerView)move.getView().findViewById(R.id.view_body_grouplist);
		// Sets the target group straight on the spinner view instead of going through its
		// drop-down.
		for (ContactGroupEntity g : (List<ContactGroupEntity>)ContactManager.getInstance().getAllGroups().getData())
			if (g.getTitle().equals("Friends"))
				target.setData(g);
		submit(a);
		group = waitForScreen(a, ContactGroupContactListFragment.class);
		row(group, "Ann");
		assertEquals(List.of("Ann"), serverContacts("Friends"));

		// delete Ann through its item menu
		row(group, "Ann").findViewById(R.id.view_body_row_context).performClick();
		dialogItem("删除联系人");
		confirm();
		waitFor("Ann deleted", () -> serverContacts("Friends").isEmpty());
		assertEquals(List.of("Bob"), serverContacts(defTitle));
	}

	/** Phone-book import ends on a list this host can show: the group's list, not MainActivity1's KContactListFragment. */
	@Test
	public void phoneBookImportEndsOnTheGroupList()
	{
		// Rows are set before the provider is registered. The static field is shared and persists
		// across tests.
		PhoneBook.rows = new String[][] {{"王五", "13800000005"}, {"赵六", "13900000006"}};
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// Without this permission granted, reading the phone book would be refused.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		MainActivity a = start(newUser());
		menu(a, "COMMAND_MENU1_CONTACTS");
		waitForScreen(a, ContactListFragment.class);
		pageMenu(a, "新建联系人");
		ContactUploadLocalFragment1 local = waitForScreen(a, ContactUploadLocalFragment1.class);
		// Only 赵六 is selected, so only that contact is uploaded, and it must end in the default
		// group.
		adapterRow((ListView)local.getView().findViewById(R.id.uploadlocal_contact_lsit), "赵六", true);
		click(local, R.id.uploadlocal_ok_btn);
		ContactGroupContactListFragment group = waitForScreen(a, ContactGroupContactListFragment.class);
		row(group, "赵六");
		assertEquals(List.of("赵六"), serverContacts(ContactManager.getInstance().getDefaultGroup().getTitle()));
	}

	/** The phone book that LocalContactManager reads: one row per name and number. */
	public static class PhoneBook extends ContentProvider
	{
		/**
		 * Each entry is {name, number}; only the first two values of each entry are used.
		 */
		static String[][] rows = {};

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] r : rows)
				c.addRow(new Object[] {r[0], r[1]});
			return c;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Names of the contacts in the group with this title, as the server has them now. */
	private static List<String> serverContacts(String groupTitle)
	{
		// Resolves the title to an id on the server, with the last match winning. If no group has
		// that title, the id stays -1 and only contacts with groupId -1 are collected. The result
		// is sorted for order-free comparison.
		ServerService s = ServerService.getInstance();
		int id = -1;
		for (ContactGroupEntity g : (List<ContactGroupEntity>)s.getAllContactGroups().getData())
			if (g.getTitle().equals(groupTitle))
				id = g.id;
		List<String> out = new ArrayList<String>();
		for (ContactEntity c : (List<ContactEntity>)s.getAllContats().getData())
			if (c.groupId == id)
				out.add(c.title);
		Collections.sort(out);
		return out;
	}

	@Test
	public void eventsListNewSharesAndOpenThem()
	{
		String[] to = userWithPhone();
		// A received share must appear in the event list as a row carrying both its title and
		// "收到新分享", and clicking it opens the share's preview.
		share(newUser(), to[1], "E1");
		MainActivity a = start(to[0]);
		menu(a, "COMMAND_MENU1_EVENTS");
		EventListFragment events = waitForScreen(a, EventListFragment.class);
		View row = adapterRow((ListView)events.getView().findViewById(R.id.main_list), "E1", false);
		assertNotNull(find(row, "收到新分享"));
		// Rebuilt and clicked in a second pass, because the first call only inspected the row.
		adapterRow((ListView)events.getView().findViewById(R.id.main_list), "E1", true);
		SharePreviewFragment preview = waitForScreen(a, SharePreviewFragment.class);
		assertEquals("E1", ((TextView)preview.getView().findViewById(R.id.view_body_title)).getText().toString());
	}
}
