/*
 * Drives the article features of MainActivity1 under Robolectric: groups, the grouped list and
 * search, writing an article with pictures, viewing, sharing, commenting and deleting. Each test
 * logs a new user in through the login screen, works through the activity, and checks the screen
 * and also ServerService's data. Gallery is a content provider registered under "media" before
 * each test; it gives the app picture files that the tests write, while pickFromGallery and the
 * camera step answer the activity's result requests with them. Helpers read list rows, long-press
 * rows, answer the newest dialog and wait for its toast, and read what a WebView was told to load.
 */
package com.melvalor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.mainapp.fragment.KArticleListFragment;
import com.melvalor.msg.mainapp.fragment.KChannelListFragment;
import com.melvalor.msg.mainapp.fragment.KCommentViewFragment;
import com.melvalor.msg.mainapp.fragment.LoginManuallyFragment1;
import com.melvalor.msg.mainapp.fragment.MsgMsgViewFragment1;
import com.melvalor.msg.mainapp.fragment.MsgNewMsgFragment1;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.manager.ShareManager;
import com.melvalor.msg.manager.RemoteDebugManager;
import com.melvalor.msg.service.ServerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The article jobs under the launcher: groups, list and search, new article, view, comments, delete. */
public class ArticleTest extends AppTestBase
{
	@Test
	public void groupsAreCreatedRenamedAndDeletedWhileTheDefaultGroupOffersNeither()
	{
		// Each test logs in a fresh user, so the list starts with only the default group.
		MainActivity1 a = login(newUser());
		KArticleListFragment list = openArticles(a);
		ExpandableListView groups = (ExpandableListView)list.getView().findViewById(R.id.article_expanlist);

		// Row 0 is the default group, whose menu hides edit and delete.
		Dialog menu = longClick(groups, 0);
		assertEquals(View.GONE, menu.findViewById(R.id.edit).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.delete).getVisibility());
		menu.findViewById(R.id.add).performClick();
		answer("旅行笔记", "新建分组成功");
		// Groups stay collapsed, so the new group is the second row.
		assertEquals("旅行笔记", rowText(groups, 1, R.id.group_name_text));

