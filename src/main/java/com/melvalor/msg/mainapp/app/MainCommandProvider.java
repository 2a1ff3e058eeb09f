/*
 * Maps command names to menu entries for the UI engine: each entry pairs a name with an icon
 * resource, a display label, a small integer and, for most entries, a fragment class to show. The
 * engine reads the table through the lookup and listing methods. The lookup scans the table in
 * order, stamps the matching entry with this provider's package name and returns that same stored
 * object. All state lives in one per-instance array built when the provider is constructed, so
 * every lookup on one provider returns and modifies the same command objects, while the package
 * name and description are fixed constants.
 */
package com.melvalor.msg.mainapp.app;

import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.command.UIFCommandProvider;
import com.melvalor.msg.R;
import com.melvalor.msg.mainapp.fragment.ApplicationActivateFragment;
import com.melvalor.msg.mainapp.fragment.ApplicationLogoutFragment;
import com.melvalor.msg.mainapp.fragment.ApplicationQuitFragment;
import com.melvalor.msg.mainapp.fragment.ApplicationRefreshFragment;
import com.melvalor.msg.mainapp.fragment.ConfigureFragment;
import com.melvalor.msg.mainapp.fragment.ConfigureFragment1;
import com.melvalor.msg.mainapp.fragment.ContactContactEditFragment;
import com.melvalor.msg.mainapp.fragment.ContactContactEditFragment1;
import com.melvalor.msg.mainapp.fragment.ContactContactSelFragment;
import com.melvalor.msg.mainapp.fragment.ContactContactSelLocalFragment;
import com.melvalor.msg.mainapp.fragment.ContactGroupContactListFragment;
import com.melvalor.msg.mainapp.fragment.ContactGroupDeleteContactFragment;
import com.melvalor.msg.mainapp.fragment.ContactGroupNewContactFragment1;
import com.melvalor.msg.mainapp.fragment.ContactGroupRegroupFragment;
import com.melvalor.msg.mainapp.fragment.ContactListFragment;
import com.melvalor.msg.mainapp.fragment.ContactUploadLocalFragment1;
import com.melvalor.msg.mainapp.fragment.EventListFragment;
import com.melvalor.msg.mainapp.fragment.HelpFragment;
import com.melvalor.msg.mainapp.fragment.KArticleListFragment;
import com.melvalor.msg.mainapp.fragment.KChannelListFragment;
import com.melvalor.msg.mainapp.fragment.KChannelSelectFragment;
import com.melvalor.msg.mainapp.fragment.KCommentViewFragment;
import com.melvalor.msg.mainapp.fragment.KContactListFragment;
import com.melvalor.msg.mainapp.fragment.KHeadPhotoFragment;
import com.melvalor.msg.mainapp.fragment.KPersonalInfoFragment;
import com.melvalor.msg.mainapp.fragment.KPublicationViewFragment;
import com.melvalor.msg.mainapp.fragment.KShareListFragment;
import com.melvalor.msg.mainapp.fragment.KShareViewFragment;
import com.melvalor.msg.mainapp.fragment.LoginAutoFragment;
import com.melvalor.msg.mainapp.fragment.LoginFragment;
import com.melvalor.msg.mainapp.fragment.LoginManuallyFragment1;
import com.melvalor.msg.mainapp.fragment.MsgAudioViewFragment;
import com.melvalor.msg.mainapp.fragment.MsgFileViewFragment;
import com.melvalor.msg.mainapp.fragment.MsgGroupDeleteMsgFragment1;
import com.melvalor.msg.mainapp.fragment.MsgGroupMsgListFragment;
import com.melvalor.msg.mainapp.fragment.MsgGroupRegroupFragment1;
import com.melvalor.msg.mainapp.fragment.MsgImageViewFragment;
import com.melvalor.msg.mainapp.fragment.MsgListFragment;
import com.melvalor.msg.mainapp.fragment.MsgMsgCommentFragment;
import com.melvalor.msg.mainapp.fragment.MsgMsgPreviewFragment;
import com.melvalor.msg.mainapp.fragment.MsgMsgShareFragment;
import com.melvalor.msg.mainapp.fragment.MsgMsgViewFragment;
import com.melvalor.msg.mainapp.fragment.MsgMsgViewFragment1;
import com.melvalor.msg.mainapp.fragment.MsgNewMsgFragment;
import com.melvalor.msg.mainapp.fragment.MsgNewMsgFragment1;
import com.melvalor.msg.mainapp.fragment.MsgSelFileFragment;
import com.melvalor.msg.mainapp.fragment.MsgVideoViewFragment;
import com.melvalor.msg.mainapp.fragment.ShareListFragment;
import com.melvalor.msg.mainapp.fragment.SharePreviewFragment;
import com.melvalor.msg.mainapp.fragment.ShareShareAddToMsg;
import com.melvalor.msg.mainapp.fragment.ShareShareBatchDeleteFragment;
import com.melvalor.msg.mainapp.fragment.ShareShareBatchForwardFragment;
import com.melvalor.msg.mainapp.fragment.ShareShareForwardFragment;
import com.melvalor.msg.mainapp.fragment.ShareShareViewFragment;
import com.melvalor.msg.mainapp.fragment.UpgradeFragment;
import com.melvalor.msg.mainapp.fragment.UserLicenseFragment;
import com.melvalor.msg.mainapp.fragment.UserNewFragment1;
import com.melvalor.msg.mainapp.fragment.UserNewQuickFragment;
import com.melvalor.msg.mainapp.fragment.UserPWRecoveryFragment1;
import com.melvalor.msg.mainapp.fragment.UserPWRecoveryFragment2;
import com.melvalor.msg.mainapp.fragment.UserPWRecoveryFragment3;
import com.melvalor.msg.mainapp.fragment.WelcomeFragment;
import com.melvalor.msg.textshareapp.fragment.MsgSharePreviewFragment;
import com.melvalor.msg.textshareapp.fragment.TextShareActivateFragment;
import com.melvalor.msg.textshareapp.fragment.TextSharePromptFragment;
import com.melvalor.msg.textshareapp.fragment.TextShareUploadFragment;

