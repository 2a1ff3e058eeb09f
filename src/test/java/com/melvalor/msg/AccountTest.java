/*
 * Drives the account tasks end to end through MainActivity1 under Robolectric: registration with
 * the licence page, quick trial accounts, the login form's agreement, remember and auto-login
 * boxes, logout, quitting, SMS password recovery, and the settings screen's password and
 * auto-login controls. Each test starts an activity and steers it by typing into and clicking the
 * current screen's views. It then waits for the next screen, toast or alert before checking
 * MsgSystemManager's user and the values MsgConfigureManager has stored. The private helpers at
 * the end wrap the recurring steps: starting, logging in, quitting, opening settings, resetting a
 * password and answering alerts.
 */
package com.melvalor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.msg.entity.UserAndPws;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.mainapp.fragment.ConfigureFragment1;
import com.melvalor.msg.mainapp.fragment.KChannelListFragment;
import com.melvalor.msg.mainapp.fragment.LoginManuallyFragment1;
import com.melvalor.msg.mainapp.fragment.UserLicenseFragment;
import com.melvalor.msg.mainapp.fragment.UserNewFragment1;
import com.melvalor.msg.mainapp.fragment.UserNewQuickFragment;
import com.melvalor.msg.mainapp.fragment.UserPWRecoveryFragment1;
import com.melvalor.msg.mainapp.fragment.UserPWRecoveryFragment2;
import com.melvalor.msg.mainapp.fragment.UserPWRecoveryFragment3;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.system.MsgConfigureManager;
import com.melvalor.msg.system.MsgSystemManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs from the launcher's login screen and the settings screen. */
public class AccountTest extends AppTestBase
{
	@Test
	public void registerWithTheLicencePageThenLogIn()
	{
		// The activity opens on the manual login screen because the base class's setup has logged
		// out and turned auto-login off.
		MainActivity1 a = start();
		click(waitForScreen(a, LoginManuallyFragment1.class), R.id.loginman_reg);
		UserNewFragment1 reg = waitForScreen(a, UserNewFragment1.class);
		click(reg, R.id.agreement_detail);
		UserLicenseFragment licence = waitForScreen(a, UserLicenseFragment.class);
		WebView page = (WebView)licence.getView().findViewById(R.id.license_content);
		// The licence WebView is filled with loadDataWithBaseURL rather than a URL, so the test
		// checks the last data string Robolectric recorded for it.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("用户协议"));
		click(licence, R.id.license_back);

		// The name is unique for each run: a nanoTime of 123456789012 gives 56789012, so the user
		// is "r56789012".
		String user = "r" + System.nanoTime() % 100000000;
		// Going back from the licence page creates a new registration fragment, so the one found
		// before can't be reused.
		reg = waitForScreen(a, UserNewFragment1.class);
		type(reg, R.id.usernew_username, user);
		type(reg, R.id.usernew_password, "secret1");
		type(reg, R.id.usernew_password2, "secret1");
		click(reg, R.id.usernew_reg_btn);
		// The alert check waits until the async registration has finished, so an alert left over
		// from earlier can't satisfy it.
		waitFor("the success message", () -> !a.getAsyncTaskManager().getIsServiceProcessing() && messageShowing("注册新用户成功"));
		confirm();
		logIn(a, waitForScreen(a, LoginManuallyFragment1.class), user, "secret1");
		assertEquals(user, MsgSystemManager.getInstance().getUser().m_userName);
	}

	@Test
	public void registeringWithTwoDifferentPasswordsIsRefused()
	{
		MainActivity1 a = start();
		click(waitForScreen(a, LoginManuallyFragment1.class), R.id.loginman_reg);
		UserNewFragment1 reg = waitForScreen(a, UserNewFragment1.class);
		String user = "d" + System.nanoTime() % 100000000;
		type(reg, R.id.usernew_username, user);
		type(reg, R.id.usernew_password, "secret1");
		type(reg, R.id.usernew_password2, "secret2");
		click(reg, R.id.usernew_reg_btn);
		// Only waits for the task manager to go idle, because a refused registration leaves no new
		// screen to wait for.
		waitFor("idle", () -> !a.getAsyncTaskManager().getIsServiceProcessing());
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		assertEquals(UserNewFragment1.class, current(a).getClass());
		// Proves the refused registration never reached the server: logging in directly with the
		// first password fails.
		assertFalse(ok(ServerService.getInstance().userLogin(user, "secret1")));
	}

