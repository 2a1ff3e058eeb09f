/*
 * Robolectric tests for sharing an article and for the received-shares screens. Data is set up
 * straight through ServerService, whose single logged-in user changes with every userLogin. The UI
 * is then driven through MainActivity1 after a manual login. The order of the prepare calls
 * therefore decides whose data later service calls touch: the user prepared last owns the articles
 * that article and shareTo create. Standard output is teed into a buffer for each test, so the
 * texts written by the SMS gateway can be checked.
 */
package com.melvalor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.mainapp.fragment.KChannelListFragment;
import com.melvalor.msg.mainapp.fragment.KShareListFragment;
import com.melvalor.msg.mainapp.fragment.KShareViewFragment;
import com.melvalor.msg.mainapp.fragment.LoginManuallyFragment1;
import com.melvalor.msg.mainapp.fragment.MsgMsgViewFragment1;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.service.ServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Sharing: an article to contacts and typed numbers, and the recipient's received shares. */
public class SharingTest extends AppTestBase
{
	/**
	 * Counter mixed into newPhone, so two numbers made in the same microsecond still differ.
	 */
	private static int s_phones = 0;
	/**
	 * Everything written to standard output since watchSms; it is never cleared during a test.
	 */
	private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();
	private PrintStream m_stdout;

	@Before
	public void watchSms()
	{
		// The server replacement's SMS gateway writes each message to standard output.
		m_stdout = System.out;
		// The original stream is kept in a final local for the anonymous OutputStream; each byte
		// still reaches the console as well as the buffer.
		final PrintStream old = m_stdout;
		System.setOut(new PrintStream(new OutputStream() {
			// Both this write and sms() lock m_out, so a read never sees a half-done write from
			// another thread.
			@Override public void write(int b) { old.write(b); synchronized (m_out) { m_out.write(b); } }
		}, true));
	}

	@After
	public void stopWatchingSms()
	{
		// Restores the original stream so later tests don't keep writing into this instance's
		// buffer.
		System.setOut(m_stdout);
	}

	private String sms()
	{
		// Returns all output since the test began; callers take a substring from an earlier length
		// to see only new messages.
		synchronized (m_out) { return m_out.toString(); }
	}

	private static String newPhone()
	{
		// Microseconds plus 7919 times the counter, mod 10^8, padded to 8 digits behind "139".
		// Example: 123456789012 µs with counter 2 gives 123456804850, mod 10^8 56804850, so
		// "13956804850".
		return "139" + String.format("%08d", (System.nanoTime() / 1000 + 7919L * s_phones++) % 100000000L);
	}

	/** Data set up through the service layer as the given user: bound phone and contacts (title, phone). */
	private static void prepare(String user, String phone, String... contacts)
	{
		ServerService s = ServerService.getInstance();
		// This login switches the service layer's user; it stays switched after prepare returns.
		assertTrue(ok(s.userLogin(user, "pw" + user)));
		assertTrue(ok(s.bindWithPhone(phone)));
		// Contacts go into the first contact group; get(0) throws if the user has none.
		int group = ((List<ContactGroupEntity>)s.getAllContactGroups().getData()).get(0).id;
		// Contacts come in (title, phone) pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the missing phone.
		for (int i = 0; i < contacts.length; i += 2)
			assertTrue(ok(s.createContact(group, contacts[i], contacts[i + 1])));
	}

	/** An article in the user's first group, created as the user logged in last through prepare. */
	private static MsgEntity article(String title)
	{
		ServerService s = ServerService.getInstance();
		int group = ((List<MsgGroupEntity>)s.getAllMsgGroups().getData()).get(0).id;
		// Body is "<p>" + title + " body</p>", so each article's content is known from its title.
		UIFServiceData d = s.createMsg(group, title, "<p>" + title + " body</p>", null);
		assertTrue(ok(d));
		return (MsgEntity)d.getData();
	}

	private static MainActivity1 loginByHand(String user)
	{
		MainActivity1 a = Robolectric.buildActivity(MainActivity1.class).setup().get();
		LoginManuallyFragment1 login = waitForScreen(a, LoginManuallyFragment1.class);
		type(login, R.id.loginman_username, user);
		type(login, R.id.loginman_password, "pw" + user);
		click(login, R.id.loginman_login_btn);
		// Waits through login to the channel home, so callers start from there.
		waitForScreen(a, KChannelListFragment.class);
		return a;
	}

