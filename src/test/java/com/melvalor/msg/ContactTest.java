/*
 * Drives MainActivity1 under Robolectric through a real login, opens the address book from the
 * sliding menu, and exercises groups and contacts by clicking, typing and long-pressing its views.
 * Each check then compares one string on two sides: the drawn list, flattened by rows() or
 * shown(), and ServerService's data, flattened by serverGroups() or serverContacts(). Every test
 * must call login first, because it sets the field a that openContacts, waitForScreen and current
 * rely on. The phone-book tests fill PhoneBook.rows, register it as the contacts provider and
 * grant READ_CONTACTS before the import screen is opened.
 */
package com.melvalor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.mainapp.fragment.ContactContactEditFragment1;
import com.melvalor.msg.mainapp.fragment.ContactGroupNewContactFragment1;
import com.melvalor.msg.mainapp.fragment.ContactUploadLocalFragment1;
import com.melvalor.msg.mainapp.fragment.KChannelListFragment;
import com.melvalor.msg.mainapp.fragment.KContactListFragment;
import com.melvalor.msg.mainapp.fragment.LoginManuallyFragment1;
import com.melvalor.msg.manager.ContactManager;
import com.melvalor.msg.service.ServerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The address book from MainActivity1's sliding menu 通讯录: groups, contacts, search, phone-book import. */
public class ContactTest extends AppTestBase
{
	/**
	 * The activity of the latest login; login() replaces it on every call, and it stays null until
	 * then.
	 */
	private MainActivity1 a;

	@Test
	public void groupsAreCreatedRenamedAndDeletedButNotTheDefaultOne()
	{
		KContactListFragment list = openContacts(login(newUser()));
		// A new user has only the default group 我的好友, and it is empty, so the list reads "我的好友()".
		assertEquals("我的好友()", rows(list));

		// The default group's menu hides edit and delete, so only add is offered and the group can
		// be neither renamed nor removed.
		Dialog menu = longPress(list, 0, -1);
		assertEquals(View.GONE, menu.findViewById(R.id.edit).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.delete).getVisibility());
		menu.findViewById(R.id.add).performClick();
		// The add button opens a second dialog; submit types the name into it and confirms.
		submit(ShadowDialog.getLatestDialog(), "同事");
		// The group appears only after the request ends, so the check waits instead of asserting
		// at once.
		waitFor("the new group", () -> rows(list).equals("我的好友() 同事()"));