	@Test
	public void quickTrialAccountFromTheLoginScreenAndFromTheRegisterScreen()
	{
		// 登录页的快速体验：注册并直接登录，并设为自动登录
		MainActivity1 a = start();
		click(waitForScreen(a, LoginManuallyFragment1.class), R.id.loginman_quick_btn);
		waitForScreen(a, KChannelListFragment.class);
		String first = MsgSystemManager.getInstance().getUser().m_userName;
		// Quick trial from the login screen both logs in and stores that user as the auto-login
		// user.
		assertTrue(conf().getBooleanAttribute(MsgConfigureManager.CONFIG_AUTOLOGIN));
		assertEquals(first, conf().getAutoLoginUser());

		// 注册页的快速注册：显示新用户名和密码，确定后自动登录
		startLoggedOut();
		a = start();
		click(waitForScreen(a, LoginManuallyFragment1.class), R.id.loginman_reg);
		click(waitForScreen(a, UserNewFragment1.class), R.id.usernew_quickreg);
		UserNewQuickFragment quick = waitForScreen(a, UserNewQuickFragment.class);
		String name = text(quick, R.id.usernewquick_username);
		assertFalse(name.isEmpty());
		// A second quick registration must produce a new account rather than reuse the first one.
		assertNotEquals(first, name);
		// The quick account's password shown on screen is always "1234" in this flow.
		assertEquals("1234", text(quick, R.id.usernewquick_password));
		click(quick, R.id.usernewquick_login_btn);
		waitForScreen(a, KChannelListFragment.class);
		assertEquals(name, MsgSystemManager.getInstance().getUser().m_userName);
		assertTrue(conf().getBooleanAttribute(MsgConfigureManager.CONFIG_AUTOLOGIN));
	}

	@Test
	public void loginNeedsTheAgreementAndKeepsTheRememberAndAutoLoginChoices()
	{
		String user = newUser();
		MainActivity1 a = start();
		LoginManuallyFragment1 login = waitForScreen(a, LoginManuallyFragment1.class);
		type(login, R.id.loginman_username, user);
		type(login, R.id.loginman_password, "pw" + user);
		// The agreement box starts ticked, so this click unticks it before the two refused
		// attempts.
		click(login, R.id.loginman_agreement);
		for (int button : new int[] {R.id.loginman_login_btn, R.id.loginman_quick_btn})
		{
			// Clearing the recorded toasts makes each check see the toast from this button and not
			// the previous loop pass.
			ShadowToast.reset();
			click(login, button);
			assertEquals("请勾选用户使用协议", ShadowToast.getTextOfLatestToast());
		}
		// Neither refused button may navigate away from the login screen.
		assertEquals(login, current(a));

		// 取消记住密码和自动登录：两者都不被保存
		click(login, R.id.loginman_agreement);
		click(login, R.id.loginman_remember);
		click(login, R.id.loginman_auto);
		logIn(a, login, user, "pw" + user);
		assertFalse(conf().getBooleanAttribute(MsgConfigureManager.CONFIG_AUTOLOGIN));
		// With remember unticked the first stored user entry keeps no password, so its m_password
		// is null.
		assertEquals(null, ((UserAndPws)conf().getObjectAttribute(MsgConfigureManager.DATA_USERS, UserAndPws.class)).getUsers().get(0).m_password);
	}

	@Test
	public void quitKeepsAutoLoginAndTheNextStartLogsInByItself()
	{
		String user = newUser();
		MainActivity1 a = start();
		logIn(a, waitForScreen(a, LoginManuallyFragment1.class), user, "pw" + user);

		// Quitting logs out but leaves auto-login on, so the next activity goes straight to the
		// channel list without the login form.
		quit(a);
		MainActivity1 b = start();
		waitForScreen(b, KChannelListFragment.class);
		assertEquals(user, MsgSystemManager.getInstance().getUser().m_userName);
	}