		menu = longClick(groups, 1);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.edit).getVisibility());
		menu.findViewById(R.id.edit).performClick();
		answer("游记", "修改分组成功");
		assertEquals("游记", rowText(groups, 1, R.id.group_name_text));
		// The server must hold the rename too, with the default group listed first.
		assertEquals(List.of("默认分组", "游记"), serverGroups());

		longClick(groups, 1).findViewById(R.id.delete).performClick();
		// A delete needs no text, so only the dialog's ok is pressed.
		answer(null, "删除分组成功");
		assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
		assertEquals(List.of("默认分组"), serverGroups());
	}

	@Test
	public void articlesAreListedByGroupAndFoundBySearch()
	{
		MainActivity1 a = login(newUser());
		MsgManager mm = MsgManager.getInstance();
		// The articles are made straight through MsgManager, so only listing and search go through
		// the UI.
		assertTrue(ok(mm.newGroup("工作")));
		MsgGroupEntity work = group("工作");
		assertTrue(ok(mm.newMsg(work, "周报模板", "<p>本周完成</p>", "0")));
		assertTrue(ok(mm.newMsg(mm.getDefaultGroup(), "菜谱", "<p>番茄炒蛋</p>", "0")));
		KArticleListFragment list = openArticles(a);

		ExpandableListView groups = (ExpandableListView)list.getView().findViewById(R.id.article_expanlist);
		// The group row's right-hand text is its article count: one article filed under 工作.
		assertEquals("1", rowText(groups, 1, R.id.group_right_text));
		groups.expandGroup(1);
		// With the default group collapsed, rows are the default header, the 工作 header and then
		// its article, so the article is row 2.
		waitFor("the group's articles", () -> groups.getChildCount() > 2);
		assertEquals("周报模板", rowText(groups, 2, R.id.row_msg_name));

		click(list, R.id.articlelist_search_btn);
		type(list, R.id.search_edittext, "周报");
		ListView found = (ListView)list.getView().findViewById(R.id.article_searchlist);
		// Waiting for exactly one row shows the search matched the weekly report and not the
		// recipe.
		waitFor("the search result", () -> found.getChildCount() == 1);
		assertEquals("周报模板", ((TextView)found.getChildAt(0).findViewById(R.id.row_msg_name)).getText().toString());
		// Clicking the hit opens the article view for that article.
		found.performItemClick(found.getChildAt(0), 0, 0);
		MsgMsgViewFragment1 view = waitForScreen(a, MsgMsgViewFragment1.class);
		assertEquals("周报模板", ((TextView)view.getView().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void newArticleWithAGalleryAndACameraPictureUploadsThemAndIsShownInTheChosenGroup() throws Exception
	{
		MainActivity1 a = login(newUser());
		assertTrue(ok(MsgManager.getInstance().newGroup("相册")));
		click(openArticles(a), R.id.articlelist_new_btn);
		MsgNewMsgFragment1 edit = waitForScreen(a, MsgNewMsgFragment1.class);

		click(edit, R.id.newmsg_groupname_select_btn);
		// The group choice is a popup list holding the default group and 相册; index 1 picks the new
		// group.
		ListView choice = (ListView)shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.usernamelist_list);
		waitFor("the group choice", () -> choice.getChildCount() == 2);
		choice.performItemClick(choice.getChildAt(1), 1, 1);
		assertEquals("相册", ((TextView)edit.getView().findViewById(R.id.newmsg_groupname)).getText().toString());
		type(edit, R.id.newmsg_title, "春游");
		type(edit, R.id.newmsg_content, "去了公园。");
		// This button starts the gallery picker, which pickFromGallery then answers.
		click(edit, R.id.msgview_comment_edit_area_more_img);
		pickFromGallery(a);
		// The camera step runs with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(edit, R.id.msgview_comment_edit_area_more_camera);
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		// Writes a JPEG to the output path the app put in the camera intent, as a camera would, so
		// a null result intent is enough.
		writePicture(new File(((Uri)camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		click(edit, R.id.newmsg_submit_btn);

		MsgMsgViewFragment1 view = waitForScreen(a, MsgMsgViewFragment1.class);
		assertEquals("春游", ((TextView)view.getView().findViewById(R.id.title)).getText().toString());
		MsgEntity saved = serverArticle("春游");
		assertEquals(group("相册").id, saved.groupId);
		// The thumbnail was uploaded, so its URL points to the test media host.
		assertTrue(saved.thumbnail != null && saved.thumbnail.url.startsWith("http://media.example/"));
		String content = (String)saved.getLazyContent().getData();
		assertTrue(content, content.contains("去了公园。"));
		// Counts uploaded images by splitting on the img tag: two pictures make three pieces,
		// giving 2.
		assertEquals(content, 2, content.split("<img src=\"http://media.example/files/").length - 1);
	}

	@Test
	public void emptyArticleIsRefused()
	{
		MainActivity1 a = login(newUser());
		click(openArticles(a), R.id.articlelist_new_btn);
		MsgNewMsgFragment1 edit = waitForScreen(a, MsgNewMsgFragment1.class);
		type(edit, R.id.newmsg_title, "空的");
		click(edit, R.id.newmsg_submit_btn);
		// A title with no body is refused with a toast and no screen change.
		waitFor("the refusal", () -> "内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(MsgNewMsgFragment1.class, current(a).getClass());
		// The refused article must not exist on the server.
		assertEquals(null, serverArticle("空的"));
	}

	@Test
	public void articleViewShowsContentShareHistoryAndComments() throws Exception
	{
		// The friend is bound to a phone so the article can be shared to a contact known only by
		// that phone.
		String friend = newUser(), phone = "139" + System.nanoTime() % 100000000;
		assertTrue(ok(ServerService.getInstance().userLogin(friend, "pw" + friend)));
		assertTrue(ok(ServerService.getInstance().bindWithPhone(phone)));
		MainActivity1 a = login(newUser());
		MsgEntity msg = (MsgEntity)MsgManager.getInstance().newMsg(MsgManager.getInstance().getDefaultGroup(), "读书笔记", "<p>第一章读完</p>", "0").getData();
		ContactEntity to = new ContactEntity();
		to.phone = phone;
		// Sharing goes straight through ShareManager, so the view's share history has an entry to
		// show.
		assertTrue(ok(ShareManager.getInstance().shareTo(msg.id, List.of(to), false)));
		// The preview command takes the article itself as its argument, opening the view without
		// going through the list.
		a.getCommandTransferManager().command("main--COMMAND_ARTICLE_PREVIEW", msg);
		MsgMsgViewFragment1 view = waitForScreen(a, MsgMsgViewFragment1.class);
		assertTrue(shownContent(view, R.id.msgview_content).contains("<p>第一章读完</p>"));

		click(view, R.id.msgview_topbar_share_count);
		// The edit item of the share-count dialog opens the share history.
		ShadowDialog.getLatestDialog().findViewById(R.id.edit).performClick();
		waitFor("the share history", () -> view.getView().findViewById(R.id.row_msgshare_shared_phone) != null);
		assertEquals(phone, ((TextView)view.getView().findViewById(R.id.row_msgshare_shared_phone)).getText().toString());

		click(view, R.id.msgview_topbar_comment_count);
		type(view, R.id.msgview_comment_edit_area_edit_text, "写得好");
		click(view, R.id.msgview_comment_edit_area_send);
		ViewGroup comments = (ViewGroup)view.getView().findViewById(R.id.msgview_comment_list);
		// Comment rows are counted, not list children, because the list also holds rows of other
		// kinds.
		waitFor("the text comment", () -> commentRows(comments).size() == 1);
		click(view, R.id.msgview_comment_edit_area_add_media);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.photo).performClick();
		pickFromGallery(a);
		click(view, R.id.msgview_comment_edit_area_send);
		waitFor("the picture comment", () -> commentRows(comments).size() == 2);
		assertEquals("评论(2)", ((TextView)view.getView().findViewById(R.id.msgview_comment_flag_text)).getText().toString());

		View pictureRow = commentRows(comments).get(1);
		// A picture comment shows only a short prompt in the list; the whole comment opens on its
		// own screen.
		assertTrue(((TextView)pictureRow.findViewById(R.id.row_comment_content)).getText().toString().contains("点击查看全部"));
		pictureRow.performClick();
		KCommentViewFragment comment = waitForScreen(a, KCommentViewFragment.class);
		assertTrue(shownContent(comment, R.id.content).contains("<img src=\"http://media.example/files/"));
		click(comment, R.id.back_btn);
		MsgMsgViewFragment1 back = waitForScreen(a, MsgMsgViewFragment1.class);

		// Returning builds the view again, so the comment list is looked up anew.
		ViewGroup again = (ViewGroup)back.getView().findViewById(R.id.msgview_comment_list);
		// A long press on the text comment opens the delete confirmation that the next line
		// confirms.
		commentRows(again).get(0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor("the deleted comment", () -> commentRows(again).size() == 1);
		// The server must also hold just the picture comment.
		assertEquals(1, ((List)ServerService.getInstance().getAllMsgComments(msg.id).getData()).size());
	}

	@Test
	public void articleIsDeletedFromItsView()
	{
		MainActivity1 a = login(newUser());
		KArticleListFragment list = showOldNews(a);
		ExpandableListView groups = (ExpandableListView)list.getView().findViewById(R.id.article_expanlist);
		// In the expanded default group, row 1 is 旧闻 under its header.
		groups.performItemClick(groups.getChildAt(1), 1, groups.getItemIdAtPosition(1));
		MsgMsgViewFragment1 view = waitForScreen(a, MsgMsgViewFragment1.class);

		click(view, R.id.msgview_topbar_operation);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		list = waitForScreen(a, KArticleListFragment.class);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(null, serverArticle("旧闻"));
		// The default group's count falls to "0" once its only article is gone.
		assertEquals("0", rowText((ExpandableListView)list.getView().findViewById(R.id.article_expanlist), 0, R.id.group_right_text));
	}

	@Test
	public void longPressOnAnArticleOnlyOpensItsMenuAndADeletedSearchHitLeavesTheResults()
	{
		MainActivity1 a = login(newUser());
		KArticleListFragment list = showOldNews(a);
		ExpandableListView groups = (ExpandableListView)list.getView().findViewById(R.id.article_expanlist);
		// A long press on the article only opens its menu; the screen must not change.
		longPress(groups, groups.getChildAt(1));
		assertEquals(KArticleListFragment.class, current(a).getClass());
		ShadowDialog.getLatestDialog().dismiss();

		click(list, R.id.articlelist_search_btn);
		type(list, R.id.search_edittext, "旧");
		ListView found = (ListView)list.getView().findViewById(R.id.article_searchlist);
		waitFor("the search result", () -> found.getChildCount() == 1);
		longPress(found, found.getChildAt(0));
		assertEquals(KArticleListFragment.class, current(a).getClass());
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		answer(null, "删除收藏成功");
		// Deleting the hit also removes it from the search results on screen.
		waitFor("the emptied search result", () -> found.getChildCount() == 0);
	}

	@Test
	public void articleWithCommentsOffIsShown() throws Exception
	{
		MainActivity1 a = login(newUser());
		MsgEntity msg = (MsgEntity)MsgManager.getInstance().newMsg(MsgManager.getInstance().getDefaultGroup(), "公告", "<p>不可评论</p>", "0").getData();
		// Only the local entity has comments turned off; the view is opened with that copy.
		msg.enable_comment = false;
		a.getCommandTransferManager().command("main--COMMAND_ARTICLE_PREVIEW", msg);
		assertTrue(shownContent(waitForScreen(a, MsgMsgViewFragment1.class), R.id.msgview_content).contains("<p>不可评论</p>"));
	}

	@Test
	public void fileCommentIsUploadedAndALongPressedCommentOnlyOffersDelete() throws Exception
	{
		MainActivity1 a = login(newUser());
		MsgEntity msg = (MsgEntity)MsgManager.getInstance().newMsg(MsgManager.getInstance().getDefaultGroup(), "资料", "<p>附件</p>", "0").getData();
		a.getCommandTransferManager().command("main--COMMAND_ARTICLE_PREVIEW", msg);
		MsgMsgViewFragment1 view = waitForScreen(a, MsgMsgViewFragment1.class);
		click(view, R.id.msgview_topbar_comment_count);
		click(view, R.id.msgview_comment_edit_area_add_media);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.file).performClick();
		// A document URI has no file path in Gallery, so the app must read the file through the
		// provider's stream.
		pickFromGallery(a, "content://media/document/");
		click(view, R.id.msgview_comment_edit_area_send);
		ViewGroup comments = (ViewGroup)view.getView().findViewById(R.id.msgview_comment_list);
		waitFor("the file comment", () -> commentRows(comments).size() == 1);
		// The file comment's text carries the uploaded file's URL.
		String sent = ((List<MsgCommentEntity>)ServerService.getInstance().getAllMsgComments(msg.id).getData()).get(0).content;
		assertTrue(sent, sent.contains("http://media.example/files/"));

		// With no list given, the press lands at (5, 5) inside the comment row itself.
		longPress(null, commentRows(comments).get(0));
		assertEquals(MsgMsgViewFragment1.class, current(a).getClass());
		// The long press opens a dialog but keeps the article view.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- helpers ----

	@Test
	public void remoteDebugReportIsPosted()
	{
		String user = newUser();
		assertTrue(ok(ServerService.getInstance().userLogin(user, "pw" + user)));
		RemoteDebugManager debug = new RemoteDebugManager(user);
		debug.append("report of " + user);
		debug.submit();
		// The report posted by submit must reach the test server with the appended text.
		assertTrue(server.TestServer.debugReports().stream().anyMatch(c -> c.contains("report of " + user)));
	}

	@Test
	public void anUploadSendsTheWholeStream() throws Exception
	{
		String user = newUser();
		assertTrue(ok(ServerService.getInstance().userLogin(user, "pw" + user)));
		byte[] half = "0123456789".getBytes(StandardCharsets.UTF_8);
		// available() is 0 once the first part is read, though the second is still to come
		java.io.InputStream in = new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(half), new java.io.ByteArrayInputStream(half));
		// The stated length of 20 covers both halves, although available() reports 0 after the
		// first.
		com.melvalor.android.engine.error.UIFServiceData d = ServerService.getInstance().uploadFile(in, 20, "a.txt", "a", "file");
		assertTrue(ok(d));
		try (java.io.InputStream got = new java.net.URL(((com.melvalor.msg.entity.MediaEntity)d.getData()).url).openStream())
		{
			// The download must hold both halves in order, "0123456789" twice, which shows the
			// upload kept reading until the stream ended.
			assertEquals("01234567890123456789", new String(got.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static MainActivity1 login(String user)
	{
		// Starts the activity and logs in with the password newUser gave, "pw" plus the name.
		MainActivity1 a = Robolectric.buildActivity(MainActivity1.class).setup().get();
		LoginManuallyFragment1 login = waitForScreen(a, LoginManuallyFragment1.class);
		type(login, R.id.loginman_username, user);
		type(login, R.id.loginman_password, "pw" + user);
		click(login, R.id.loginman_login_btn);
		waitForScreen(a, KChannelListFragment.class);
		return a;
	}

	/** Files the article 旧闻 in the default group and shows it in that group, expanded, in the article list. */
	private static KArticleListFragment showOldNews(MainActivity1 a)
	{
		assertTrue(ok(MsgManager.getInstance().newMsg(MsgManager.getInstance().getDefaultGroup(), "旧闻", "<p>过期了</p>", "0")));
		KArticleListFragment list = openArticles(a);
		ExpandableListView groups = (ExpandableListView)list.getView().findViewById(R.id.article_expanlist);
		groups.expandGroup(0);
		// More than one row means the header has been joined by its article row.
		waitFor("the article", () -> groups.getChildCount() > 1);
		return list;
	}

	/** The sliding menu's 我的收藏. */
	private static KArticleListFragment openArticles(MainActivity1 a)
	{
		// The first button of the sliding menu's function group opens the article list.
		RadioGroup menu = (RadioGroup)a.getSlidingMenu().findViewById(R.id.function);
		((RadioButton)menu.getChildAt(0)).performClick();
		return waitForScreen(a, KArticleListFragment.class);
	}

	private static Dialog longClick(ExpandableListView list, int position)
	{
		// The row must exist before it can be passed to the listener.
		waitFor("row " + position, () -> list.getChildCount() > position);
		View row = list.getChildAt(position);
		// Calls the long-click listener directly, with no touch events, then returns the dialog it
		// opened.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		return ShadowDialog.getLatestDialog();
	}

	/** Holds a finger on the row (of the list, if one is given) past the long-press time, then lifts it. */
	private static void longPress(View list, View row)
	{
		// In a list, the press goes to the row's vertical middle at x 5: a row with top 120 and
		// height 60 gets y 150.
		longPress(list == null ? row : list, 5, list == null ? 5 : row.getTop() + row.getHeight() / 2f);
	}

	/** Fills the latest dialog's text (if any), confirms it and waits for the toast. */
	private static void answer(String text, String toast)
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// A null text means a yes-or-no dialog with no field to fill.
		if (text != null)
			((TextView)d.findViewById(R.id.content)).setText(text);
		d.findViewById(R.id.ok).performClick();
		// Waits until the newest toast is exactly the expected text.
		waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String rowText(ExpandableListView list, int position, int id)
	{
		waitFor("row " + position, () -> list.getChildCount() > position);
		return ((TextView)list.getChildAt(position).findViewById(id)).getText().toString();
	}

	/** Answers the gallery picker that the screen just started with a picture the provider below serves. */
	private static void pickFromGallery(MainActivity1 a) throws Exception
	{
		pickFromGallery(a, "content://media/external/images/media/");
	}

	private static void pickFromGallery(MainActivity1 a, String folder) throws Exception
	{
		// Takes the activity request the screen just started and checks it is a content pick.
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File f = File.createTempFile("gallery", ".jpg");
		writePicture(f);
		// The map's size numbers each picture, so the first gets "…/0", the next "…/1", and no two
		// share a URI.
		Uri uri = Uri.parse(folder + Gallery.files.size());
		Gallery.files.put(uri, f);
		// Returns the URI as the picked item, as a gallery app would.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static void writePicture(File f) throws Exception
	{
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			// A blank 320 by 240 bitmap saved as a JPEG at quality 90 is enough to be a valid
			// picture.
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The phone's media store, as far as the gallery's answers need it; a document (path /document/...) has no file path, as the file chooser's documents have none. */
	public static class Gallery extends ContentProvider
	{
		/**
		 * Static, so the test code and the provider instance Robolectric makes share the same URI
		 * to file map.
		 */
		static final Map<Uri, File> files = new HashMap<>();

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? (uri.getPath().startsWith("/document/") ? null : files.get(uri).getPath())
					: projection[i].equals(MediaStore.Images.Media.MIME_TYPE) ? "image/jpeg" : 0;
			// Always returns exactly one row, whatever the selection.
			c.addRow(row);
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
		{
			// Serves the picture's bytes read-only, which is how a document URI is read since it
			// has no path.
			return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void registerGallery()
	{
		Robolectric.setupContentProvider(Gallery.class, "media");
	}

	/** What a WebView of the screen was given to show (the app writes it to a file it loads). */
	private static String shownContent(UIFBodyFragment f, int id) throws Exception
	{
		String url = shadowOf((WebView)f.getView().findViewById(id)).getLastLoadedUrl();
		// The WebView was given a file URL, so its path is read back as UTF-8 text.
		return new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
	}

	private static List<View> commentRows(ViewGroup list)
	{
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.row_comment_content) != null)
				rows.add(list.getChildAt(i));
		return rows;
	}

	private static MsgEntity serverArticle(String title)
	{
		// Looks the title up in the server's article list and returns the first match, or null if
		// there is none.
		for (MsgEntity m : (List<MsgEntity>)ServerService.getInstance().getAllMsgs().getData())
			if (title.equals(m.title))
				return m;
		return null;
	}

	private static MsgGroupEntity group(String title)
	{
		// Reads groups through MsgManager, while serverGroups asks ServerService directly.
		for (MsgGroupEntity g : (List<MsgGroupEntity>)MsgManager.getInstance().getAllGroups().getData())
			if (g.getTitle().equals(title))
				return g;
		return null;
	}

	private static List<String> serverGroups()
	{
		List<String> out = new ArrayList<>();
		// Keeps the server's order, which the group test relies on.
		for (MsgGroupEntity g : (List<MsgGroupEntity>)ServerService.getInstance().getAllMsgGroups().getData())
			out.add(g.getTitle());
		return out;
	}
}