		menu = longPress(list, 1, -1);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.delete).getVisibility());
		menu.findViewById(R.id.edit).performClick();
		submit(ShadowDialog.getLatestDialog(), "同学");
		waitFor("the renamed group", () -> rows(list).equals("我的好友() 同学()"));
		// The rename must reach the server as well as the list.
		assertEquals("[我的好友, 同学]", serverGroups());

		longPress(list, 1, -1).findViewById(R.id.delete).performClick();
		// Delete asks again in a confirmation dialog, and only its ok removes the group.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor("the group gone", () -> rows(list).equals("我的好友()"));
		assertEquals("[我的好友]", serverGroups());
	}

	@Test
	public void aContactIsAddedIntoTheChosenGroup()
	{
		login(newUser());
		// The group is made through ContactManager before the list opens, so it is the second row,
		// and pickGroup's position 1 chooses it.
		ContactManager.getInstance().newGroup("同事");
		KContactListFragment list = openContacts(a);

		click(list, R.id.new_btn);
		ContactGroupNewContactFragment1 add = waitForScreen(a, ContactGroupNewContactFragment1.class);
		type(add, R.id.newcontact_name, "张三");
		type(add, R.id.newcontact_phone, "13800000001");
		pickGroup(add, R.id.newcontact_groupname_select_btn, 1);
		click(add, R.id.newcontact_submit_btn);
		list = waitForScreen(a, KContactListFragment.class);
		// The contact lands in 同事 and not in the default group, on screen and on the server alike.
		assertEquals("我的好友() 同事(张三 13800000001)", rows(list));
		assertEquals("[张三 13800000001 @同事]", serverContacts());
	}

	@Test
	public void aContactWithAnEmptyPhoneIsRefused()
	{
		KContactListFragment list = openContacts(login(newUser()));
		click(list, R.id.new_btn);
		ContactGroupNewContactFragment1 add = waitForScreen(a, ContactGroupNewContactFragment1.class);
		type(add, R.id.newcontact_name, "张三");
		// No phone is typed, so the submit must be refused.
		click(add, R.id.newcontact_submit_btn);
		waitFor("the refusal", () -> "联系人信息不能为空".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal leaves the add screen open and sends nothing to the server.
		assertEquals(add, current(a));
		assertEquals("[]", serverContacts());
	}

	@Test
	public void contactsAreFoundByNameOrPhone()
	{
		login(newUser());
		ContactGroupEntity friends = ContactManager.getInstance().getDefaultGroup();
		// Contacts added straight through ContactManager show up in insertion order, 张三 before Li
		// Si.
		ContactManager.getInstance().newContact("张三", "13800000001", friends);
		ContactManager.getInstance().newContact("Li Si", "13900000002", friends);
		KContactListFragment list = openContacts(a);
		assertEquals("我的好友(张三 13800000001, Li Si 13900000002)", rows(list));

		click(list, R.id.search_btn);
		ListView found = (ListView)list.getView().findViewById(R.id.searchlist);
		assertEquals(View.VISIBLE, found.getVisibility());
		// The lowercase "li" finds "Li Si", and "1380" below finds 张三 by the start of his number,
		// so both name and phone are searched.
		type(list, R.id.search_edittext, "li");
		assertEquals("[Li Si 13900000002]", shown(found.getAdapter(), R.id.row_name, R.id.row_number));
		type(list, R.id.search_edittext, "1380");
		assertEquals("[张三 13800000001]", shown(found.getAdapter(), R.id.row_name, R.id.row_number));
	}

	@Test
	public void aContactDeletedFromTheSearchResultsLeavesThem()
	{
		login(newUser());
		ContactManager.getInstance().newContact("Li Si", "13900000002", ContactManager.getInstance().getDefaultGroup());
		KContactListFragment list = openContacts(a);
		click(list, R.id.search_btn);
		type(list, R.id.search_edittext, "li");
		ListView found = (ListView)list.getView().findViewById(R.id.searchlist);
		// The search list's long-click listener is called directly, with no row view, at position
		// 0, the only result.
		found.getOnItemLongClickListener().onItemLongClick(found, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// Waits for the server to drop the contact and for the activity's requests to end, so the
		// search adapter has been refreshed before it is read.
		waitFor("the contact gone", () -> "[]".equals(serverContacts()) && !a.getAsyncTaskManager().getIsServiceProcessing());
		assertEquals("[]", shown(found.getAdapter(), R.id.row_name, R.id.row_number));
	}

	@Test
	public void phoneContactsAreFoundWhateverTheCaseOfTheirName()
	{
		// Rows must be set before the provider is registered, and the permission granted before
		// the import screen reads the phone book.
		PhoneBook.rows = new String[][] {{"Wang Wu", "13800000005"}, {"赵六", "13900000006"}};
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		KContactListFragment list = openContacts(login(newUser()));
		click(list, R.id.new_btn);
		click(waitForScreen(a, ContactGroupNewContactFragment1.class), R.id.newcontact_add_from_local);
		ContactUploadLocalFragment1 local = waitForScreen(a, ContactUploadLocalFragment1.class);
		// Lowercase "wang" must match "Wang Wu".
		type(local, R.id.uploadlocal_contact_people, "wang");
		ListView found = (ListView)local.getView().findViewById(R.id.uploadlocal_contact_lsit_search);
		assertEquals("[Wang Wu 13800000005]", shown(found.getAdapter(), R.id.row_msgshare_contact_name, R.id.row_msgshare_contact_number));
	}

	@Test
	public void aContactIsEditedInNamePhoneAndGroup()
	{
		login(newUser());
		ContactManager.getInstance().newGroup("同事");
		ContactManager.getInstance().newContact("张三", "13800000001", ContactManager.getInstance().getDefaultGroup());
		KContactListFragment list = openContacts(a);

		ExpandableListView groups = (ExpandableListView)list.getView().findViewById(R.id.expanlist);
		groups.expandGroup(0);
		// With group 0 expanded, its first child sits at flat position 1, right after the group
		// row; that flat position is what performItemClick expects.
		int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		groups.performItemClick(null, flat, 0);
		ContactContactEditFragment1 edit = waitForScreen(a, ContactContactEditFragment1.class);
		// The edit screen opens filled with the contact's current name.
		assertEquals("张三", ((TextView)edit.getView().findViewById(R.id.editcontact_name)).getText().toString());
		type(edit, R.id.editcontact_name, "张三丰");
		type(edit, R.id.editcontact_phone, "13800000009");
		// Position 1 in the group popup is 同事, so the contact moves out of the default group.
		pickGroup(edit, R.id.editcontact_groupname_select_btn, 1);
		click(edit, R.id.editcontact_submit_btn);
		list = waitForScreen(a, KContactListFragment.class);
		assertEquals("我的好友() 同事(张三丰 13800000009)", rows(list));
		assertEquals("[张三丰 13800000009 @同事]", serverContacts());
	}

	@Test
	public void aContactIsDeleted()
	{
		login(newUser());
		ContactGroupEntity friends = ContactManager.getInstance().getDefaultGroup();
		ContactManager.getInstance().newContact("张三", "13800000001", friends);
		ContactManager.getInstance().newContact("李四", "13900000002", friends);
		KContactListFragment list = openContacts(a);

		// Group 0, child 0 is 张三, the first contact added; the menu must name him.
		Dialog menu = longPress(list, 0, 0);
		assertEquals("张三", ((TextView)menu.findViewById(R.id.name)).getText().toString());
		menu.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor("the contact gone", () -> rows(list).equals("我的好友(李四 13900000002)"));
		// 李四 stays on the server, still in the default group.
		assertEquals("[李四 13900000002 @我的好友]", serverContacts());
	}

	@Test
	public void aLongPressOnAContactOpensItsMenuAlone()
	{
		login(newUser());
		ContactManager.getInstance().newContact("张三", "13800000001", ContactManager.getInstance().getDefaultGroup());
		// Unlike longPress(list, group, child), this sends a real long press through the list
		// view, so the fragment's own touch handling is exercised.
		ExpandableListView groups = (ExpandableListView)openContacts(a).getView().findViewById(R.id.expanlist);
		groups.expandGroup(0);
		waitFor("the contact's row", () -> groups.getChildCount() > 1);
		// Child 1 of the list view is the first row under the expanded group header, the contact's
		// row.
		View row = groups.getChildAt(1);
		// The point lies 10 pixels inside the row's left edge and halfway down its height.
		longPress(groups, row.getLeft() + 10, row.getTop() + row.getHeight() / 2f);
		assertEquals("张三", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.name)).getText().toString());
		// The long press opens the menu only; it must not also count as a click that leaves for
		// the edit screen.
		assertEquals(KContactListFragment.class, current(a).getClass());
	}

	@Test
	public void checkedPhoneContactsAreImportedIntoTheChosenGroup()
	{
		// The first number carries a country prefix and separators; the list below is expected to
		// show it as 13800000005.
		PhoneBook.rows = new String[][] {{"王五", "+86 138-0000-0005"}, {"赵六", "13900000006"}, {"孙七", "13700000007"}};
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		login(newUser());
		ContactManager.getInstance().newGroup("同事");
		KContactListFragment list = openContacts(a);

		click(list, R.id.new_btn);
		ContactGroupNewContactFragment1 add = waitForScreen(a, ContactGroupNewContactFragment1.class);
		// The group is chosen on the add screen before the phone book opens, and the import goes
		// into it.
		pickGroup(add, R.id.newcontact_groupname_select_btn, 1);
		click(add, R.id.newcontact_add_from_local);
		ContactUploadLocalFragment1 local = waitForScreen(a, ContactUploadLocalFragment1.class);
		ListView book = (ListView)local.getView().findViewById(R.id.uploadlocal_contact_lsit);
		assertEquals("[王五 13800000005, 赵六 13900000006, 孙七 13700000007]",
				shown(book.getAdapter(), R.id.row_msgshare_contact_name, R.id.row_msgshare_contact_number));
		// Clicks rows 0 and 2, 王五 and 孙七, leaving 赵六 unchecked and out of the import.
		for (int i : new int[] {0, 2})
			book.performItemClick(book.getAdapter().getView(i, null, book), i, i);
		click(local, R.id.uploadlocal_ok_btn);
		list = waitForScreen(a, KContactListFragment.class);
		assertEquals("我的好友() 同事(王五 13800000005, 孙七 13700000007)", rows(list));
		assertEquals("[王五 13800000005 @同事, 孙七 13700000007 @同事]", serverContacts());
	}

	/** The phone book that LocalContactManager queries: one row per name and number. */
	public static class PhoneBook extends ContentProvider
	{
		/**
		 * Each row is a name and a number; static, so a test fills it before Robolectric creates
		 * the provider.
		 */
		static String[][] rows = {};

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Every row fills only two values, name then number, and MatrixCursor needs one value
			// per column, so the query must ask for exactly those two columns in that order;
			// selection, arguments and order are ignored, so every query returns all rows.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] r : rows)
				c.addRow(new Object[] {r[0], r[1]});
			return c;
		}

		/**
		 * The provider is read-only: type, insert, delete and update return null or 0 and change
		 * nothing.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Logs the user in by hand and waits for the channel home. */
	private MainActivity1 login(String user)
	{
		// A fresh activity on every call; the password is "pw" followed by the user name, the same
		// rule EventTest's logins use.
		a = Robolectric.buildActivity(MainActivity1.class).setup().get();
		LoginManuallyFragment1 login = waitForScreen(a, LoginManuallyFragment1.class);
		type(login, R.id.loginman_username, user);
		type(login, R.id.loginman_password, "pw" + user);
		click(login, R.id.loginman_login_btn);
		waitForScreen(a, KChannelListFragment.class);
		return a;
	}

	/** Picks 通讯录 in the sliding menu. */
	private KContactListFragment openContacts(MainActivity1 a)
	{
		// The entry is found by its trimmed label, not by an id; if no radio button carries the
		// label, nothing is clicked.
		RadioGroup menu = (RadioGroup)a.getSlidingMenu().findViewById(R.id.function);
		for (int i = 0; i < menu.getChildCount(); i++)
			if (menu.getChildAt(i) instanceof RadioButton && ((RadioButton)menu.getChildAt(i)).getText().toString().trim().equals("通讯录"))
				menu.getChildAt(i).performClick();
		return waitForScreen(a, KContactListFragment.class);
	}

	/** The grouped list as drawn: "group(name phone, ...) ...". */
	private static String rows(KContactListFragment f)
	{
		// A running request (the service's poll among them) changes the lists when it ends.
		waitFor("the running request to end", () -> !ServerService.getInstance().serviceStarted);
		// Group and child views are built from the adapter with no recycled view, so every contact
		// is listed whether its group is expanded or not, e.g. "我的好友() 同事(张三 13800000001)".
		ExpandableListView list = (ExpandableListView)f.getView().findViewById(R.id.expanlist);
		ExpandableListAdapter ad = list.getExpandableListAdapter();
		StringBuilder s = new StringBuilder();
		for (int g = 0; g < ad.getGroupCount(); g++)
		{
			View gv = ad.getGroupView(g, false, null, list);
			s.append(g > 0 ? " " : "").append(((TextView)gv.findViewById(R.id.group_name_text)).getText()).append("(");
			for (int c = 0; c < ad.getChildrenCount(g); c++)
			{
				View cv = ad.getChildView(g, c, false, null, list);
				s.append(c > 0 ? ", " : "").append(((TextView)cv.findViewById(R.id.row_name)).getText())
						.append(" ").append(((TextView)cv.findViewById(R.id.row_number)).getText());
			}
			s.append(")");
		}
		return s.toString();
	}

	/**
	 * Flattens each adapter row's name and number into "[name phone, ...]", e.g. "[Li Si
	 * 13900000002]", and "[]" when the adapter is empty.
	 */
	private static String shown(ListAdapter ad, int nameId, int phoneId)
	{
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < ad.getCount(); i++)
		{
			View v = ad.getView(i, null, null);
			s.append(i > 0 ? ", " : "").append(((TextView)v.findViewById(nameId)).getText())
					.append(" ").append(((TextView)v.findViewById(phoneId)).getText());
		}
		return s.append("]").toString();
	}

	/** Long-presses a group row (child -1) or a contact row; returns the menu dialog it opens. */
	private static Dialog longPress(KContactListFragment f, int group, int child)
	{
		ExpandableListView list = (ExpandableListView)f.getView().findViewById(R.id.expanlist);
		ExpandableListAdapter ad = list.getExpandableListAdapter();
		// A negative child selects the group row; otherwise the child row of that group is built.
		View row = child < 0 ? ad.getGroupView(group, false, null, list) : ad.getChildView(group, child, false, null, list);
		// Position and id are always 0, so only the row view tells the listener which row was
		// pressed.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Types the text into the dialog's content field and presses its ok.
	 */
	private static void submit(Dialog d, String text)
	{
		((TextView)d.findViewById(R.id.content)).setText(text);
		d.findViewById(R.id.ok).performClick();
	}

	/** Opens the group popup by its button and picks the row at the position. */
	private static void pickGroup(com.melvalor.android.engine.fragment.UIFBodyFragment f, int button, int position)
	{
		click(f, button);
		// The popup is taken as the application's latest popup window; position 0 is the default
		// group, so 1 is the next group made.
		ListView rows = (ListView)shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.usernamelist_list);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
	}

	private static String serverGroups()
	{
		StringBuilder s = new StringBuilder("[");
		// Reads the server's data directly; getData is cast to a list of groups unchecked.
		for (ContactGroupEntity g : (List<ContactGroupEntity>)ServerService.getInstance().getAllContactGroups().getData())
			s.append(s.length() > 1 ? ", " : "").append(g.getTitle());
		return s.append("]").toString();
	}

	/** The server's contacts as "name phone @group". */
	private static String serverContacts()
	{
		UIFServiceData groups = ServerService.getInstance().getAllContactGroups();
		StringBuilder s = new StringBuilder("[");
		for (ContactEntity c : (List<ContactEntity>)ServerService.getInstance().getAllContats().getData())
		{
			// "?" stays when no group has the contact's group id; if several match, the last one
			// wins.
			String group = "?";
			for (ContactGroupEntity g : (List<ContactGroupEntity>)groups.getData())
				if (g.id == c.groupId)
					group = g.getTitle();
			s.append(s.length() > 1 ? ", " : "").append(c.title).append(" ").append(c.phone).append(" @").append(group);
		}
		return s.append("]").toString();
	}
}