/**
 * Serves the engine's provider contract entirely from the table below; after construction the only
 * thing this class changes is the package name on entries that pass through getCommand.
 */
public class MainCommandProvider implements UIFCommandProvider {

	/**
	 * Command table, scanned front to back by getCommand and returned as-is by getCommands, so
	 * position sets both the lookup cost and the order callers of getCommands see. Names must stay
	 * unique: lookup stops at the first match, so a later entry reusing a name would never be
	 * found. Several names share one fragment class; COMMAND_RECOVER_PW, COMMAND_RECOVER_PW1,
	 * COMMAND_TEXTSHARE_RECOVER_PW and COMMAND_IMAGESHARE_RECOVER_PW all map to
	 * UserPWRecoveryFragment1, so the fragment alone does not identify a command. Entries built
	 * without a class argument carry no fragment. Every entry whose integer is 2 is one of these,
	 * as are the system, logout, quit and unlogged entries that use 0. The field is neither static
	 * nor final, so each provider instance builds its own array and command objects.
	 */
	UIFCommand[] m_commands = {
		//引言
		new UIFCommand("COMMAND_WELCOME",
			R.drawable.menu1_icon1,"欢迎", 0,WelcomeFragment.class),
		new UIFCommand("COMMAND_UPGRADE",
			R.drawable.menu1_icon1,"系统升级", 0,UpgradeFragment.class),
		new UIFCommand("COMMAND_WELCOME_HELPER",
			R.drawable.menu1_icon1,"帮助", 0,HelpFragment.class),
		new UIFCommand("COMMAND_PHONE_NEWUSER",
			R.drawable.menu1_icon1,"手机号注册", 0,UserNewFragment1.class),
		//登录
		new UIFCommand("COMMAND_LOGIN",
			R.drawable.menu1_icon1,"登录", 0,LoginFragment.class),
		new UIFCommand("COMMAND_ACTIVATE",
			R.drawable.menu1_icon1,"初始化", 0,ApplicationActivateFragment.class),
		new UIFCommand("COMMAND_LOGIN_AUTO",
			R.drawable.menu1_icon1,"登录", 0,LoginAutoFragment.class),
		new UIFCommand("COMMAND_RECOVER_PW",
			R.drawable.menu1_icon1,"找回密码", 1,UserPWRecoveryFragment1.class),
		new UIFCommand("COMMAND_USERLINCENSE",
			R.drawable.menu1_icon1,"用户使用协议", 1,UserLicenseFragment.class),
		new UIFCommand("COMMAND_ARTICLE_LIST",						//主列表
			R.drawable.menu1_msg,"我的收藏", 0,KArticleListFragment.class),
		new UIFCommand("COMMAND_ARTICLE_SHARE_LIST",						//收分享
			R.drawable.menu1_share,"收到分享", 0, KShareListFragment.class),
		new UIFCommand("COMMAND_CONTACT_LIST",						//主列表
			R.drawable.menu1_contacts,"通讯录", 0, KContactListFragment.class),
		new UIFCommand("COMMAND_CONTACT_EDIT",						//编辑联系人
			R.drawable.menu1_contacts,"编辑通讯录", 1, ContactContactEditFragment1.class),
		new UIFCommand("COMMAND_NEW_MSG",							//主列表新建收藏
			R.drawable.menu1_newmsg,"新建收藏", 1,MsgNewMsgFragment1.class),
		new UIFCommand("COMMAND_SETTING",							//首页选项：设置
			R.drawable.menu1_setting,"设置", 0,ConfigureFragment1.class),
		new UIFCommand("COMMAND_PERSONALINFO",							//个人信息
				R.drawable.menu1_setting,"个人信息", 0,KPersonalInfoFragment.class),
		new UIFCommand("COMMAND_HEAD_PHOTO",							//选择头像
				R.drawable.menu1_setting,"选择头像", 1,KHeadPhotoFragment.class),
		new UIFCommand("COMMAND_CHANNEL",							//频道内容列表
				R.drawable.menu1_setting,"频道内容", 0,KChannelListFragment.class),
		new UIFCommand("COMMAND_LOGIN_MANUALLY",
			R.drawable.menu1_icon1,"登录", 0,LoginManuallyFragment1.class),
		new UIFCommand("COMMAND_NEWUSER",
		R.drawable.menu1_icon1,"新用户注册", 1,UserNewFragment1.class),
		new UIFCommand("COMMAND_NEWUSER_QUICK",
			R.drawable.menu1_icon1,"快速注册", 1,UserNewQuickFragment.class),
		new UIFCommand("COMMAND_RECOVER_PW1",
				R.drawable.menu1_icon1,"找回密码", 1,UserPWRecoveryFragment1.class),
		new UIFCommand("COMMAND_RECOVER_PW2",
				R.drawable.menu1_icon1,"找回密码", 1,UserPWRecoveryFragment2.class),
		new UIFCommand("COMMAND_RECOVER_PW3",
				R.drawable.menu1_icon1,"找回密码", 1,UserPWRecoveryFragment3.class),
		
		new UIFCommand("COMMAND_MSG_MSG_SHARE",
			R.drawable.context_menu_share,"分享收藏", 1,MsgMsgShareFragment.class),
		new UIFCommand("COMMAND_MENU1_MSG",			//主列表
			R.drawable.menu1_msg,"我的收藏", 0,MsgListFragment.class),
		new UIFCommand("COMMAND_MENU1_SHARE",				//收分享
			R.drawable.menu1_share,"收到分享", 0,ShareListFragment.class),
		new UIFCommand("COMMAND_MENU1_NEWMSG",				//新建收藏
			R.drawable.menu1_newmsg,"新建收藏", 0,MsgNewMsgFragment.class),
		new UIFCommand("COMMAND_MENU1_CONTACTS",			//联系人
			R.drawable.menu1_contacts,"通讯录", 0,ContactListFragment.class),
		new UIFCommand("COMMAND_MENU1_SETTING",		//设置
			R.drawable.menu1_setting,"设置", 0,ConfigureFragment.class),

		new UIFCommand("COMMAND_MENU1_EVENTS",				//新消息
			R.drawable.menu1_events,"新消息", 0,EventListFragment.class),
		new UIFCommand("COMMAND_MENU1_SYSTEM",				//系统
			R.drawable.menu1_sys,"系统", 0),

		new UIFCommand("COMMAND_MENU2_LOGOUT",				//注销
			R.drawable.menu2_relogin,"注销", 0),
		new UIFCommand("COMMAND_MENU2_QUIT",				//退出
			R.drawable.menu2_quit,"退出", 0),
		new UIFCommand("COMMAND_MENU2_REFRESH",				//刷新
			R.drawable.menu2_file_msg,"刷新", 0,ApplicationRefreshFragment.class),
		new UIFCommand("COMMAND_MENU2_HELPER",				//帮助
			R.drawable.menu2_text_msg,"帮助", 0,HelpFragment.class),
		
		new UIFCommand("COMMAND_SYSTEM_UNLOGGED",
			R.drawable.menu2_relogin,"注销", 0),
		new UIFCommand("COMMAND_SYSTEM_LOGOUT",
			R.drawable.menu2_relogin,"注销", 0,ApplicationLogoutFragment.class),
		new UIFCommand("COMMAND_SYSTEM_QUIT",
			R.drawable.menu2_quit,"退出", 0,ApplicationQuitFragment.class),

		new UIFCommand("COMMAND_MSG_NEWGROUP",								//主列表新建分组
			R.drawable.context_menu_newgroup,"新建分组", 2),
		new UIFCommand("COMMAND_ARTICLE_PREVIEW",
			R.drawable.menu1_icon1,"收藏浏览", 1,MsgMsgViewFragment1.class),
		new UIFCommand("COMMAND_COMMENT_PREVIEW",
			R.drawable.menu1_icon1,"评论浏览", 1,KCommentViewFragment.class),
		new UIFCommand("COMMAND_CHANNEL_SELECT",
			R.drawable.menu1_icon1,"频道选择", 1,KChannelSelectFragment.class),
		new UIFCommand("COMMAND_SHARE_PREVIEW",
			R.drawable.menu1_icon1,"分享浏览", 1,KShareViewFragment.class),
		new UIFCommand("COMMAND_PUB_PREVIEW",
			R.drawable.menu1_icon1,"投稿浏览", 1,KPublicationViewFragment.class),
				
		new UIFCommand("COMMAND_MSG_MSG_PREVIEW",					//主列表概览
			R.drawable.menu1_icon1,"收藏浏览", 1,MsgMsgPreviewFragment.class),
		new UIFCommand("COMMAND_MSG_MSG_VIEW",						//主列表全屏/收分享全屏
			R.drawable.context_menu_fullscreen,"全屏浏览", 1,MsgMsgViewFragment.class),
		new UIFCommand("COMMAND_MSG_MSG_DELETE",	                 //主列表删除收藏
			R.drawable.context_menu_delete,"删除收藏", 2),
		new UIFCommand("COMMAND_MSG_MSG_COMMENT",
			R.drawable.context_menu_comment,"评论收藏", 1,MsgMsgCommentFragment.class),
		new UIFCommand("COMMAND_MSG_MSG_MULTI_MEDIA_COMMENT",
			R.drawable.context_menu_comment,"评论浏览", 1,KCommentViewFragment.class),
		new UIFCommand("COMMAND_MENU2_NEWMSG_SELFILE",
			R.drawable.menu2_file_msg,"选择文件",1,MsgSelFileFragment.class),
		new UIFCommand("COMMAND_NEWMSG_PREVIEWFILE",
			R.drawable.menu1_icon3,"查看附件", 1,MsgFileViewFragment.class),
		new UIFCommand("COMMAND_NEWMSG_PREVIEWIMAGE",
			R.drawable.menu1_icon3,"查看附件", 1,MsgImageViewFragment.class),
		new UIFCommand("COMMAND_NEWMSG_PREVIEWAUDIO",
			R.drawable.menu1_icon3,"查看附件", 1,MsgAudioViewFragment.class),
		new UIFCommand("COMMAND_NEWMSG_PREVIEWVIDEO",
		R.drawable.menu1_icon3,"查看附件", 1,MsgVideoViewFragment.class),
		new UIFCommand("COMMAND_MSG_GROUP_REGROUPMSG",
			R.drawable.context_menu_move,"移动收藏", 1,MsgGroupRegroupFragment1.class),
		new UIFCommand("COMMAND_MSG_GROUP_DELETE",
			R.drawable.context_menu_delete,"删除分组", 2),
		new UIFCommand("COMMAND_MSG_GROUP_RENAME",
			R.drawable.context_menu_rename,"修改组名", 2),
		new UIFCommand("COMMAND_MSG_GROUP_LISTMSG",
				R.drawable.menu1_icon1,"收藏列表", 1,MsgGroupMsgListFragment.class),
		new UIFCommand("COMMAND_MSG_GROUP_DELETEMSGS",
			R.drawable.context_menu_delete,"删除收藏", 1,MsgGroupDeleteMsgFragment1.class),

		new UIFCommand("COMMAND_SHARE_SHARE_PREVIEW",						//收分享概览
			R.drawable.context_menu_fullscreen,"收到分享", 1,SharePreviewFragment.class),
		new UIFCommand("COMMAND_SHARE_SHARE_VIEW",
			R.drawable.context_menu_fullscreen,"全屏阅读", 1,ShareShareViewFragment.class),
		new UIFCommand("COMMAND_SHARE_SHARE_MSG",
			R.drawable.context_menu_new,"加入收藏",1,ShareShareAddToMsg.class),
		new UIFCommand("COMMAND_SHARE_SHARE_DELETE",
			R.drawable.context_menu_delete,"删除分享", 2),
		new UIFCommand("COMMAND_SHARE_SHARE_FORWARD",
			R.drawable.context_menu_share,"转发分享", 1,ShareShareForwardFragment.class),
		new UIFCommand("COMMAND_SHARE_SHARE_COMMENT",
			R.drawable.context_menu_comment,"评论分享", 1,MsgMsgCommentFragment.class),
		new UIFCommand("COMMAND_SHARE_SHARE_FORWARDS",
			R.drawable.context_menu_share,"批量收藏", 1,ShareShareBatchForwardFragment.class),
		new UIFCommand("COMMAND_SHARE_SHARE_DELETES",
			R.drawable.context_menu_delete,"批量删除", 1,ShareShareBatchDeleteFragment.class),
		new UIFCommand("COMMAND_CONTACT_NEWGROUP",						//主列表新建分组
			R.drawable.context_menu_newgroup,"新建分组", 2),
		new UIFCommand("COMMAND_CONTACT_CONTACT_EDIT",
			R.drawable.context_menu_edit,"修改联系人", 1,ContactContactEditFragment.class),
		new UIFCommand("COMMAND_CONTACT_CONTACT_DELETE",
			R.drawable.context_menu_delete,"删除联系人", 2),
		new UIFCommand("COMMAND_CONTACT_GROUP_NEWCONTACT",
			R.drawable.context_menu_new_contact,"新建联系人", 1,ContactGroupNewContactFragment1.class),
		new UIFCommand("COMMAND_CONTACT_GROUP_DELETECONTACT",
			R.drawable.context_menu_delete,"删除联系人", 1,ContactGroupDeleteContactFragment.class),
		new UIFCommand("COMMAND_CONTACT_GROUP_REGROUPCONTACT",
			R.drawable.context_menu_move,"移动联系人",1,ContactGroupRegroupFragment.class),
		new UIFCommand("COMMAND_CONTACT_GROUP_DELETE",	       //通讯录删除分组
			R.drawable.context_menu_delete,"删除分组", 2),
		new UIFCommand("COMMAND_CONTACT_GROUP_RENAME",	              //通讯录修改分组
			R.drawable.context_menu_rename,"修改组名", 2),
		new UIFCommand("COMMAND_CONTACT_GROUP_LISTCONTACT",	              //通讯录分组列表
				R.drawable.menu1_icon1,"联系人列表", 1,ContactGroupContactListFragment.class),
		new UIFCommand("COMMAND_CONTACT_UPLOADLOCAL",
			R.drawable.context_menu_new_contact,"新建联系人", 1,ContactUploadLocalFragment1.class),
		new UIFCommand("COMMAND_CONTACT_SELCONTACT",
			R.drawable.menu1_icon1,"通讯录选择", 1,ContactContactSelFragment.class),
		new UIFCommand("COMMAND_CONTACT_SELLOCALCONTACT",
			R.drawable.menu1_icon1,"本地通讯录选择", 1,ContactContactSelLocalFragment.class),
				
		new UIFCommand("COMMAND_TEXTSHARE_UPGRADE",
			R.drawable.menu1_icon1,"升级", 0,UpgradeFragment.class),
		new UIFCommand("COMMAND_TEXTSHARE_PROMPT",
			R.drawable.menu1_icon1,"文本", 0,TextSharePromptFragment.class),
		new UIFCommand("COMMAND_TEXTSHARE_LOGIN",
			R.drawable.menu1_icon1,"登录", 0,LoginFragment.class),
		new UIFCommand("COMMAND_TEXTSHARE_ACTIVATE",
			R.drawable.menu1_icon1,"初始化", 0,TextShareActivateFragment.class),
		new UIFCommand("COMMAND_TEXTSHARE_LOGIN_AUTO",
			R.drawable.menu1_icon1,"自动登录", 0,LoginAutoFragment.class),
		new UIFCommand("COMMAND_TEXTSHARE_LOGIN_MANUALLY",
			R.drawable.menu1_icon1,"登录", 0,LoginManuallyFragment1.class),
		new UIFCommand("COMMAND_TEXTSHARE_RECOVER_PW",
			R.drawable.menu1_icon1,"找回密码", 1,UserPWRecoveryFragment1.class),
		new UIFCommand("COMMAND_TEXTSHARE_NEWUSER",
				R.drawable.menu1_icon1,"注册新用户", 1,UserNewFragment1.class),
		new UIFCommand("COMMAND_TEXTSHARE_USERLINCENSE",
				R.drawable.menu1_icon1,"用户使用协议", 1,UserLicenseFragment.class),
		new UIFCommand("COMMAND_TEXTSHARE_TEXT",
				R.drawable.menu1_icon1,"新建收藏", 0,TextShareUploadFragment.class),
		new UIFCommand("COMMAND_IMAGESHARE_UPGRADE",
				R.drawable.menu1_icon1,"升级", 0,UpgradeFragment.class),
		new UIFCommand("COMMAND_IMAGESHARE_LOGIN",
				R.drawable.menu1_icon1,"登录", 0,LoginFragment.class),
		new UIFCommand("COMMAND_IMAGESHARE_LOGIN_AUTO",
				R.drawable.menu1_icon1,"自动登录", 0,LoginAutoFragment.class),
		new UIFCommand("COMMAND_IMAGESHARE_LOGIN_MANUALLY",
				R.drawable.menu1_icon1,"登录", 0,LoginManuallyFragment1.class),
		new UIFCommand("COMMAND_IMAGESHARE_ACTIVATE",
				R.drawable.menu1_icon1,"加载数据", 0,TextShareActivateFragment.class),
		new UIFCommand("COMMAND_IMAGESHARE_RECOVER_PW",
				R.drawable.menu1_icon1,"找回密码", 1,UserPWRecoveryFragment1.class),
		new UIFCommand("COMMAND_IMAGESHARE_NEWUSER",
				R.drawable.menu1_icon1,"注册新用户", 1,UserNewFragment1.class),
		new UIFCommand("COMMAND_IMAGESHARE_IMAGE",
				R.drawable.menu1_icon1,"新建收藏", 0,TextShareUploadFragment.class),
		new UIFCommand("COMMAND_MSGSHARE_PREVIEW",
				R.drawable.menu1_icon1,"收集浏览", 0,MsgSharePreviewFragment.class)
};

