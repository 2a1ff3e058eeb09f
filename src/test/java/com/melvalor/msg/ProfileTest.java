/*
 * Drives MainActivity1, the activity with the sliding menu, under Robolectric. It covers editing
 * the personal profile, choosing a head photo, the settings name editor and the refresh command,
 * checking both the server's profile and what the menu header and screens display. Each test logs
 * in through logIn. Edits go through dialogs found with ShadowDialog or popups found through the
 * application shadow. The tests then wait for the fragment to be the current screen again before
 * asserting on server state.
 */
package com.melvalor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.msg.entity.HeadImgEntity;
import com.melvalor.msg.entity.UserProfileEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.mainapp.fragment.ConfigureFragment1;
import com.melvalor.msg.mainapp.fragment.KArticleListFragment;
import com.melvalor.msg.mainapp.fragment.KChannelListFragment;
import com.melvalor.msg.mainapp.fragment.KHeadPhotoFragment;
import com.melvalor.msg.mainapp.fragment.KPersonalInfoFragment;
import com.melvalor.msg.mainapp.fragment.LoginManuallyFragment1;
import com.melvalor.msg.service.ServerService;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The profile (personal info, head photo), settings and refresh under the launcher. */
public class ProfileTest extends AppTestBase
{
	@Test
	public void personalInfoEditsReachTheServerAndTheMenuHeader()
	{
		// Each field is edited through its own dialog, and the server profile is checked only once
		// all edits are done.
		String user = newUser();
		MainActivity1 a = logIn(user);
		a.getSlidingMenu().findViewById(R.id.personal_info).performClick();
		KPersonalInfoFragment info = waitForScreen(a, KPersonalInfoFragment.class);

		edit(a, info, R.id.nick_name_edit, "我的签名");
		edit(a, info, R.id.mood_edit, "开心");
		// Opening the sex chooser and picking "boy" returns to the info screen; on the server, boy
		// is stored as sex = true.
		click(info, R.id.sex_select);
		click(info, R.id.boy);
		waitForScreen(a, KPersonalInfoFragment.class);
		click(info, R.id.birthday_select);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView)d.findViewById(R.id.year_edit)).setText("1990");
		((TextView)d.findViewById(R.id.month_edit)).setText("5");
		((TextView)d.findViewById(R.id.day_edit)).setText("3");
		// Month 5 and day 3 are stored zero-padded, as "1990-05-03".
		d.findViewById(R.id.ok).performClick();
		waitForScreen(a, KPersonalInfoFragment.class);
		click(info, R.id.address_select);
		d = ShadowDialog.getLatestDialog();
		pick(d.findViewById(R.id.prov), "广东");
		// Province and city are picked from their popups by row tag, and the stored address joins
		// them with one space.
		pick(d.findViewById(R.id.city), "深圳");
		d.findViewById(R.id.ok).performClick();
		waitForScreen(a, KPersonalInfoFragment.class);
		// "139" plus eight zero-padded digits; for example nanoTime 1234567890123 gives 67890123
		// and so "13967890123".
		String phone = "139" + String.format("%08d", System.nanoTime() % 100000000);
		edit(a, info, R.id.phone_bind, phone);

		UserProfileEntity p = (UserProfileEntity)ServerService.getInstance().getUserProfile(user).getData();
		// The nickname edit lands in firstName and the bound phone in lastName; the menu header
		// shows firstName.
		assertEquals("我的签名", p.firstName);
		assertEquals("开心", p.mood);
		assertTrue(p.sex);
		assertEquals("1990-05-03", p.birthday);
		assertEquals("广东 深圳", p.getAddress());
		assertEquals(phone, p.lastName);
		assertEquals("我的签名", text(a.getSlidingMenu(), R.id.personal_name));
		assertEquals("广东 深圳", text(info.getView(), R.id.address_show));
		assertEquals(phone, text(info.getView(), R.id.phone_state));
	}

	@Test
	public void theBirthdayStepButtonsLeaveAnEmptyFieldAlone()
	{
		MainActivity1 a = logIn(newUser());
		a.getSlidingMenu().findViewById(R.id.personal_info).performClick();
		click(waitForScreen(a, KPersonalInfoFragment.class), R.id.birthday_select);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView)d.findViewById(R.id.year_edit)).setText("");
		d.findViewById(R.id.year_add).performClick();
		d.findViewById(R.id.year_reduce).performClick();
		assertEquals("", ((TextView)d.findViewById(R.id.year_edit)).getText().toString());
	}

	@Test
	public void choosingASystemHeadPhotoUpdatesTheProfileAndTheMenuHeader()
	{
		String user = newUser();
		MainActivity1 a = logIn(user);
		a.getSlidingMenu().findViewById(R.id.personal_info).performClick();
		click(waitForScreen(a, KPersonalInfoFragment.class), R.id.headphoto);
		KHeadPhotoFragment heads = waitForScreen(a, KHeadPhotoFragment.class);
		AdapterView<?> grid = (AdapterView<?>)heads.getView().findViewById(R.id.head_grid);
		// At least two heads are needed because the second one (index 1) is picked.
		assertTrue(grid.getAdapter().getCount() > 1);

		// The memory cache is emptied, so a cached small image afterwards can only come from
		// loading the newly chosen head.
		ImageLoader.getInstance().clearMemoryCache();
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		waitForScreen(a, KPersonalInfoFragment.class);
		// Assumes the grid shows the system heads in the server's order, so position 1 in both is
		// the same head.
		HeadImgEntity chosen = ((List<HeadImgEntity>)ServerService.getInstance().getSysHeadPhoto().getData()).get(1);
		assertEquals(chosen.id, ((UserProfileEntity)ServerService.getInstance().getUserProfile(user).getData()).head.id);
		// The menu header loads the chosen head's small image (nothing else asks for that size).
		waitFor("the header's new head photo", () -> !MemoryCacheUtils.findCachedBitmapsForImageUri(chosen.headUrl50, ImageLoader.getInstance().getMemoryCache()).isEmpty());
	}

	@Test
	public void settingsShowTheUserNameAndVersionAndSaveTheName()
	{
		String user = newUser();
		MainActivity1 a = logIn(user);
		more(a, R.id.setting);
		ConfigureFragment1 c = waitForScreen(a, ConfigureFragment1.class);
		// The version shown is expected to be "1.0.0".
		assertEquals(user, text(c.getView(), R.id.current_username));
		assertEquals("1.0.0", text(c.getView(), R.id.current_version));

		// 姓名行：空值不提交，仍在编辑；提交后保存到服务器并显示
		click(c, R.id.configure_name_btn);
		// The first click opens the editor; the second, with the field still empty, must not
		// submit, so the editor stays visible.
		click(c, R.id.configure_name_btn);
		assertEquals(View.VISIBLE, c.getView().findViewById(R.id.configure_name_edittext).getVisibility());
		type(c, R.id.configure_name_edittext, "王小明");
		click(c, R.id.configure_name_btn);
		// Waits for both the service task to end and the success toast before reading the text and
		// the server profile.
		waitFor("the name saved", () -> !a.getAsyncTaskManager().getIsServiceProcessing() && "更新签名成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("王小明", text(c.getView(), R.id.configure_name_text));
		assertEquals("王小明", ((UserProfileEntity)ServerService.getInstance().getUserProfile(user).getData()).firstName);
	}

	@Test
	public void refreshShowsWhatChangedOnTheServerMeanwhile()
	{
		String user = newUser();
		MainActivity1 a = logIn(user);
		// Made on the server behind the app's back (the managers' caches do not know it).
		assertTrue(ok(ServerService.getInstance().createMsgGroup("别处新建的分组")));

		more(a, R.id.refresh);
		waitForScreen(a, KChannelListFragment.class);
		((ViewGroup)a.getSlidingMenu().findViewById(R.id.function)).getChildAt(0).performClick();
		ExpandableListView groups = (ExpandableListView)waitForScreen(a, KArticleListFragment.class).getView().findViewById(R.id.article_expanlist);
		String shown = "";
		for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++)
			shown += text(groups.getExpandableListAdapter().getGroupView(i, false, null, groups), R.id.group_name_text) + ";";
		assertTrue(shown, shown.contains("别处新建的分组;"));
	}

	/**
	 * Same login path as in MainActivityTest, but it waits for the channel list that this activity
	 * shows after login.
	 */
	private static MainActivity1 logIn(String user)
	{
		MainActivity1 a = Robolectric.buildActivity(MainActivity1.class).setup().get();
		LoginManuallyFragment1 login = waitForScreen(a, LoginManuallyFragment1.class);
		type(login, R.id.loginman_username, user);
		type(login, R.id.loginman_password, "pw" + user);
		click(login, R.id.loginman_login_btn);
		waitForScreen(a, KChannelListFragment.class);
		return a;
	}

	/** Opens the edit dialog behind a button, types the value and confirms; waits for the server. */
	private static void edit(MainActivity1 a, KPersonalInfoFragment info, int button, String value)
	{
		// Every field edited this way shares one dialog layout: a content field and an ok button.
		click(info, button);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView)d.findViewById(R.id.content)).setText(value);
		d.findViewById(R.id.ok).performClick();
		waitForScreen(a, KPersonalInfoFragment.class);
	}

	/** Taps a field of the address dialog and picks an entry from the list it pops up. */
	private static void pick(View field, String name)
	{
		// Entries are matched by each row's tag, not its text. Rows are built fresh with getView
		// and clicked at their own position.
		field.performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView)p.getContentView().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(row.getTag()))
			{
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no entry " + name);
	}

	/** A choice of the sliding menu's 更多 popup. */
	private static void more(MainActivity1 a, int item)
	{
		// The item id is looked up in the latest popup, which more_menu has just opened.
		a.getSlidingMenu().findViewById(R.id.more_menu).performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		p.getContentView().findViewById(item).performClick();
	}

	private static String text(View v, int id)
	{
		// Throws ClassCastException if the view with that id is not a TextView.
		return ((TextView)v.findViewById(id)).getText().toString();
	}
}
