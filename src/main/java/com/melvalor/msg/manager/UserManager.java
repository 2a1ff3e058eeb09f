/*
 * Holds the logged-in user's state behind a process-wide singleton and sends account operations to
 * ServerService. login chooses the network path or the local-database path from Utility.ISOFFLINE.
 * Only a successful network login loads the profile into the profile field, so getUserProfile
 * stays null after an offline login. userSign, bindPhone and changePW call the server first, and
 * only on success copy the new value into the user held by MsgSystemManager and into the cached
 * profile. All public methods are synchronized on the singleton, so only one account call runs at
 * a time.
 */
package com.melvalor.msg.manager;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.UserEntity;
import com.melvalor.msg.entity.UserProfileEntity;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.system.MsgConfigureManager;
import com.melvalor.msg.system.MsgSystemManager;
import com.melvalor.msg.util.DataBaseUtility;
import com.melvalor.msg.util.Utility;

import java.util.Date;
import java.util.Map;

/**
* 用戶管理
* 如果登入成功則initUserProfile
*/
public class UserManager {

	/* User profile for current instance of application*/
    private UserProfileEntity profile = null;

    /**
     * Created on the first getInstance call; the private constructor makes getInstance the only
     * way to get an instance.
     */
    private static UserManager manager = null;
    public static UserManager getInstance() {
        if(manager==null) {
            manager = new UserManager();
        }
        return manager;
    }
    private UserManager() {

    }

    /* Login user and initialize user profile*/
    public synchronized UIFServiceData login (String userName, String password) {
        UIFServiceData rtn = null;
        if(!Utility.ISOFFLINE) {
            // 從網絡登入
            rtn = ServerService.getInstance().userLogin(userName,password);
            // 登入成功後初始化用戶資料，返回的仍是登入結果
            if(UIFErrorManager.isSuccess(rtn)) {
            	// A failed profile fetch does not fail the login; it leaves profile at its
            	// previous value, which is null if no profile was ever loaded.
            	initUserProfile(userName);
            }
        }
        else {

            // 從本地庫登入
            rtn = offlineLogin(userName,password);

        }
        return rtn;
    }

    /**
     * Fetches the profile by user name and caches it only on success, so a failed call keeps the
     * old profile.
     */
    private synchronized UIFServiceData initUserProfile(String userName) {
        UIFServiceData rtn = ServerService.getInstance().getUserProfile(userName);
        if (UIFErrorManager.isSuccess(rtn)) {
        	this.profile = (UserProfileEntity)rtn.getData();
        }
        return rtn;
    }

    /* 从本地數據庫登入 */
    public synchronized UIFServiceData offlineLogin(String userName, String password) {
        UIFServiceData rtn = null;
        // An empty name or password fails early with the same message as a wrong pair, so the
        // caller cannot tell the two cases apart; a null argument throws NullPointerException here
        // instead.
        if(userName.equals("")||password.equals("")) {
            rtn = new UIFServiceData(UIFErrorManager.CODE_FAILURE,"用户名或密码不匹配","");
            return rtn;
        }
        // The database helper is bound to the activity of the main application registered with
        // MsgSystemManager.
        DataBaseUtility db = DataBaseUtility.getInstance(MsgSystemManager.getInstance().getApplicationByName(MsgSystemManager.APPNAME_MAIN).getActivity());
        // sqlEscapeString quotes both values as SQL string literals, so a row matches only when
        // the name and the stored password are exactly equal.
        Cursor cursor = db.rawQueryData("select * from KaokeUser where k_username=" + DatabaseUtils.sqlEscapeString(userName) + " and k_password=" + DatabaseUtils.sqlEscapeString(password));
        if(!cursor.moveToFirst()) {
            rtn = new UIFServiceData(UIFErrorManager.CODE_FAILURE,"用户名或密码不匹配","");
        }
        else {
            UserEntity ue = new UserEntity();
            ue.m_userName = userName;
            ue.m_password = password;
            // The user is built from the first matching row; any further rows are ignored.
            ue.m_id = cursor.getInt(cursor.getColumnIndex("k_userid"));
            ue.m_firstName = cursor.getString(cursor.getColumnIndex("k_firstname"));
            ue.m_lastName = cursor.getString(cursor.getColumnIndex("k_lastname"));
            // Boolean.valueOf on a string gives true only for "true", ignoring case; any other
            // text, or null, gives false.
            ue.m_inKaoke = (Boolean.valueOf(cursor.getString(cursor.getColumnIndex("k_isinkaoke"))));
            // Restores the saved session cookie so later server calls reuse it. The expiry column
            // holds epoch milliseconds as text, and Long.valueOf throws NumberFormatException if
            // that text is not numeric.
            ServerService.getInstance().setCookies(cursor.getString(cursor.getColumnIndex("k_sessionid")), new Date(Long.valueOf(cursor.getString(cursor.getColumnIndex("k_sessionexpirytime")))));
            rtn = new UIFServiceData(UIFErrorManager.CODE_SUCCESS,"离线登陆成功",ue);
        }
        // The cursor is closed on both branches before the result is returned.
        cursor.close();

        return rtn;
    }