	/**
	 * Returns a fixed description that does not depend on the command table or on any lookup made
	 * so far.
	 */
	@Override
	public String getDescription() {
		// Constant literal, identical on every call and for every instance.
		return "";
	}

	/**
	 * Finds a command by exact, case-sensitive name. It returns the stored table entry itself
	 * rather than a copy, so any change a caller makes to it is seen by later lookups and through
	 * getCommands. When no entry matches it returns null, so callers must check before using the
	 * result. For example, "COMMAND_LOGIN" matches the entry built with LoginFragment, which is
	 * returned after its package name is set to "main", while "command_login" matches nothing and
	 * yields null.
	 */
	@Override
	public UIFCommand getCommand(String sCommandName) {
		// Linear scan over the whole table. A name near the end, such as COMMAND_MSGSHARE_PREVIEW,
		// is compared against every earlier entry first, and a name that is absent is compared
		// against all of them before the method gives up.
		for(int i = 0; i < m_commands.length; i++) {
			// Calling equals on the stored name, not on the argument, means a null argument is
			// passed in as a parameter instead of being dereferenced here, so this line itself
			// never throws on a null name.
			if(m_commands[i].getCommandName().equals(sCommandName)) {
				// Sets the package name on every successful lookup, not just the first, so the
				// entry leaving this method reports this provider's package even if it was changed
				// since the last lookup. Entries that callers reach only through getCommands never
				// pass through this call.
				m_commands[i].setPackName(getPackage());
				// Returns on the first match; any later entry with the same name is shadowed and
				// can never be returned.
				return m_commands[i];
			}
		}
		// Reached when no entry matched, which covers an unknown name, a name differing only in
		// letter case, and a null argument.
		return null;
	}

	/**
	 * Exposes the whole table in declaration order, with no filtering of entries that lack a
	 * fragment class.
	 */
	@Override
	public UIFCommand[] getCommands() {
		// Hands out the backing array itself, so a caller writing into it changes what getCommand
		// finds afterwards. This path never calls setPackName, so each entry carries whatever
		// package name it already holds, whether set by an earlier getCommand or by UIFCommand
		// itself.
		return m_commands;
	}

	/**
	 * Names this provider's command set; getCommand copies this value onto each entry it returns.
	 */
	@Override
	public String getPackage() {
		// Fixed for every instance, so all entries stamped by getCommand report the same package,
		// including the text-share and image-share entries whose fragments come from another
		// package.
		return "main";
	}
}
