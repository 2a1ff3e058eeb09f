/*
 * Robolectric tests for the share activities. Each test builds TextShareActivity or
 * ImageShareActivity from an ACTION_SEND intent and logs in by hand on the way. It then either
 * reaches the upload screen and submits, or gets the prompt that nothing can be saved. After a
 * submit, the article id is taken from the preview screen and the stored article is fetched from
 * ServerService, so the checks compare stored data with what was shared. The helpers at the bottom
 * make the intents and small image files and read texts, dialogs and popup menus through
 * Robolectric's shadows.
 */
package com.melvalor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.imageshareapp.app.ImageShareActivity;
import com.melvalor.msg.mainapp.fragment.MsgMsgCommentFragment;
import com.melvalor.msg.mainapp.fragment.MsgMsgShareFragment;
import com.melvalor.msg.mainapp.fragment.MsgMsgViewFragment;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.mainapp.fragment.LoginManuallyFragment1;
import com.melvalor.msg.textshareapp.app.TextShareActivity;
import com.melvalor.msg.textshareapp.fragment.MsgSharePreviewFragment;
import com.melvalor.msg.textshareapp.fragment.TextSharePromptFragment;
import com.melvalor.msg.textshareapp.fragment.TextShareUploadFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The text-share and image-share activities: login on the way, the upload screen, the saved article. */
public class ShareActivityTest extends AppTestBase
{
	@Test
	public void sharedTextIsKeptThroughLoginSavedAndOffersViewShareComment()
	{
		String user = newUser();
		// Title and text travel only as intent extras, so seeing them unchanged on the upload
		// screen shows that the intent survives the login screens in between.
		TextShareActivity a = start(TextShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TITLE, "标题一").putExtra(Intent.EXTRA_TEXT, "分享的正文"));
		// logInByHand returns right after the login click; the waitForScreen below is what waits
		// for login to finish.
		logInByHand(a, user);
		TextShareUploadFragment upload = waitForScreen(a, TextShareUploadFragment.class);
		assertEquals("标题一", text(upload.getView(), R.id.view_body_title));
		assertEquals("分享的正文", text(upload.getView(), R.id.view_body_content));

		// The preview screen appears only after the submit has gone through, so waiting for it
		// also waits for the upload.
		a.findViewById(R.id.msgtop_submit).performClick();
		MsgSharePreviewFragment preview = waitForScreen(a, MsgSharePreviewFragment.class);
		MsgEntity saved = onServer(preview);
		assertEquals("标题一", saved.title);
		// startsWith rather than equals: the stored content may carry more after the shared text.
		assertTrue(saved.getLazyContent().getData().toString().startsWith("分享的正文"));

