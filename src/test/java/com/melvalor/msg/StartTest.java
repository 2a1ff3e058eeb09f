/*
 * Robolectric tests of the launcher start: a wrong then a right manual login reaching the channel
 * home, and the version comparison behind the update check.
 */
package com.melvalor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.mainapp.fragment.KChannelListFragment;
import com.melvalor.msg.mainapp.fragment.LoginManuallyFragment1;
import com.melvalor.msg.util.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The launcher's start: welcome, update check, manual login, activation, channel home. */
public class StartTest extends AppTestBase
{
	@Test
	public void registeredUserLogsInByHandAndReachesTheChannelHome()
	{
		String user = newUser();
		MainActivity1 a = Robolectric.buildActivity(MainActivity1.class).setup().get();
		LoginManuallyFragment1 login = waitForScreen(a, LoginManuallyFragment1.class);

		type(login, R.id.loginman_username, user);
		type(login, R.id.loginman_password, "wrong");
		click(login, R.id.loginman_login_btn);
		waitFor("the server's message", () -> ShadowToast.getTextOfLatestToast() != null);
		// A wrong password leaves the login screen showing, with the server's message as a toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请输入一个正确的用户名和密码"));
		assertEquals(LoginManuallyFragment1.class, current(a).getClass());

		type(login, R.id.loginman_password, "pw" + user);
		click(login, R.id.loginman_login_btn);
		KChannelListFragment home = waitForScreen(a, KChannelListFragment.class);
		ViewPager tabs = (ViewPager)home.getView().findViewById(R.id.channel_viewpager);
		assertTrue(tabs.getAdapter().getCount() > 0);
		// Printed for the test log only; nothing checks this output.
		System.out.println("reached " + home.getCommand().getName() + " with " + tabs.getAdapter().getCount() + " channel tabs");
	}

	@Test
	public void updateCheckComparesVersionsOfDifferentLengths()
	{
		assertTrue(Utility.isHigherVersion("1.0.0.1", "1.0.0"));
		assertFalse(Utility.isHigherVersion("1.0.0.0", "1.0.0"));
		assertFalse(Utility.isHigherVersion("1.0", "1.0.1"));
	}
}