	@Test
	public void logoutShowsTheLoginScreenWhichOffersTheRememberedUser()
	{
		String user = newUser();
		MainActivity1 a = start();
		logIn(a, waitForScreen(a, LoginManuallyFragment1.class), user, "pw" + user);
		ConfigureFragment1 settings = openSettings(a);
		click(settings, R.id.configure_logout_btn);
		confirm();
		LoginManuallyFragment1 login = waitForScreen(a, LoginManuallyFragment1.class);
		// Logging out from settings turns auto-login off but keeps the user, with its remembered
		// password, in the stored list.
		assertFalse(MsgSystemManager.getInstance().isLogged());
		assertFalse(conf().getBooleanAttribute(MsgConfigureManager.CONFIG_AUTOLOGIN));
		assertEquals(user, ((UserAndPws)conf().getObjectAttribute(MsgConfigureManager.DATA_USERS, UserAndPws.class)).getUsers().get(0).m_username);

		// 用户名列表中选中刚才的用户：用户名和记住的密码被填入
		click(login, R.id.loginman_username_list);
		PopupWindow pop = latestPopup();
		ListView list = (ListView)pop.getContentView().findViewById(R.id.usernamelist_list);
		// Robolectric runs no layout pass, so populateItems is needed before the list has any
		// child rows to read or click.
		shadowOf(list).populateItems();
		assertEquals(user, ((TextView)list.getChildAt(0).findViewById(R.id.username)).getText().toString());
		// Choosing the row fills in both the name and the remembered password, so the login that
		// follows needs no typing.
		shadowOf(list).performItemClick(0);
		assertEquals(user, text(login, R.id.loginman_username));
		assertEquals("pw" + user, text(login, R.id.loginman_password));
		click(login, R.id.loginman_login_btn);
		waitForScreen(a, KChannelListFragment.class);
	}

	@Test
	public void passwordRecoveryBySmsCodeRefusesAWrongCode()
	{
		String user = newUser();
		// The %08d pads to eight digits, so the phone always has eleven: 42 gives "13900000042".
		String phone = "139" + String.format("%08d", System.nanoTime() % 100000000);
		assertTrue(ok(ServerService.getInstance().userLogin(user, "pw" + user)));
		assertTrue(ok(ServerService.getInstance().bindWithPhone(phone)));
		// Clears ServerService's state from the direct login above so the app starts without that
		// session.
		ServerService.getInstance().clear();

		MainActivity1 a = start();
		click(waitForScreen(a, LoginManuallyFragment1.class), R.id.loginman_forget);
		UserPWRecoveryFragment1 step1 = waitForScreen(a, UserPWRecoveryFragment1.class);
		type(step1, R.id.recoverypass1_phone, phone);
		click(step1, R.id.recoverypass1_getauth_btn);
		UserPWRecoveryFragment2 step2 = waitForScreen(a, UserPWRecoveryFragment2.class);
		// Reads the code the test server recorded for this phone, since no real SMS is sent.
		String code = server.TestServer.lastSmsCode(phone);
		assertNotNull(code);

		// Chooses a code that surely differs from the real one: if the real code is "000000" it
		// types "111111".
		type(step2, R.id.recoverypass2_authcode, code.equals("000000") ? "111111" : "000000");
		click(step2, R.id.recoverypass2_next_btn);
		// A wrong code still leads to step three; the refusal only comes back once the new
		// password is submitted.
		UserPWRecoveryFragment3 step3 = resetTo(a, "newpass");
		assertEquals("验证码错误。", ShadowToast.getTextOfLatestToast());
		assertEquals(UserPWRecoveryFragment3.class, current(a).getClass());

		// Going back to step two lets the same recovery be finished with the right code.
		click(step3, R.id.recoverypass3_topbar_back);
		step2 = waitForScreen(a, UserPWRecoveryFragment2.class);
		// Uses the latest recorded code in case a new one was issued.
		type(step2, R.id.recoverypass2_authcode, server.TestServer.lastSmsCode(phone));
		click(step2, R.id.recoverypass2_next_btn);
		resetTo(a, "newpass");
		waitFor("the success message", () -> messageShowing("重置密码成功"));
		confirm();
		logIn(a, waitForScreen(a, LoginManuallyFragment1.class), user, "newpass");
	}