		// Each row pairs a page-menu title with the screen it must open, e.g. "全屏浏览" opens
		// MsgMsgViewFragment. Back must return to the preview each time, so every command is
		// issued from the preview.
		for (Object[] c : new Object[][] {{"全屏浏览", MsgMsgViewFragment.class}, {"分享收藏", MsgMsgShareFragment.class}, {"评论收藏", MsgMsgCommentFragment.class}})
		{
			contextCommand(a, (String)c[0]);
			// Unchecked cast from the Object[] row; a wrong class in the table fails here rather
			// than at compile time.
			waitForScreen(a, (Class<? extends UIFBodyFragment>)c[1]);
			a.findViewById(R.id.msgtop_back).performClick();
			waitForScreen(a, MsgSharePreviewFragment.class);
		}
	}

	@Test
	public void sharedImageIsUploadedAndALoggedInUserGoesStraightToTheUploadScreen() throws IOException
	{
		String user = newUser();
		File image = jpeg();
		ImageShareActivity a = start(ImageShareActivity.class, imageIntent(image));
		logInByHand(a, user);
		TextShareUploadFragment upload = waitForScreen(a, TextShareUploadFragment.class);
		// The upload screen shows the shared file's name, which is File.createTempFile's generated
		// name.
		assertEquals(image.getName(), text(upload.getView(), R.id.view_body_row_filename1));

		a.findViewById(R.id.msgtop_submit).performClick();
		String content = onServer(waitForScreen(a, MsgSharePreviewFragment.class)).getLazyContent().getData().toString();
		// Passing content as the message prints the stored HTML when the check fails.
		assertTrue(content, content.contains("<img src=\"http://media.example/files/") && content.contains(image.getName()));

		// Logged in and activated: the next share opens on the upload screen, no login between.
		File second = jpeg();
		ImageShareActivity b = start(ImageShareActivity.class, imageIntent(second));
		// current(b) is checked before any waiting, so the upload screen must already be showing
		// when setup() returns, with no login screen first.
		assertEquals(TextShareUploadFragment.class, current(b).getClass());
		assertEquals(second.getName(), text(waitForScreen(b, TextShareUploadFragment.class).getView(), R.id.view_body_row_filename1));
	}

	@Test
	public void aSendWithoutTextGetsThePromptAndEnds()
	{
		String user = newUser();
		TextShareActivity a = start(TextShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TITLE, "只有标题"));
		logInByHand(a, user);
		assertPromptEnds(a);
	}

	@Test
	public void anImageInsideTheAppsOwnDataFolderIsNotTaken() throws IOException
	{
		String user = newUser();
		File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "own.jpg");
		// mkdirs makes sure the data folder exists before writing; it simply returns false when it
		// already does.
		own.getParentFile().mkdirs();
		writeJpeg(own);
		ImageShareActivity a = start(ImageShareActivity.class, imageIntent(own));
		logInByHand(a, user);
		// A file inside the app's own data folder is refused the same way as a send with no text.
		assertPromptEnds(a);
	}

	private static <T extends UIFApplicationActivity> T start(Class<T> c, Intent i)
	{
		// setup() takes the activity through create, start and resume with this intent, so the
		// activity has seen the intent before start returns.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The update check leads to the share host's manual login; logging in goes on to activation. */
	private static void logInByHand(UIFApplicationActivity a, String user)
	{
		LoginManuallyFragment1 login = waitForScreen(a, LoginManuallyFragment1.class);
		// Passwords are always "pw" followed by the user name in these tests.
		type(login, R.id.loginman_username, user);
		type(login, R.id.loginman_password, "pw" + user);
		click(login, R.id.loginman_login_btn);
	}

	private static void assertPromptEnds(UIFApplicationActivity a)
	{
		waitForScreen(a, TextSharePromptFragment.class);
		// Read only after the prompt screen exists; called earlier, getLatestAlertDialog could
		// return an older dialog or null.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有可收藏的文本或图片", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button must finish the activity; waitFor polls isFinishing until it turns
		// true.
		waitFor("the share activity to end", a::isFinishing);
	}

	/** The article the preview shows, as the server now has it. */
	private static MsgEntity onServer(MsgSharePreviewFragment preview)
	{
		// Only the id is taken from the preview's data; the article itself is fetched again from
		// the server.
		int id = ((MsgEntity)preview.getData(null)).id;
		return (MsgEntity)ServerService.getInstance().getMsg(id).getData();
	}

	/** Opens the top bar's page menu and picks the entry with this title. */
	private static void contextCommand(UIFApplicationActivity a, String title)
	{
		a.findViewById(R.id.msgtop_context).performClick();
		// The context click just opened this popup, so the latest popup window is the page menu.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup)p.getContentView().findViewById(R.id.contextmenu_items);
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView)items.getChildAt(i)).getText().toString().equals(title))
			{
				items.getChildAt(i).performClick();
				return;
			}
		// Reached only when no entry carries the title, so a renamed menu entry fails with its
		// name.
		throw new AssertionError("no page command " + title);
	}

	private static Intent imageIntent(File f)
	{
		return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
	}

	private static File jpeg() throws IOException
	{
		// createTempFile puts the file in the system temp folder, outside the app's data folder,
		// so it is accepted, unlike the file in anImageInsideTheAppsOwnDataFolderIsNotTaken.
		File f = File.createTempFile("shared", ".jpg");
		writeJpeg(f);
		return f;
	}

	private static void writeJpeg(File f) throws IOException
	{
		// try-with-resources closes the stream even if write throws, so the file is complete
		// before it is shared.
		try (FileOutputStream o = new FileOutputStream(f))
		{
			o.write(new byte[] {(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xd9});
		}
	}

	private static String text(android.view.View v, int id)
	{
		// A missing id gives a NullPointerException here, not an assertion failure.
		return ((TextView)v.findViewById(id)).getText().toString();
	}
}
