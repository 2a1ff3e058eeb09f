/*
 * Drives the app under Robolectric to test channel features: switching channel groups and tabs,
 * refreshing and paging publication lists, long-press menus, opening and commenting on a
 * publication, deleting as channel master, and publishing saved articles to channels. Each test
 * logs in through the real login screen, seeds data directly through ChannelManager and
 * MsgManager, then acts on views and polls with waitFor until the asynchronous loads land. Server
 * state is read back through ServerService, or by reflection into the server.Data class for click
 * counts and the master password. Titles carry System.nanoTime() so indexOf and contains find the
 * item this test just created.
 */
package com.melvalor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvalor.android.engine.command.UIFCommand;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.msg.entity.ChannelEntity;
import com.melvalor.msg.entity.ChannelGroupEntity;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.PubRecord;
import com.melvalor.msg.entity.PublicationEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.mainapp.fragment.KChannelListFragment;
import com.melvalor.msg.mainapp.fragment.KChannelSelectFragment;
import com.melvalor.msg.mainapp.fragment.KPublicationViewFragment;
import com.melvalor.msg.mainapp.fragment.MsgMsgViewFragment1;
import com.melvalor.msg.mainapp.fragment.MsgNewMsgFragment1;
import com.melvalor.msg.mainapp.fragment.LoginManuallyFragment1;
import com.melvalor.msg.manager.ChannelManager;
import com.melvalor.msg.manager.EventManager;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.service.ServerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Channel jobs from the channel home: groups and tabs, publications, comments, saving, publishing. */
@SuppressWarnings("unchecked")
public class ChannelTest extends AppTestBase
{
	@Test
	public void groupShowsChannelTabsWhosePublicationsRefreshAndPage() throws Exception
	{
		// Each test starts as a fresh user from newUser, so no earlier saves, comments or records
		// are visible.
		MainActivity1 a = login(newUser());
		// The home shown right after login is kept so the test can check, after switching groups,
		// that it stopped listening for events.
		KChannelListFragment first = (KChannelListFragment)current(a);
		ChannelEntity travel = channel("生活", "旅行");
		List<String> mine = new ArrayList<>();
		// Sixteen publications is one more than the fifteen the first page holds (see the wait
		// below), so the oldest, mine.get(0), is left for the next page.
		for (int i = 0; i < 16; i++)
			mine.add(publish("游记" + i + "-" + System.nanoTime(), travel).title);

		// 侧滑菜单列出频道组；选择"生活"后以标签页显示其频道
		RadioGroup groups = (RadioGroup)a.getSlidingMenu().findViewById(R.id.channel);
		// The sliding menu is expected to hold exactly three groups, with "资讯" first.
		assertEquals(3, groups.getChildCount());
		assertEquals("资讯", ((RadioButton)groups.getChildAt(0)).getText().toString().trim());
		KChannelListFragment home = openGroup(a, "生活");
		// 换下的频道首页不再收听事件
		Field listeners = EventManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertFalse(((List<?>)listeners.get(EventManager.getInstance())).contains(first));
		ViewPager pager = (ViewPager)home.getView().findViewById(R.id.channel_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("旅行", pager.getAdapter().getPageTitle(1));
		// The tab strip is the first child of the indicator, and tab index equals pager page
		// index, which the next assertion confirms.
		ViewGroup tabs = (ViewGroup)((ViewGroup)home.getView().findViewById(R.id.viewpager_indicator)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		ListView list = page(home, 1);
		waitFor("the first page", () -> titles(list).size() == 15);
		// The list shows newest first, so reversing it gives creation order; the expected items
		// are 1 through 15 because item 0 did not fit on the first page.
		assertEquals(mine.subList(1, 16), reversed(titles(list)));

		// 下拉刷新取到新投稿
		mine.add(0, publish("新游记-" + System.nanoTime(), travel).title);
		pullDown((PullToRefreshListView)list.getParent().getParent());
		waitFor("the refresh", () -> titles(list).get(0).equals(mine.get(0)));

		// 点"加载更多"按时间游标取下一页，不重不漏
		list.performItemClick(null, list.getCount() - list.getFooterViewsCount(), 0);
		waitFor("the next page", () -> titles(list).size() > 15);
		List<String> shown = titles(list);
		// mine now has 17 titles; all must appear, and the set-size check catches any title the
		// cursor loaded twice.
		assertTrue(shown.containsAll(mine));
		assertEquals(shown.size(), new HashSet<>(shown).size());
	}

	@Test
	public void longPressShowsOnlyTheOptionsAndALoadEndingOffItsPageIsReported()
	{
		MainActivity1 a = login(newUser());
		// "健康" is the third tab of the "生活" group, hence tab and page index 2.
		PublicationEntity p = publish("长按-" + System.nanoTime(), channel("生活", "健康"));
		KChannelListFragment home = openGroup(a, "生活");
		ViewGroup tabs = (ViewGroup)((ViewGroup)home.getView().findViewById(R.id.viewpager_indicator)).getChildAt(0);
		tabs.getChildAt(2).performClick();
		ListView list = page(home, 2);
		waitFor("the publication in the list", () -> titles(list).contains(p.title));

		// 长按一条投稿只弹出它的选项，不同时打开它
		longPress(list, list.getHeaderViewsCount() + titles(list).indexOf(p.title));
		// The current screen is still the list, which shows the long press did not also open the
		// publication.
		assertTrue(current(a) instanceof KChannelListFragment);
		assertEquals(p.title, ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.name)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// 长按"加载更多"照常加载；加载结束时此页已移出，仍然提示
		longPress(list, list.getCount() - list.getFooterViewsCount());
		((ViewPager)home.getView().findViewById(R.id.channel_viewpager)).setCurrentItem(0, false);
		waitFor("the end of the list", () -> "无更多数据".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void openedPublicationCountsAClickTakesACommentWithPictureAndPlaceAndIsSaved() throws Exception
	{
		MainActivity1 a = login(newUser());
		PublicationEntity p = publish("食记-" + System.nanoTime(), channel("生活", "美食"));
		KChannelListFragment home = openGroup(a, "生活");
		ListView list = page(home, 0);
		waitFor("the publication in the list", () -> titles(list).contains(p.title));
		// The publication is opened by a normal click at its adapter position, which includes the
		// headers.
		list.performItemClick(null, list.getHeaderViewsCount() + titles(list).indexOf(p.title), 0);
		KPublicationViewFragment view = waitForScreen(a, KPublicationViewFragment.class);
		assertEquals(p.title, ((TextView)view.getView().findViewById(R.id.title)).getText().toString());
		WebView content = (WebView)view.getView().findViewById(R.id.content);
		// The WebView was last given a file URI; the file behind it is read and must hold the
		// "<p>title</p>" body that newMsg wrote.
		String page = new String(Files.readAllBytes(Paths.get(Uri.parse(shadowOf(content).getLastLoadedUrl()).getPath())), StandardCharsets.UTF_8);
		assertTrue(page.contains("<p>" + p.title + "</p>"));
		// Opening the publication is expected to raise the server's click count from 0 to 1.
		waitFor("the click count", () -> clicks(p.pubId) == 1);

		// 评论：文字、相册中的一张图片、文件选择器中的一个文件和定位得到的地点
		type(view, R.id.comment_edit_area_edit_text, "好吃");
		File png = File.createTempFile("dish", ".png");
		// Image bytes are written to a temporary file, whose file URI is fed back below as the
		// gallery pick.
		Files.write(png.toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
		click(view, R.id.msgview_comment_edit_area_add_media);
		popup(a, R.id.photo).performClick();
		// The photo option starts an ACTION_GET_CONTENT activity for result; receiveResult hands
		// the picked URI back to the activity as if the user chose it.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// Registers ArticleTest.Gallery under the "media" authority and maps the document URI to a
		// real temporary file, so the file-picker result can be opened.
		Robolectric.setupContentProvider(ArticleTest.Gallery.class, "media");
		Uri doc = Uri.parse("content://media/document/notes.txt");
		File notes = new File(Files.createTempDirectory("doc").toFile(), "notes.txt");
		Files.write(notes.toPath(), "笔记".getBytes(StandardCharsets.UTF_8));
		ArticleTest.Gallery.files.put(doc, notes);
		click(view, R.id.msgview_comment_edit_area_add_media);
		popup(a, R.id.file).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(doc));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9087);
		here.setLongitude(116.3975);
		here.setTime(System.currentTimeMillis());
		// The GPS option reads the last known location, so it is set beforehand; the comment text
		// later shows the latitude after a "#".
		shadowOf((LocationManager)a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		click(view, R.id.msgview_comment_edit_area_add_media);
		popup(a, R.id.gps).performClick();
		TextView edit = (TextView)view.getView().findViewById(R.id.comment_edit_area_edit_text);
		waitFor("the place", () -> edit.getText().toString().contains("#39.9087"));
		click(view, R.id.comment_edit_area_send);
		TextView count = (TextView)view.getView().findViewById(R.id.topbar_comment_count);
		waitFor("the comment", () -> count.getText().toString().trim().equals("1"));
		// The server's first comment for this publication must hold the typed text, a link for the
		// uploaded image, a link ending in the file name, and the latitude.
		String sent = ((MsgCommentEntity)((List<?>)ServerService.getInstance().getAllMsgComments(p.id).getData()).get(0)).content;
		assertTrue(sent, sent.contains("好吃") && sent.contains("http://media.example/") && sent.contains("notes.txt</a>") && sent.contains("39.9087"));

		// 删除自己的评论：长按只弹出确认，不打开评论
		ViewGroup rows = (ViewGroup)view.getView().findViewById(R.id.comment_list);
		// The press lands at point (1, 1) within the first comment row.
		longPress(row(rows, R.id.row_comment_name), 1, 1);
		// Identity with the same view fragment shows the long press only raised the confirm
		// dialog.
		assertTrue(current(a) == view);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor("the comment removed", () -> count.getText().toString().trim().equals("0"));
		assertTrue(((List<?>)ServerService.getInstance().getAllMsgComments(p.id).getData()).isEmpty());

		// 保存为收藏
		click(view, R.id.topbar_operation);
		popup(a, R.id.save).performClick();
		waitFor("saved", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		int copies = 0;
		for (MsgEntity m : (List<MsgEntity>)MsgManager.getInstance().getAllMsgs().getData())
			if (m.title.equals(p.title))
				copies++;
		// Two copies are expected: the message newMsg created in publish, plus the one saved from
		// the publication view.
		assertEquals(2, copies);
	}

	@Test
	public void channelMasterDeletesAnotherUsersPublication() throws Exception
	{
		String author = newUser();
		// The author signs in through the managers without any UI, and the managers are
		// initialised so publish runs as this user.
		UserManager.getInstance().login(author, "pw" + author);
		MsgManager.getInstance().init();
		ChannelManager.getInstance().init();
		PublicationEntity p = publish("健身-" + System.nanoTime(), channel("生活", "健康"));

		// A second activity logs in as user "channel" with the password read from server data.
		MainActivity1 a = login("channel", masterPassword());
		KChannelListFragment home = openGroup(a, "生活");
		ViewGroup tabs = (ViewGroup)((ViewGroup)home.getView().findViewById(R.id.viewpager_indicator)).getChildAt(0);
		tabs.getChildAt(2).performClick();
		ListView list = page(home, 2);
		waitFor("the publication in the list", () -> titles(list).contains(p.title));
		list.performItemClick(null, list.getHeaderViewsCount() + titles(list).indexOf(p.title), 0);
		KPublicationViewFragment view = waitForScreen(a, KPublicationViewFragment.class);
		click(view, R.id.topbar_operation);
		View delete = popup(a, R.id.delete);
		// The delete option is checked for visibility before it is clicked.
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		home = waitForScreen(a, KChannelListFragment.class);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(titles(page(home, 2)).contains(p.title));
		// Besides the list on screen, the manager's newest-content list for the publication's leaf
		// id must no longer hold it.
		assertFalse(titles((List<PublicationEntity>)ChannelManager.getInstance().getNewChannelContentList(p.leafid).getData()).contains(p.title));
	}

	@Test
	public void articlePublishedFromItsViewToChannelsAndADeletedRecordsChannelTakesItAgain()
	{
		MainActivity1 a = login(newUser());
		MsgEntity m = newMsg("投稿-" + System.nanoTime());
		KChannelSelectFragment select = openChannelSelect(a, m);
		tick(select, "资讯", "科技");
		tick(select, "生活", "旅行");
		click(select, R.id.msgshare_send_btn);
		ViewGroup rows = (ViewGroup)select.getView().findViewById(R.id.msgshare_contact_history_list);
		// Two ticked channels should yield two record rows and two server records.
		waitFor("two records", () -> rows(rows, R.id.row_msgshare_shared_phone).size() == 2);
		assertEquals(2, records(m).size());

		// Deleting the first record and sending again with both channels still ticked must bring
		// the count back to 2, not 3, so only the missing channel is published again.
		row(rows, R.id.row_msgshare_shared_phone).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor("one record", () -> rows(rows, R.id.row_msgshare_shared_phone).size() == 1);
		assertEquals(1, records(m).size());
		click(select, R.id.msgshare_send_btn);
		waitFor("two records again", () -> rows(rows, R.id.row_msgshare_shared_phone).size() == 2);
		assertEquals(2, records(m).size());
	}

	@Test
	public void publishingToAChannelTheArticleIsAlreadyInIsReportedNotSentAgain()
	{
		MainActivity1 a = login(newUser());
		MsgEntity m = newMsg("重复投稿-" + System.nanoTime());
		// The article is already published to "美食" before the selection screen opens.
		ChannelManager.getInstance().createPub(m.id, channel("生活", "美食"));
		KChannelSelectFragment select = openChannelSelect(a, m);
		tick(select, "生活", "美食");
		click(select, R.id.msgshare_send_btn);
		// Sending to that channel must give the "already published" toast and leave the server
		// with one record.
		waitFor("the report", () -> "已投稿到所选频道".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, records(m).size());
	}

	@Test
	public void newArticleFromAChannelsButtonAppearsInThatChannel()
	{
		MainActivity1 a = login(newUser());
		// After login, tab 1 of the default group is "科技" in "资讯", as the final assertion
		// confirms.
		KChannelListFragment home = waitForScreen(a, KChannelListFragment.class);
		ViewGroup tabs = (ViewGroup)((ViewGroup)home.getView().findViewById(R.id.viewpager_indicator)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		String title = "新稿-" + System.nanoTime();
		click(home, R.id.topbar_new_btn);
		MsgNewMsgFragment1 edit = waitForScreen(a, MsgNewMsgFragment1.class);
		type(edit, R.id.newmsg_title, title);
		type(edit, R.id.newmsg_content, "频道里的新文章");
		click(edit, R.id.newmsg_submit_btn);
		home = waitForScreen(a, KChannelListFragment.class);
		assertEquals("投稿成功", ShadowToast.getTextOfLatestToast());
		ListView list = page(home, 1);
		// The new article must be at the top of that tab and also first in the manager's newest
		// list for that channel.
		assertEquals(title, titles(list).get(0));
		assertEquals(title, titles((List<PublicationEntity>)ChannelManager.getInstance().getNewChannelContentList(channel("资讯", "科技").id).getData()).get(0));
	}

	// ---------- helpers ----------

	private static MainActivity1 login(String user)
	{
		// Passwords follow the "pw" + user rule, the same one used in the direct manager login
		// above.
		return login(user, "pw" + user);
	}

	private static MainActivity1 login(String user, String password)
	{
		// setup() takes the activity through its lifecycle; login then fills the login screen and
		// returns once the channel home is shown.
		MainActivity1 a = Robolectric.buildActivity(MainActivity1.class).setup().get();
		LoginManuallyFragment1 login = waitForScreen(a, LoginManuallyFragment1.class);
		type(login, R.id.loginman_username, user);
		type(login, R.id.loginman_password, password);
		click(login, R.id.loginman_login_btn);
		waitForScreen(a, KChannelListFragment.class);
		return a;
	}

	@SuppressWarnings("unchecked")
	private static ChannelEntity channel(String group, String title)
	{
		// Scans every group, matching both group and channel title, since channel titles alone may
		// not be unique; fails the test if none match.
		for (ChannelGroupEntity g : (List<ChannelGroupEntity>)ChannelManager.getInstance().getAllChannelGroup().getData())
			for (ChannelEntity c : g.channels)
				if (g.title.equals(group) && c.title.equals(title))
					return c;
		throw new AssertionError("no channel " + title);
	}

	private static MsgEntity newMsg(String title)
	{
		// Creates the message in the default group with body "<p>title</p>", the body the content
		// check above looks for.
		return (MsgEntity)MsgManager.getInstance().newMsg(MsgManager.getInstance().getDefaultGroup(), title, "<p>" + title + "</p>", "0").getData();
	}

	/** 用户经管理器新建一篇收藏并投稿到频道 */
	private static PublicationEntity publish(String title, ChannelEntity c)
	{
		return (PublicationEntity)ChannelManager.getInstance().createPub(newMsg(title).id, c).getData();
	}

	@SuppressWarnings("unchecked")
	private static List<PubRecord> records(MsgEntity m)
	{
		// Records are looked up by the decimal string of the message id.
		return (List<PubRecord>)ServerService.getInstance().getPubRecords(String.valueOf(m.id)).getData();
	}

	/** 收藏的查看界面：分享数 → "投稿到频道" */
	private static KChannelSelectFragment openChannelSelect(MainActivity1 a, MsgEntity m)
	{
		// Opens the article view by sending the preview command through the activity's command
		// manager, the same route the app uses.
		a.getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_ARTICLE_PREVIEW"), m);
		MsgMsgViewFragment1 view = waitForScreen(a, MsgMsgViewFragment1.class);
		click(view, R.id.msgview_topbar_share_count);
		// In the dialog raised by the share count, the button with id delete leads to channel
		// selection.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		return waitForScreen(a, KChannelSelectFragment.class);
	}

	/** 在频道选择列表中勾选一个频道 */
	private static void tick(KChannelSelectFragment select, String group, String title)
	{
		ExpandableListView list = (ExpandableListView)select.getView().findViewById(R.id.msgshare_contact_group_list);
		ExpandableListAdapter ad = list.getExpandableListAdapter();
		for (int g = 0; g < ad.getGroupCount(); g++)
		{
			// Group rows are taken from the adapter rather than the list's children, so matching
			// works before layout.
			View gv = ad.getGroupView(g, false, null, list);
			if (!((TextView)gv.findViewById(R.id.row_msgshare_group_name)).getText().toString().equals(group))
				continue;
			// The group is expanded first, because flat positions of children exist only while
			// their group is expanded.
			list.expandGroup(g);
			for (int c = 0; c < ad.getChildrenCount(g); c++)
			{
				View cv = ad.getChildView(g, c, false, null, list);
				if (((TextView)cv.findViewById(R.id.row_msgshare_contact_name)).getText().toString().equals(title))
				{
					// The packed group-and-child position is turned into the flat list position
					// that performItemClick needs.
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					// 点这一行（行视图由列表自己的适配器给出，不等排版）
					list.performItemClick(cv, flat, 0);
					return;
				}
			}
		}
		throw new AssertionError("no channel " + title);
	}

	private static List<View> rows(ViewGroup parent, int id)
	{
		// Collects the direct children that contain the given view id, skipping children without
		// it.
		List<View> out = new ArrayList<>();
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i).findViewById(id) != null)
				out.add(parent.getChildAt(i));
		return out;
	}

	private static View row(ViewGroup parent, int id)
	{
		// Throws IndexOutOfBoundsException if no child contains the id.
		return rows(parent, id).get(0);
	}

	/** 最近弹出的窗口中的某个视图 */
	private static View popup(MainActivity1 a, int id)
	{
		// Windows are scanned from last to first so the most recently shown popup wins when
		// several contain the id.
		List<View> views = ((ShadowWindowManagerImpl)Shadow.extract(a.getWindowManager())).getViews();
		for (int i = views.size() - 1; i >= 0; i--)
			if (views.get(i).findViewById(id) != null)
				return views.get(i).findViewById(id);
		throw new AssertionError("no popup with " + a.getResources().getResourceEntryName(id));
	}

	/** 替代服务器记录的点击数 */
	private static int clicks(int pubId)
	{
		try
		{
			Class<?> data = Class.forName("server.Data");
			// The reads happen while holding the monitor of the server.Data class object.
			synchronized (data)
			{
				Field pubs = data.getDeclaredField("pubs");
				pubs.setAccessible(true);
				// The pubs map is keyed by pubId; an unknown id gives null and then a
				// NullPointerException.
				Object pub = ((Map<?, ?>)pubs.get(null)).get(pubId);
				Field clicks = pub.getClass().getDeclaredField("clicks");
				clicks.setAccessible(true);
				return clicks.getInt(pub);
			}
		}
		catch (ReflectiveOperationException e)
		{
			// Reflection failures fail the test instead of being declared by every caller.
			throw new AssertionError(e);
		}
	}

	/** 替代服务器中频道主（用户 channel）的口令 */
	private static String masterPassword() throws ReflectiveOperationException
	{
		Class<?> data = Class.forName("server.Data");
		Field master = data.getDeclaredField("appMaster");
		master.setAccessible(true);
		Object u = master.get(null);
		// The password is a private field of the object held in the appMaster static.
		Field pw = u.getClass().getDeclaredField("password");
		pw.setAccessible(true);
		return (String)pw.get(u);
	}

	/** 长按列表中 position 处的一行 */
	private static void longPress(ListView list, int position)
	{
		// Running the main looper for 100 ms lets the list lay out its rows, so getChildAt and row
		// sizes are valid.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // 先排好版
		// Child views are indexed from the first visible row, so the adapter position is shifted
		// by getFirstVisiblePosition.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The press point is the centre of the row in the list's coordinates.
		longPress(list, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
	}

	/** 手指在列表顶部向下拉再松开 */
	private static void pullDown(PullToRefreshListView ptr)
	{
		long t = SystemClock.uptimeMillis();
		// Touch starts at y = 10; 40 moves of 15 px each, 10 ms apart, end at y = 10 + 40 × 15 =
		// 610, far enough to trigger the refresh.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		float y = 10;
		for (int i = 1; i <= 40; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y += 15, 0));
		// The release comes at t + 500 ms, after the last move at t + 400.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, y, 0));
	}

	private static KChannelListFragment openGroup(MainActivity1 a, String title)
	{
		RadioGroup groups = (RadioGroup)a.getSlidingMenu().findViewById(R.id.channel);
		// Every radio button whose trimmed text equals the title is clicked.
		for (int i = 0; i < groups.getChildCount(); i++)
			if (((RadioButton)groups.getChildAt(i)).getText().toString().trim().equals(title))
				groups.getChildAt(i).performClick();
		// The wait ends only when the current screen is a channel list with a view and the
		// requested group, so a stale home from before the switch is not returned.
		waitFor("group " + title, () -> current(a) instanceof KChannelListFragment && current(a).getView() != null
				&& ((KChannelListFragment)current(a)).getChannelGroup().title.equals(title));
		return waitForScreen(a, KChannelListFragment.class);
	}

	/** 频道标签页 i 中的投稿列表 */
	private static ListView page(KChannelListFragment home, int i)
	{
		ViewPager pager = (ViewPager)home.getView().findViewById(R.id.channel_viewpager);
		// The page fragment from getItem may exist before its view; the wait blocks until the view
		// is created.
		waitFor("page " + i, () -> ((FragmentStatePagerAdapter)pager.getAdapter()).getItem(i).getView() != null);
		View v = ((FragmentStatePagerAdapter)pager.getAdapter()).getItem(i).getView();
		// The pull-to-refresh widget wraps the ListView, so the inner refreshable view is
		// returned.
		return ((PullToRefreshListView)v.findViewById(R.id.content_list)).getRefreshableView();
	}

	private static List<String> titles(ListView list)
	{
		// Only PublicationEntity items are kept, so header, footer and other rows drop out of the
		// list.
		List<PublicationEntity> pubs = new ArrayList<>();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) instanceof PublicationEntity)
				pubs.add((PublicationEntity)ad.getItem(i));
		return titles(pubs);
	}

	private static List<String> titles(List<PublicationEntity> pubs)
	{
		List<String> out = new ArrayList<>();
		for (PublicationEntity p : pubs)
			out.add(p.title);
		return out;
	}

	private static List<String> reversed(List<String> l)
	{
		// Reverses a copy, leaving the caller's list in its original order.
		List<String> r = new ArrayList<>(l);
		java.util.Collections.reverse(r);
		return r;
	}
}