	@Test
	public void settingsChangePasswordAndSwitchAutoLogin()
	{
		String user = newUser();
		MainActivity1 a = start();
		logIn(a, waitForScreen(a, LoginManuallyFragment1.class), user, "pw" + user);
		ConfigureFragment1 settings = openSettings(a);

		click(settings, R.id.configure_password);
		// The change-password dialog is the newest dialog Robolectric has recorded.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText)d.findViewById(R.id.pwd1)).setText("wrong");
		((EditText)d.findViewById(R.id.pwd2)).setText("changed");
		((EditText)d.findViewById(R.id.pwd_new)).setText("changed");
		d.findViewById(R.id.ok).performClick();
		// The wrong old password is refused at once with a toast and no wait, and the dialog stays
		// open for the second try.
		assertEquals("原密码不正确", ShadowToast.getTextOfLatestToast());
		((EditText)d.findViewById(R.id.pwd1)).setText("pw" + user);
		d.findViewById(R.id.ok).performClick();
		waitFor("the password change", () -> "更改密码成功".equals(ShadowToast.getTextOfLatestToast()));
		// The stored password of the first user entry follows the change, which is what a later
		// auto-login uses.
		assertEquals("changed", ((UserAndPws)conf().getObjectAttribute(MsgConfigureManager.DATA_USERS, UserAndPws.class)).getUsers().get(0).m_password);

		// 登录时已设自动登录：下次启动以新密码自动登录
		quit(a);
		a = start();
		waitForScreen(a, KChannelListFragment.class);
		assertEquals(user, MsgSystemManager.getInstance().getUser().m_userName);
		settings = openSettings(a);

		// 第一次点击关闭，第二次以当前（新）密码打开
		assertTrue(conf().getBooleanAttribute(MsgConfigureManager.CONFIG_AUTOLOGIN));
		// Each click on the auto-login control flips the stored flag; switching it back on stores
		// the current user with the changed password.
		click(settings, R.id.auto_login);
		assertFalse(conf().getBooleanAttribute(MsgConfigureManager.CONFIG_AUTOLOGIN));
		click(settings, R.id.auto_login);
		assertTrue(conf().getBooleanAttribute(MsgConfigureManager.CONFIG_AUTOLOGIN));
		assertEquals(user, conf().getAutoLoginUser());
		assertEquals("changed", conf().getAutoLoginPassword());
	}

	private static MainActivity1 start()
	{
		// setup() drives the activity through create, start and resume so its first screen gets
		// shown.
		return Robolectric.buildActivity(MainActivity1.class).setup().get();
	}

	/** 侧边菜单“更多”→退出→确认 */
	private static void quit(MainActivity1 a)
	{
		// The exit item sits in a popup opened from the sliding menu's more button, so both clicks
		// are needed in that order.
		a.getSlidingMenu().findViewById(R.id.more_menu).performClick();
		latestPopup().getContentView().findViewById(R.id.exit).performClick();
		waitFor("the quit question", () -> messageShowing("确认退出?"));
		confirm();
		// Waiting for isFinishing shows that confirming the question really closes the activity.
		waitFor("the activity to finish", () -> a.isFinishing());
		assertFalse(MsgSystemManager.getInstance().isLogged());
	}

	private static PopupWindow latestPopup()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static MsgConfigureManager conf()
	{
		return (MsgConfigureManager)MsgSystemManager.getInstance().getConfigureManager();
	}

	/**
	 * Expects the login to succeed; a refused login times out in waitForScreen.
	 */
	private static void logIn(MainActivity1 a, LoginManuallyFragment1 login, String user, String pw)
	{
		type(login, R.id.loginman_username, user);
		type(login, R.id.loginman_password, pw);
		click(login, R.id.loginman_login_btn);
		waitForScreen(a, KChannelListFragment.class);
	}

	private static ConfigureFragment1 openSettings(MainActivity1 a)
	{
		// Opens settings by sending the main app's COMMAND_SETTING command rather than going
		// through a menu.
		a.getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_SETTING"));
		return waitForScreen(a, ConfigureFragment1.class);
	}

	private static UserPWRecoveryFragment3 resetTo(MainActivity1 a, String pw)
	{
		UserPWRecoveryFragment3 step3 = waitForScreen(a, UserPWRecoveryFragment3.class);
		type(step3, R.id.recoverypass3_password, pw);
		type(step3, R.id.recoverypass3_password2, pw);
		// Clears old toasts so callers can read the one produced by this submit.
		ShadowToast.reset();
		click(step3, R.id.recoverypass3_ok_btn);
		// Waits for the service to go idle instead of a screen, because a refused reset stays on
		// step three.
		waitFor("the reset answer", () -> !a.getAsyncTaskManager().getIsServiceProcessing());
		return step3;
	}

	private static String text(com.melvalor.android.engine.fragment.UIFBodyFragment f, int id)
	{
		return ((TextView)f.getView().findViewById(id)).getText().toString();
	}

	private static boolean messageShowing(String start)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing message into "null", so the prefix test just fails; a
		// prefix allows messages with more text after it.
		return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(start);
	}

	/** Presses the positive button of the latest message or question. */
	private static void confirm()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted to the main looper before the caller moves on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