    public synchronized UIFServiceData userSign(String userSign) {
        UIFServiceData rtn = ServerService.getInstance().userSign(userSign);
        if (UIFErrorManager.isSuccess(rtn)) {
            // On success the sign text goes into m_firstName of the shared user and into the
            // profile's firstName; the profile update is skipped when no profile was loaded.
            getUser().m_firstName = userSign;
            if (profile != null) {
                profile.firstName = userSign;
            }
        }
        return rtn;
    }

    public synchronized UIFServiceData bindPhone(String phoneNumber) {
        UIFServiceData rtn = ServerService.getInstance().bindWithPhone(phoneNumber);
        if (UIFErrorManager.isSuccess(rtn)) {
            // Follows the same pattern as userSign, but the phone number is stored in m_lastName
            // and in the profile's lastName.
            getUser().m_lastName = phoneNumber;
            if (profile != null) {
                profile.lastName = phoneNumber;
            }
        }
        return rtn;
    }

    public synchronized UIFServiceData changePW(String newPw) {
        // The current password comes from the in-memory user, so this depends on an earlier login
        // having set m_password.
        UIFServiceData rtn = ServerService.getInstance().userChangePw(getUser().m_password, newPw);
        if (UIFErrorManager.isSuccess(rtn)) {
            // The in-memory password changes only after the server accepts the new one, so it
            // stays equal to what the server expects on the next changePW.
            getUser().m_password = newPw;
            // 自动登录和记住的密码也改为新密码
            ((MsgConfigureManager) MsgSystemManager.getInstance().getConfigureManager()).changePassword(getUser().m_userName, newPw);
        }
        return rtn;
    }

    /**
     * 注册用户
     * @param username 用户名
     * @param pw1 密码
     * @param pw2 确认密码
     * @param agree 是否同意协议
     * @return 返回UIFServiceData
     */
    public synchronized UIFServiceData registerUser(String username, String pw1, String pw2, String agree) {
        UIFServiceData rtn = ServerService.getInstance().userRegister(username, pw1, pw2, agree);
        return rtn;
    }

    /**
     * 匿名注册用户
     * @return 返回UIFServiceData
     */
    public synchronized UIFServiceData quickRegisterUser() {
        UIFServiceData rtn = ServerService.getInstance().userQuickRegister();
        return rtn;
    }

    /*
     * 取得短信验证码
    */
    public synchronized UIFServiceData getVerifyCode(String mobile) {
        UIFServiceData rtn = ServerService.getInstance().userGetVerifyCode(mobile);
        return rtn;
    }

    public synchronized UIFServiceData userResetPwUsingVerfyCode(String mobile, String smscode, String new_password1, String new_password2) {
        UIFServiceData rtn = ServerService.getInstance().userResetPwUsingVerfyCode(mobile, smscode, new_password1, new_password2);
        return rtn;
    }

    public synchronized UIFServiceData updateUserProfile(Map<String, String> profile) {
        UIFServiceData rtn = ServerService.getInstance().updateUserProfile(profile);
        UIFErrorManager.isSuccess(rtn);
        return rtn;
    }

    public synchronized UIFServiceData getSysHeadPhoto() {
        return ServerService.getInstance().getSysHeadPhoto();
    }

    public synchronized UserEntity getUser() {
    	// Reads the user held by MsgSystemManager, not a field of this class; the cast requires
    	// that user to be a UserEntity.
    	return (UserEntity)MsgSystemManager.getInstance().getUser();
    }

    public synchronized UserProfileEntity getUserProfile() {
        // Stays null until the profile fetch after a network login succeeds.
        return profile;
    }
}