	private static MsgMsgViewFragment1 openArticle(MainActivity1 a, String title)
	{
		MsgEntity msg = null;
		// Searches the client's MsgManager list, not the server's; with duplicate titles the last
		// one wins.
		for (MsgEntity m : (List<MsgEntity>)MsgManager.getInstance().getAllMsgs().getData())
			if (title.equals(m.title))
				msg = m;
		assertNotNull(title, msg);
		// Opens the article through the command manager instead of tapping a list row.
		a.getCommandTransferManager().command("main--COMMAND_ARTICLE_PREVIEW", msg);
		return waitForScreen(a, MsgMsgViewFragment1.class);
	}

	/** Ticks the contact with this phone in the share page's group list, as a tap on its row does. */
	private static void tickContact(View page, String phone)
	{
		ExpandableListView groups = (ExpandableListView)page.findViewById(R.id.msgshare_contact_group_list);
		ExpandableListAdapter ad = groups.getExpandableListAdapter();
		for (int g = 0; g < ad.getGroupCount(); g++)
			for (int c = 0; c < ad.getChildrenCount(g); c++)
			{
				// Rows are built through the adapter, because rows of collapsed groups are not in
				// the view tree and cannot be found there.
				View row = ad.getChildView(g, c, false, null, groups);
				if (phone.equals(((TextView)row.findViewById(R.id.row_msgshare_contact_number)).getText().toString()))
				{
					// Expanding first is needed: a child of a collapsed group has no flat
					// position, and performItemClick needs one.
					groups.expandGroup(g);
					int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					// Passing the flat position and the child id lets the list's own child-click
					// handling tick the contact, as a real tap would.
					groups.performItemClick(row, flat, ad.getChildId(g, c));
					return;
				}
			}
		// Reached only when no group holds the phone.
		throw new AssertionError("no contact " + phone);
	}

	/** Presses send; answers the SMS-invite question if it is asked. Returns whether it was. */
	private static boolean send(View page, boolean smsInvite)
	{
		// The latest dialog is noted before the click. A dialog counts as the invite question only
		// if it is a different one and is showing afterwards.
		Dialog before = ShadowDialog.getLatestDialog();
		page.findViewById(R.id.msgshare_send_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || d == before || !d.isShowing())
			return false;
		// Clearing toasts before answering makes the later wait for "分享成功" see only this send's
		// toast.
		ShadowToast.reset();
		d.findViewById(smsInvite ? R.id.ok : R.id.cancel).performClick();
		return true;
	}

	private static List<String> texts(View parent, int id)
	{
		List<String> out = new ArrayList<>();
		// Depth-first over the whole tree, in drawing order, collecting every TextView with this
		// id, e.g. all phone cells of the shared-history list.
		collect(parent, id, out);
		return out;
	}

	private static void collect(View v, int id, List<String> out)
	{
		if (v.getId() == id && v instanceof TextView)
			out.add(((TextView)v).getText().toString());
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++)
				collect(((android.view.ViewGroup)v).getChildAt(i), id, out);
	}


	/** Shares the article with one phone number through the service layer, as the user logged in there. */
	private static void shareTo(MsgEntity msg, String phone)
	{
		// A contact carrying only a phone, so the share goes to that number with no saved contact
		// behind it.
		ContactEntity c = new ContactEntity();
		c.phone = phone;
		assertTrue(ok(ServerService.getInstance().createShare(msg.id, Collections.singletonList(c), false)));
	}

	/** Opens 收到分享 from the sliding menu. */
	private static KShareListFragment receivedShares(MainActivity1 a)
	{
		android.widget.RadioGroup menu = (android.widget.RadioGroup)a.getSlidingMenu().findViewById(R.id.function);
		for (int i = 0; i < menu.getChildCount(); i++)
			if (menu.getChildAt(i) instanceof TextView && "    收到分享".equals(((TextView)menu.getChildAt(i)).getText().toString()))
				menu.getChildAt(i).performClick();
		return waitForScreen(a, KShareListFragment.class);
	}

	/** Taps the row showing this title in the received-shares list. */
	private static KShareViewFragment tapShare(MainActivity1 a, KShareListFragment list, String title)
	{
		ListView rows = (ListView)list.getView().findViewById(R.id.sharelist_share_list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
		{
			// A fresh row from the adapter, not the one on screen; it is used both to read the
			// title and to receive the tap.
			View row = rows.getAdapter().getView(i, null, rows);
			if (title.equals(((TextView)row.findViewById(R.id.row_share_name)).getText().toString()))
			{
				// A touch down then up on the row itself, rather than performItemClick on the
				// list, so handlers on the row see a tap.
				row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
				row.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 50, 10, 0));
				return waitForScreen(a, KShareViewFragment.class);
			}
		}
		throw new AssertionError("no share " + title);
	}

	/** The share the server lists for the user logged in there, or null. */
	private static ShareEntity receivedOnServer(String title)
	{
		// Lists shares for whoever last logged in on ServerService; the first matching title wins.
		for (ShareEntity s : (List<ShareEntity>)ServerService.getInstance().getAllShares().getData())
			if (title.equals(s.title))
				return s;
		return null;
	}

	private static void popupItem(int id)
	{
		// The caller must have opened the popup just before, since this takes the latest popup
		// window.
		PopupWindow pop = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(id).performClick();
	}

	@Test
	public void ownerSharesAnArticleToAContactAndATypedNumberAndSeesWhoReadIt()
	{
		String a = newUser(), b = newUser();
		String pa = newPhone(), pb = newPhone(), stranger = newPhone();
		// B first, then A, so the service layer ends logged in as A and the article below is A's.
		// B knows A; A knows B and Stranger.
		prepare(b, pb, "A", pa);
		prepare(a, pa, "B", pb, "Stranger", stranger);
		article("Sharable");
		MainActivity1 act = loginByHand(a);
		MsgMsgViewFragment1 view = openArticle(act, "Sharable");
		View page = view.getView();

		// B and a contact whose number no user has bound, with the SMS invite.
		tickContact(page, pb);
		tickContact(page, stranger);
		// The invite question is asked here, and answering yes sends the invite.
		assertTrue(send(page, true));
		waitFor("the share", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()) && !act.getAsyncTaskManager().getIsServiceProcessing());
		// The invite SMS goes to the number that no user has bound.
		assertTrue(sms().contains("[SMS -> " + stranger + "]"));
		// Only B's number is listed as shared; the unbound number gets no history row.
		assertEquals(Collections.singletonList(pb), texts(page, R.id.row_msgshare_shared_phone));
		assertEquals(Collections.singletonList("阅读： 未阅读"), texts(page, R.id.row_msgshare_shared_read_time));

		// B reads it; then B's number, typed into the search, again without the invite: a repeat.
		ServerService s = ServerService.getInstance();
		// As B, getShare on the received share marks it read for A's history.
		assertTrue(ok(s.userLogin(b, "pw" + b)));
		int shareId = ((List<ShareEntity>)s.getAllShares().getData()).get(0).shareId;
		assertTrue(ok(s.getShare(shareId)));
		// Logs back in as A before the UI sends again.
		assertTrue(ok(s.userLogin(a, "pw" + a)));
		type(view, R.id.msgshare_contact_people, pb);
		ListView found = (ListView)page.findViewById(R.id.msgshare_contact_lsit_search);
		// The typed number must find exactly one contact, B.
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		// Output length before the repeat, so only messages from the repeat are checked.
		int smsBefore = sms().length();
		assertTrue(send(page, false));
		waitFor("the repeated share", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()) && !act.getAsyncTaskManager().getIsServiceProcessing());
		assertFalse(sms().substring(smsBefore).contains("[SMS -> "));
		// Still one row for B, so the repeat adds no second history entry.
		assertEquals(Collections.singletonList(pb), texts(page, R.id.row_msgshare_shared_phone));
		// The read cell now holds a time with digits instead of 未阅读.
		assertTrue(texts(page, R.id.row_msgshare_shared_read_time).get(0).matches("阅读： .*\\d.*"));
	}

	@Test
	public void withNoRecipientChosenNothingIsSent()
	{
		String a = newUser(), pb = newPhone();
		prepare(a, newPhone(), "B", pb);
		MsgEntity msg = article("Unsent");
		MainActivity1 act = loginByHand(a);
		MsgMsgViewFragment1 view = openArticle(act, "Unsent");

		// With nothing ticked no dialog appears, so send returns false.
		assertFalse(send(view.getView(), true));
		// B ticked, then unticked with the check-all box of B's group, as the list last drew it.
		tickContact(view.getView(), pb);
		ExpandableListView groups = (ExpandableListView)view.getView().findViewById(R.id.msgshare_contact_group_list);
		// The check-all box on a freshly built view of group 0, which holds B, unticks the contact
		// ticked above.
		groups.getExpandableListAdapter().getGroupView(0, true, null, groups).findViewById(R.id.row_msgshare_contact_check_all).performClick();
		assertFalse(send(view.getView(), true));
		waitFor("idle", () -> !act.getAsyncTaskManager().getIsServiceProcessing());
		// Waiting for idle first ensures no request is still running when the history is read; the
		// history must be empty.
		assertTrue(((List<?>)ServerService.getInstance().getShareHistoryByMsg(msg.id).getData()).isEmpty());
	}

	@Test
	public void recipientListsReadAndUnreadSharesSearchesThemAndOpeningOneMarksItRead()
	{
		String a = newUser(), b = newUser();
		String pa = newPhone(), pb = newPhone();
		prepare(b, pb, "A", pa);
		prepare(a, pa, "B", pb);
		// Both articles are A's, since A was prepared last, and both go to B's number.
		shareTo(article("Alpha news"), pb);
		shareTo(article("Beta news"), pb);
		assertTrue(ok(ServerService.getInstance().userLogin(b, "pw" + b)));
		// As B, Alpha is opened on the server so it is read before the list is shown.
		assertTrue(ok(ServerService.getInstance().getShare(receivedOnServer("Alpha news").shareId)));
		MainActivity1 act = loginByHand(b);
		KShareListFragment list = receivedShares(act);

		ListView rows = (ListView)list.getView().findViewById(R.id.sharelist_share_list);
		assertEquals(2, rows.getAdapter().getCount());
		for (int i = 0; i < 2; i++)
		{
			ShareEntity s = (ShareEntity)rows.getAdapter().getItem(i);
			// Each row's read flag must be true for Alpha and false for Beta.
			assertEquals(s.title.equals("Alpha news"), s.isRead());
		}
		click(list, R.id.sharelist_search_btn);
		type(list, R.id.sharelist_searchbar_content, "BETA");
		// "BETA" matches "Beta news", so the search ignores case.
		assertEquals(1, rows.getAdapter().getCount());
		KShareViewFragment view = tapShare(act, list, "Beta news");
		assertEquals("Beta news", ((TextView)view.getView().findViewById(R.id.title)).getText().toString());
		// Tapping the row marked Beta read on the server.
		assertTrue(receivedOnServer("Beta news").isRead());
	}

	@Test
	public void recipientCommentsOnAShareAndResharesItToAThirdNumber() throws Exception
	{
		String a = newUser(), b = newUser(), c = newUser();
		String pa = newPhone(), pb = newPhone(), pc = newPhone();
		// C first, then B with contacts A and C, then A, so the service layer is A's when the
		// article is made.
		prepare(c, pc);
		prepare(b, pb, "A", pa, "C", pc);
		MsgEntity msg;
		prepare(a, pa, "B", pb);
		shareTo(msg = article("Gamma news"), pb);
		MainActivity1 act = loginByHand(b);
		KShareViewFragment view = tapShare(act, receivedShares(act), "Gamma news");

		type(view, R.id.comment_edit_area_edit_text, "Worth a read");
		// With a document from the file chooser, neither a picture nor a sound, and with no file path.
		Robolectric.setupContentProvider(ArticleTest.Gallery.class, "media");
		android.net.Uri doc = android.net.Uri.parse("content://media/document/notes" + ArticleTest.Gallery.files.size());
		ArticleTest.Gallery.files.put(doc, java.io.File.createTempFile("notes", ".txt"));
		click(view, R.id.msgview_comment_edit_area_add_media);
		// The add-media popup's file entry starts a chooser; the doc URI is fed back to that
		// request as its RESULT_OK result.
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.file).performClick();
		org.robolectric.Shadows.shadowOf(act).receiveResult(org.robolectric.Shadows.shadowOf(act).getNextStartedActivityForResult().intent,
				android.app.Activity.RESULT_OK, new android.content.Intent().setData(doc));
		click(view, R.id.comment_edit_area_send);
		waitFor("the comment", () -> !act.getAsyncTaskManager().getIsServiceProcessing()
				&& "评论(1)".equals(((TextView)view.getView().findViewById(R.id.comment_flag_text)).getText().toString()));
		List<MsgCommentEntity> comments = (List<MsgCommentEntity>)ServerService.getInstance().getAllMsgComments(msg.id).getData();
		assertEquals(1, comments.size());
		// The comment holds the text and an uploaded file URL, so the attachment was uploaded.
		assertTrue(comments.get(0).content, comments.get(0).content.contains("Worth a read") && comments.get(0).content.contains("http://media.example/files/"));

		View page = view.getView();
		tickContact(page, pc);
		// The invite question is asked here as well, though C has bound this number; it is
		// declined.
		assertTrue(send(page, false));
		waitFor("the reshare", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()) && !act.getAsyncTaskManager().getIsServiceProcessing());
		assertEquals(Collections.singletonList(pc), texts(page, R.id.row_msgshare_shared_phone));
		assertTrue(ok(ServerService.getInstance().userLogin(c, "pw" + c)));
		// As C, the reshared article is among the received shares.
		assertNotNull(receivedOnServer("Gamma news"));
	}

	@Test
	public void recipientChecksAWholeGroupAndTurnsTheSharePagesAfterACommentPreview()
	{
		String a = newUser(), b = newUser();
		String pa = newPhone(), pb = newPhone(), pc = newPhone();
		prepare(b, pb, "A", pa);
		ServerService s = ServerService.getInstance();
		// Still logged in as B, who gets a second group G2 holding contact C.
		assertTrue(ok(s.createContact(((ContactGroupEntity)s.createContactGroup("G2").getData()).id, "C", pc)));
		prepare(a, pa, "B", pb);
		shareTo(article("Eta news"), pb);
		MainActivity1 act = loginByHand(b);
		KShareViewFragment view = tapShare(act, receivedShares(act), "Eta news");

		// G2 wholly ticked and drawn last; check-all on the expanded first group still works.
		View page = view.getView();
		tickContact(page, pc);
		ExpandableListView groups = (ExpandableListView)page.findViewById(R.id.msgshare_contact_group_list);
		groups.expandGroup(0);
		ExpandableListAdapter ad = groups.getExpandableListAdapter();
		// Group 0 is drawn first, then group 1 is drawn last, before the check-all on group 0's
		// older view is pressed.
		View first = ad.getGroupView(0, true, null, groups);
		ad.getGroupView(1, false, null, groups);
		first.findViewById(R.id.row_msgshare_contact_check_all).performClick();
		// Group 0 holds only A, so check-all ticks it: one of one.
		assertEquals("1/1", ((TextView)ad.getGroupView(0, false, null, groups).findViewById(R.id.row_msgshare_group_item_count)).getText().toString());

		// On the second page, out to a comment preview and back: the pages turn again.
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)page.findViewById(R.id.share_viewpager);
		pager.setCurrentItem(1);
		MsgCommentEntity c = new MsgCommentEntity();
		c.content = "<p>x</p>";
		// A bare comment with minimal content is enough to open the comment preview.
		act.getCommandTransferManager().command("main--COMMAND_COMMENT_PREVIEW", c);
		waitForScreen(act, com.melvalor.msg.mainapp.fragment.KCommentViewFragment.class);
		act.getCommandTransferManager().previous();
		// The pager is looked up again, because the share page's view is rebuilt after coming
		// back.
		pager = (android.support.v4.view.ViewPager)waitForScreen(act, KShareViewFragment.class).getView().findViewById(R.id.share_viewpager);
		pager.setCurrentItem(1);
		// The pager must still turn, as the comment at 554 says.
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void recipientSavesAShareAsAnArticleAndDeletesIt()
	{
		String a = newUser(), b = newUser();
		String pa = newPhone(), pb = newPhone();
		prepare(b, pb, "A", pa);
		prepare(a, pa, "B", pb);
		shareTo(article("Delta news"), pb);
		MainActivity1 act = loginByHand(b);
		KShareListFragment list = receivedShares(act);
		KShareViewFragment view = tapShare(act, list, "Delta news");

		click(view, R.id.topbar_operation);
		// The top-bar button opens the popup that popupItem reads.
		popupItem(R.id.save);
		waitFor("the save", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()) && !act.getAsyncTaskManager().getIsServiceProcessing());
		MsgEntity saved = null;
		for (MsgEntity m : (List<MsgEntity>)ServerService.getInstance().getAllMsgs().getData())
			if ("Delta news".equals(m.title))
				saved = m;
		assertNotNull(saved);
		// The saved copy goes into the default message group.
		assertEquals(MsgManager.getInstance().getDefaultGroup().id, saved.groupId);

		click(view, R.id.topbar_operation);
		popupItem(R.id.delete);
		// The delete asks for confirmation; ok confirms it, and the list screen comes back empty.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		list = waitForScreen(act, KShareListFragment.class);
		assertEquals(0, ((ListView)list.getView().findViewById(R.id.sharelist_share_list)).getAdapter().getCount());
		// The share is gone from the server as well as from the list.
		assertNull(receivedOnServer("Delta news"));
	}
}
