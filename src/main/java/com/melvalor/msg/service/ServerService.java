/*
 * Singleton HTTP gateway between the app and its REST backend: each public request method builds
 * one call against a path under URL_API, sends it through a shared cookie context and wraps the
 * outcome in a UIFServiceData. The request methods share one sequence: set the service flag, hand
 * sessionid to UIFHttpServiceUtil.setSession, execute, switch on status, parse JSON, close the
 * response, clear the flag in finally. Failures come back as result objects, never as thrown
 * exceptions. userLogin or setCookies must fill sessionid first, and later calls reuse it. Most
 * methods are synchronized, so requests run one at a time; upload cancel and progress calls stay
 * outside the lock.
 */
package com.melvalor.msg.service;

import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.util.UIFHttpServiceUtil;
import com.melvalor.msg.entity.ChannelAppEntity;
import com.melvalor.msg.entity.ChannelEntity;
import com.melvalor.msg.entity.ClientUpdateEntity;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.entity.HeadImgEntity;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.PubRecord;
import com.melvalor.msg.entity.PublicationEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.entity.ThumbnailEntity;
import com.melvalor.msg.entity.UnreadMsgCommentEvent;
import com.melvalor.msg.entity.UnreadShareEvent;
import com.melvalor.msg.entity.UnreadSharedCommentEvent;
import com.melvalor.msg.entity.UserEntity;
import com.melvalor.msg.entity.UserProfileEntity;
import com.melvalor.msg.event.UserUnloggedEventListener;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.system.MsgSystemManager;
import com.melvalor.msg.util.FileUtility;
import com.melvalor.msg.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One process-wide instance holds three HTTP clients, the shared BasicHttpContext whose cookie
 * store all three use, and the session id and expiry that every authenticated call reads.
 */
public class ServerService {
	/**
	 * Besides building every URL below, this host is also returned as the cookie domain by the
	 * session cookie that setCookies builds, so the restored cookie matches requests sent to it.
	 */
	public static final String URL_DOMAIN = "api.msgservice.example";// 服务器域名
	
	public static final String URL_MAIN = "http://" + URL_DOMAIN;// 服务器域名

	/**
	 * Base of almost every endpoint; methods append an id and a suffix and always keep the
	 * trailing slash, so URL_GET_MSG with msgId 7 and the comment suffix yields the
	 * article/7/comment/ path under this base.
	 */
	public static final String URL_API = "http://" + URL_DOMAIN + "/iapi/";// 服务器API

	public static final String URL_LOGIN = URL_API + "user/login/";

	public static final String URL_USER_REGISTER = URL_API
			+ "user/register/";
	/**
	 * Unlike the entries around it, this agreement page is not under the API base, and no method
	 * here requests it.
	 */
	public static final String URL_USER_LICENSE = "http://" + URL_DOMAIN + "/msgcopy/agreement/";
	public static final String URL_USER_AUTOREGISTER = URL_API
			+ "user/register/auto/";
	public static final String URL_USER_RECOVERPW = URL_API
			+ "user/forget/password/";
	public static final String URL_USER_CHANGE_PW = URL_API
			+ "user/password/change/";
	public static final String URL_USER_BIND_PHONE = URL_API
			+ "user/bindphone/";
	public static final String URL_USER_SIGN = URL_API + "user/sign/";
	public static final String URL_USER_GET_HEAD_PHOTO = URL_API
			+ "user/head/";
	/**
	 * getYourHeadPhoto appends a username and a slash to this path; URL_USER_GET_HEAD_PHOTO
	 * without a suffix serves the logged-in user.
	 */
	public static final String URL_USER_GET_YOUR_HEAD_PHOTO = URL_API + "user/head/u/";//请求其他用户的头像
	

	/**
	 * Several constants below hold identical paths; the HTTP verb each method uses tells the
	 * operations apart: GET reads, POST creates, PUT updates and DELETE removes, on the same
	 * group, article or contact path.
	 */
	public static final String URL_GET_MSGGROUP = URL_API + "article/group/";
	public static final String URL_GET_MSG = URL_API + "article/";
	public static final String URL_GET_MSGCOMMENT = URL_API
			+ "article/comment/";
	public static final String URL_GET_SHARE = URL_API + "article/share/";

	public static final String URL_GET_CONTACTGROUP = URL_API
			+ "contact/group/";
	public static final String URL_GET_CONTACT = URL_API + "contact/";

	public static final String URL_LIST_EVENT = URL_API + "messagebox/list/";
	public static final String URL_COUNT_EVENT = URL_API + "messagebox/";

	public static final String URL_NEW_MSGGROUP = URL_API + "article/group/";
	public static final String URL_NEW_MSG = URL_API + "article/";
	/**
	 * Comments and shares are created under the article path, with msgId and then comment/ or
	 * share/ appended by createMsgComment and createShare.
	 */
	public static final String URL_NEW_MSGCOMMENT = URL_API + "article/";
	public static final String URL_NEW_SHARE = URL_API + "article/";

	public static final String URL_NEW_CONTACTGROUP = URL_API
			+ "contact/group/";
	public static final String URL_NEW_CONTACT = URL_API + "contact/";

	public static final String URL_UPDATE_MSGGROUP = URL_API + "article/group/";
	public static final String URL_UPDATE_MSG = URL_API + "article/";

	public static final String URL_UPDATE_CONTACTGROUP = URL_API
			+ "contact/group/";
	public static final String URL_UPDATE_CONTACT = URL_API + "contact/";

	public static final String URL_DELETE_MSGGROUP = URL_API + "article/group/";
	public static final String URL_DELETE_MSG = URL_API + "article/";
	public static final String URL_DELETE_MSGCOMMENT = URL_API
			+ "article/comment/";
	/**
	 * deleteShare and getShare both append the share id to this share path; only the verb differs.
	 */
	public static final String URL_DELETE_SHARES = URL_API + "article/share/";

	public static final String URL_DELETE_CONTACTGROUP = URL_API
			+ "contact/group/";
	public static final String URL_DELETE_CONTACT = URL_API + "contact/";

	public static final String URL_GET_ALLMSG = URL_API + "article/";
	public static final String URL_GET_SHARES = URL_API + "article/share/";// 获取所有的分享
	/**
	 * getShareHistoryByMsg appends msgId plus share/, giving the list of shares made from one
	 * article rather than the share list of URL_GET_SHARES.
	 */
	public static final String URL_GET_SHARE_HISTORY = URL_API + "article/";// /article/\d+/share/
	/**
	 * createReShare appends the share id and a slash; the form body has the same contact and SMS
	 * fields as createShare.
	 */
	public static final String URL_RESHARE = URL_API + "article/reshare/";// reshare/share_id/
	
	/**
	 * Used by turnShareToMsg with the share id plus article/, and by turnPubToMsg with the
	 * publication id plus article/by_publication/.
	 */
	public static final String URL_TURE_SHARE_TOMSG = URL_API + "share/";//述求地址:"/share/(?P<share_id>\\d+)/article/$";

	/**
	 * uploadContacts posts a JSON string body here rather than form fields.
	 */
	public static final String URL_UPLOAD_CONTACT = URL_API
			+ "contact/batch/add/";

	/**
	 * The host is written out in full here instead of being built from URL_DOMAIN, so changing
	 * URL_DOMAIN alone does not move this endpoint.
	 */
	public static final String URL_CLIENT_UPDATE_CHECK = "http://api.msgservice.example/iapi/client/update/app/";

	public static final String URL_UPLOADFILE = URL_API + "media/";
	/**
	 * Like the update-check URL, this one spells out its host, so it does not follow URL_DOMAIN.
	 */
	public static final String URL_UPLOADFILE1 = "http://api.msgservice.example/msgcopy/i/upload/";
	
	/**
	 * getUtime appends msgId plus utime/ to fetch an article's last-modified time.
	 */
	public  static final String URL_GET_UTIME = URL_API + "article/";
	public static final String URL_GET_MSGCOMMENTS = URL_API + "article/";// /article/\d+/comment/
	
	/**
	 * getChannelData reads from this path directly; getPubs does not use URL_GET_PUBS but builds
	 * the same prefix by hand from URL_DOMAIN and adds leaf id and paging segments.
	 */
	public static final String URL_GET_CHANNEL = URL_API + "app/";
	public static final String URL_GET_PUBS = URL_API + "app/";
	
	/**
	 * Publication endpoints: create POSTs here, delete appends id and a slash, records append id
	 * plus record/, and the click counter POSTs a publication field to its own path.
	 */
	public static final String URL_CREATE_PUB = URL_API + "app/publication/";
	public static final String URL_DELETE_PUB = URL_API + "app/publication/";
	public static final String URL_GET_PUB_RECORD = URL_API + "app/publication/";
	public static final String URL_CLICK_PUB_RECORD = URL_API + "app/publication/click/";
	
	public static final String URL_LOGOUT = URL_API + "user/logout/";
	
	public static final String URL_CREATE_THUMBNAIL = URL_API + "article/thumbnail/";
	/**
	 * getUserProfile appends a username and slash for reading; updateUserProfile PUTs to this bare
	 * path.
	 */
	public static final String URL_GET_USERPROFILE = URL_API + "ee/user/profile/";
	public static final String URL_UPDATA_USERPROFILE = URL_API + "ee/user/profile/";
	public static final String URL_GET_SYSHEAD = URL_API + "user/head/sys/";
	
	/**
	 * Shared by every execute call on all three clients, so the cookie store it carries, and
	 * therefore the session cookie, is common to all requests.
	 */
	BasicHttpContext localContext = null;
	/**
	 * Main client for nearly all calls; the constructor gives it a thread-safe pooled connection
	 * manager and 5 s connect and read timeouts.
	 */
	private DefaultHttpClient httpClient = null;
	private DefaultHttpClient httpClient1 = null;// 用于获取事件列表
	private DefaultHttpClient httpClient2 = null;// 用于投稿点击和退出
	/**
	 * Empty until login or setCookies; userLogin resets it to an empty string before sending
	 * credentials.
	 */
	String sessionid = null;
	/**
	 * Set from the last cookie in the store after login, or from the caller in setCookies; this
	 * class only stores and returns it.
	 */
	Date sessionExpiryTime = null;

	/**
	 * Replaces httpClient with a client on the library's default connection manager and
	 * parameters, so the constructor's pooled manager and timeouts no longer apply to it; cookies
	 * still come from localContext on each execute.
	 */
	public void setupClient() {
		httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("Content-Type",
				"application/x-www-form-urlencoded");
		httpClient.getParams().setParameter("Accept-Language", "zh-cn");
		ServerServiceUtil.setAgent(httpClient);
	}

	/**
	 * Same as setupClient but for httpClient1, the event-list client; its constructor-set 4 s and
	 * 7 s timeouts are replaced by the library defaults.
	 */
	public void setupClient1() {
		httpClient1 = new DefaultHttpClient();
		httpClient1.getParams().setParameter("Content-Type",
				"application/x-www-form-urlencoded");
		httpClient1.getParams().setParameter("Accept-Language", "zh-cn");
		ServerServiceUtil.setAgent(httpClient1);
	}

	/**
	 * Listeners are only added, removed and cleared here; add and remove are not synchronized,
	 * while clear runs under the instance lock.
	 */
	List<UserUnloggedEventListener> userUnloggedEventListeners = new ArrayList<UserUnloggedEventListener>();

	/**
	 * Created lazily by getInstance; the private constructor means this is the only instance.
	 */
	private static ServerService service = null;

	private Thread monitorThread = null;

	/**
	 * Set true at the start of each request method and false in its finally block, so it reads
	 * true only while some request is under way.
	 */
	public boolean serviceStarted = false;

	private ServerService() {
		
		// JVM-wide system property read by java.net connections; it affects every such connection
		// in the process, not only the clients built here.
		System.setProperty("http.keepAlive", "false");
		// A fresh store is put into localContext so cookies sent back by the server, including the
		// session cookie, are kept between requests on any of the clients.
		BasicCookieStore cookieStore = new BasicCookieStore();
		localContext = new BasicHttpContext();
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		// Both the connect timeout and the socket read timeout are 5000 ms for the main client, so
		// a stalled request fails within about 5 s per phase.
		final HttpParams HTTP_PARAMS = new BasicHttpParams();
		final int TIMEOUT_CONNECTION = 5000;
		HttpConnectionParams.setConnectionTimeout(HTTP_PARAMS,TIMEOUT_CONNECTION);
		final int TIMEOUT_SOCKET = 5000;
		HttpConnectionParams.setSoTimeout(HTTP_PARAMS, TIMEOUT_SOCKET);
		
		// Only plain http on port 80 is registered, so this client's connection manager has no
		// scheme to open an https URL with.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// The thread-safe manager lets the one client serve calls from several threads; the
		// methods being synchronized means in practice one request at a time.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				HTTP_PARAMS, schemeRegistry);
		httpClient = new DefaultHttpClient(cm, null);
		httpClient.getParams().setParameter("Content-Type",
				"application/x-www-form-urlencoded");
		httpClient.getParams().setParameter("Accept-Language", "zh-cn");
		ServerServiceUtil.setAgent(httpClient);
		// Installs the timeout parameter set built above as this client's parameters.
		httpClient.setParams(HTTP_PARAMS);


		// Event listing gets a shorter connect timeout, 4000 ms, but a longer read timeout, 7000
		// ms, than the main client, allowing for a slower response body.
		final HttpParams HTTP_PARAMS1 = new BasicHttpParams();
		final int TIMEOUT_CONNECTION1 = 4000;
		HttpConnectionParams.setConnectionTimeout(HTTP_PARAMS1,	TIMEOUT_CONNECTION1);
		final int TIMEOUT_SOCKET1 = 7000;
		HttpConnectionParams.setSoTimeout(HTTP_PARAMS1, TIMEOUT_SOCKET1);
		
		// Built on the library's default connection manager rather than the pooled one, and kept
		// separate so event polling has its own connections and timeouts.
		httpClient1 = new DefaultHttpClient();
		httpClient1.getParams().setParameter("Content-Type",
				"application/x-www-form-urlencoded");
		httpClient1.getParams().setParameter("Accept-Language", "zh-cn");
		ServerServiceUtil.setAgent(httpClient1);
		httpClient1.setParams(HTTP_PARAMS1);
		
		// Client for publication clicks and logout, with the same 4000 ms connect and 7000 ms read
		// timeouts as httpClient1.
		final HttpParams HTTP_PARAMS2 = new BasicHttpParams();
		final int TIMEOUT_CONNECTION2 = 4000;
		HttpConnectionParams.setConnectionTimeout(HTTP_PARAMS2,	TIMEOUT_CONNECTION2);
		final int TIMEOUT_SOCKET2 = 7000;
		HttpConnectionParams.setSoTimeout(HTTP_PARAMS2, TIMEOUT_SOCKET2);
		
		httpClient2 = new DefaultHttpClient();
		httpClient2.getParams().setParameter("Content-Type",
				"application/x-www-form-urlencoded");
		httpClient2.getParams().setParameter("Accept-Language", "zh-cn");
		ServerServiceUtil.setAgent(httpClient2);
		httpClient2.setParams(HTTP_PARAMS2);

	}

	/**
	 * 获取单例对象
	 * 
	 * @return
	 */
	public static ServerService getInstance() {
		// Builds the instance on the first call and returns the same one afterwards; the
		// constructor's clients and context are created only then.
		if (service == null) {
			service = new ServerService();
		}
		return service;
	}

	/**
	 * 获取sessionid
	 * 
	 * @return
	 */
	public String getSessionid() {
		return sessionid;
	}

	/**
	 * Only the field changes; the cookie store is not rebuilt here, and the next request method
	 * passes the new value to setSession.
	 */
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	/**
	 * 获取session过期时间
	 * 
	 * @return
	 */
	public Date getSessionExpiryTime() {
		return sessionExpiryTime;
	}

	/**
	 * Stored only; nothing in this class reads the expiry apart from setCookies building its
	 * cookie.
	 */
	public void setSessionExpiryTime(Date sessionExpiryTime) {
		this.sessionExpiryTime = sessionExpiryTime;
	}

	/**
	 * 重设Cookie，一般启动程序调用
	 * 
	 * @param sessionid
	 * @param sessionExpiryTime
	 */
	public void setCookies(String sessionid, final Date sessionExpiryTime) {
		// Both fields are set first so getSessionid and getSessionExpiryTime agree with the cookie
		// installed below.
		this.sessionid = sessionid;
		this.sessionExpiryTime = sessionExpiryTime;
		BasicCookieStore bcs = new BasicCookieStore();
		// Hand-built cookie named sessionid for the API host and path /, returning the given
		// session and expiry; version 0 and null ports mean no port restriction.
		Cookie c = new Cookie() {
			public String getDomain() {
				return URL_DOMAIN;
			}

			public Date getExpiryDate() {
				return sessionExpiryTime;
			}

			public String getName() {
				return "sessionid";
			}

			public String getPath() {
				return "/";
			}

			public int[] getPorts() {
				return null;
			}

			public String getValue() {
				return sessionid;
			}

			public int getVersion() {
				return 0;
			}

			// Always reporting not expired means BasicCookieStore.addCookie keeps this cookie even
			// when sessionExpiryTime is already past or null.
			public boolean isExpired(Date d) {
				return false;
			}

			public boolean isPersistent() {
				return false;
			}

			public boolean isSecure() {
				return false;
			}

			public String getComment() {
				return null;
			}

			public String getCommentURL() {
				return null;
			}

		};

		// The new store holds only this cookie and replaces the old one in localContext, so any
		// other cookies collected from earlier responses are dropped.
		bcs.addCookie(c);
		localContext.removeAttribute(ClientContext.COOKIE_STORE);
		localContext.setAttribute(ClientContext.COOKIE_STORE, bcs);
	}

	/**
	 * 用户登录
	 * 
	 * @param username
	 * @param password
	 * @return
	 */
	public synchronized UIFServiceData userLogin(String username, String password) {
		// Sends the credentials as a UTF-8 form POST; on 200 it records the session from the
		// cookie context, fills a UserEntity from the JSON reply and returns it; any other status
		// goes to handleHttpError.
		startService();
		UIFServiceData result = null;
		// Cleared before sending, so a failed or thrown login leaves an empty session rather than
		// the previous one.
		sessionid = "";
		try {

			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_LOGIN));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// No setSession call precedes this request, so the server sees only whatever cookie
			// the store already holds.
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				// UIFHttpServiceUtil.getSession reads the new session value out of localContext
				// after the response has filled its store.
				sessionid = UIFHttpServiceUtil.getSession(localContext);
				// Expiry is taken from the last cookie in the store; if the store is empty the
				// get(-1) call throws and the catch returns an error result instead of a user.
				BasicCookieStore bcs = (BasicCookieStore) localContext
						.getAttribute(ClientContext.COOKIE_STORE);
				Date date = bcs.getCookies().get(bcs.getCookies().size() - 1)
						.getExpiryDate();
				sessionExpiryTime = date;

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonResponse = new JSONObject(responseString
						.toString());

				UserEntity user = new UserEntity();
				user.m_userName = jsonResponse.optString("username");
				user.m_firstName = jsonResponse.optString("first_name");
				user.m_lastName = jsonResponse.optString("last_name");
				// The password passed in is kept on the entity; userChangePw later reads the
				// current user's m_password as the old password.
				user.m_password = password;

				result = new UIFServiceData(HttpStatus.SC_OK, "登录成功",
						user);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			// Reached only when no exception occurred, so the response is closed on both the
			// success and the HTTP-error branches.
			ServerServiceUtil.closeConnection(response);

		} catch (Exception ex) {
			// Any exception, from network timeout to JSON parse error, becomes the returned result
			// through handleServiceException; endService in finally then runs on every path.
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 获取所有分组信息
	 * 
	 * @return
	 */
	public synchronized UIFServiceData getAllMsgGroups() {
		// Reads the list of article groups; the body must be a JSON array, each element turned
		// into a MsgGroupEntity in server order, and an empty array gives an empty list.
		startService();
		UIFServiceData result = null;
		try {

			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_MSGGROUP));
			// The session is handed to setSession right before each request so the cookie context
			// carries the current sessionid, including one changed by setSessionid since the last
			// call.
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONArray jsonGroups = new JSONArray(responseString.toString());

				List<MsgGroupEntity> data = new ArrayList<MsgGroupEntity>();
				// The array length is read once; a non-object element makes getJSONObject throw,
				// and the catch returns an error result for the whole call.
				for (int i = 0, size = jsonGroups.length(); i < size; i++) {
					JSONObject jsonGroup = jsonGroups.getJSONObject(i);
					MsgGroupEntity group = MsgGroupEntity
							.buildInstanceByJson(jsonGroup);
					data.add(group);
				}

				result = new UIFServiceData(HttpStatus.SC_OK, "获取分组成功",
						data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 创建新的收藏分组
	 * 
	 * @return
	 */
	public synchronized UIFServiceData createMsgGroup(String title) {
		startService();
		UIFServiceData result = null;
		try {

			// Creating a group expects 200 with the new group's JSON, not 201; the reply is parsed
			// into the returned MsgGroupEntity.
			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_NEW_MSGGROUP));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("title", title));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonGroup = new JSONObject(responseString.toString());
				MsgGroupEntity group = MsgGroupEntity
						.buildInstanceByJson(jsonGroup);

				result = new UIFServiceData(HttpStatus.SC_OK, "新建分组成功",
						group);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 删除分组
	 * 
	 * @param groupId
	 * @return
	 */
	public synchronized UIFServiceData deleteMsgGroup(int groupId) {
		startService();
		UIFServiceData result = null;
		try {
			// checkIdValid runs before any request is built, so an id it rejects produces an error
			// result through the catch without contacting the server.
			ServerServiceUtil.checkIdValid(groupId);

			String url = URL_DELETE_MSGGROUP + groupId + "/";
			HttpDelete command = new HttpDelete(ServerServiceUtil.addChannelToUrl(url));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			// Deletes succeed only on 204 No Content; the returned result is still marked SC_OK
			// with null data so callers test one success code for all operations.
			case HttpStatus.SC_NO_CONTENT:
				result = new UIFServiceData(HttpStatus.SC_OK, "删除分组成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 修改分组
	 * 
	 * @param groupId
	 * @param title
	 * @return
	 */
	public synchronized UIFServiceData updateMsgGroup(int groupId, String title) {
		// Renames a group with a PUT of the title form field; success returns null data, so
		// callers must keep the new title themselves.
		startService();
		UIFServiceData result = null;
		try {
			ServerServiceUtil.checkIdValid(groupId);

			String url = URL_UPDATE_MSGGROUP + groupId + "/";
			HttpPut command = new HttpPut(ServerServiceUtil.addChannelToUrl(url));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("title", title));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				result = new UIFServiceData(HttpStatus.SC_OK, "更新分组成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 获取所有的通讯录分组信息
	 * 
	 * @return
	 */
	public synchronized UIFServiceData getAllContactGroups() {
		// Same list-reading flow as getAllMsgGroups, but each element becomes a
		// ContactGroupEntity.
		startService();
		UIFServiceData result = null;
		try {
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_CONTACTGROUP));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONArray jsonGroups = new JSONArray(responseString.toString());

				List<ContactGroupEntity> data = new ArrayList<ContactGroupEntity>();
				for (int i = 0, size = jsonGroups.length(); i < size; i++) {
					JSONObject jsonGroup = jsonGroups.getJSONObject(i);
					ContactGroupEntity group = ContactGroupEntity
							.buildInstanceByJson(jsonGroup);
					data.add(group);
				}
				result = new UIFServiceData(HttpStatus.SC_OK, "获取通讯录分组成功",
						data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 新建通讯录分组
	 * 
	 * @param title
	 * @return
	 */
	public synchronized UIFServiceData createContactGroup(String title) {
		startService();
		UIFServiceData result = null;
		try {
			// The title goes through checkNullPointer before the request, unlike the article-group
			// create above.
			ServerServiceUtil.checkNullPointer(title);

			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_NEW_CONTACTGROUP));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("title", title));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonGroup = new JSONObject(responseString.toString());
				ContactGroupEntity group = ContactGroupEntity
						.buildInstanceByJson(jsonGroup);

				result = new UIFServiceData(HttpStatus.SC_OK, "新建通讯录分组成功",
						group);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 更新分组
	 * 
	 * @param groupId
	 * @param title
	 * @return
	 */
	public synchronized UIFServiceData updateContactGroup(int groupId,
			String title) {
		startService();
		UIFServiceData result = null;
		try {
			// Rename of a contact group mirrors updateMsgGroup: PUT title to the group id path,
			// null data on 200.
			ServerServiceUtil.checkIdValid(groupId);

			String url = URL_UPDATE_CONTACTGROUP + groupId + "/";
			HttpPut command = new HttpPut(ServerServiceUtil.addChannelToUrl(url));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("title", title));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				result = new UIFServiceData(HttpStatus.SC_OK, "更新分组成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 删除通讯录分组
	 * 
	 * @param groupId
	 * @return
	 */
	public synchronized UIFServiceData deleteContactGroup(int groupId) {
		startService();
		UIFServiceData result = null;
		try {
			// Contact group removal, like every delete here, treats only 204 as success.
			ServerServiceUtil.checkIdValid(groupId);

			String url = URL_DELETE_CONTACTGROUP + groupId + "/";
			HttpDelete command = new HttpDelete(ServerServiceUtil.addChannelToUrl(url));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_NO_CONTENT:
				result = new UIFServiceData(HttpStatus.SC_OK, "删除通讯录分组成功",
						null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 获取所有通讯录
	 * 
	 * @return
	 */
	public synchronized UIFServiceData getAllContats() {
		// Fetches every contact as a JSON array and maps each element through
		// ContactEntity.buildInstanceByJson.
		startService();
		UIFServiceData result = null;
		try {

			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_CONTACT));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONArray jsonContacts = new JSONArray(responseString.toString());

				List<ContactEntity> data = new ArrayList<ContactEntity>();
				for (int i = 0, size = jsonContacts.length(); i < size; i++) {
					JSONObject jsonContact = jsonContacts.getJSONObject(i);
					ContactEntity contact = ContactEntity
							.buildInstanceByJson(jsonContact);
					data.add(contact);
				}

				result = new UIFServiceData(HttpStatus.SC_OK, "获取通讯录成功",
						data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 新建联系人
	 * 
	 * @param groupId
	 * @param title
	 * @param phone
	 * @return
	 */
	public synchronized UIFServiceData createContact(int groupId, String title,
			String phone) {
		startService();
		UIFServiceData result = null;
		try {
			// Only the group id is validated; title and phone are sent as given, with the group id
			// written as its decimal string.
			ServerServiceUtil.checkIdValid(groupId);

			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_NEW_CONTACT));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("title", title));
			nameValuePairs.add(new BasicNameValuePair("phone", phone));
			nameValuePairs
					.add(new BasicNameValuePair("group", String.valueOf(groupId)));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonContact = new JSONObject(responseString.toString());
				ContactEntity contact = ContactEntity
						.buildInstanceByJson(jsonContact);

				result = new UIFServiceData(HttpStatus.SC_OK, "新建通讯录成功",
						contact);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 更新联系人
	 * @param contactId
	 * @param title
	 * @param phone
	 * @param groupId
	 * @return
	 */
	public synchronized UIFServiceData updateContact(int contactId, String title,
			String phone, int groupId) {
		startService();
		UIFServiceData result = null;
		try {
			// Both the contact id in the path and the target group id in the body are validated
			// before building the PUT.
			ServerServiceUtil.checkIdValid(contactId);
			ServerServiceUtil.checkIdValid(groupId);

			String url = URL_UPDATE_CONTACT + contactId + "/";
			HttpPut command = new HttpPut(ServerServiceUtil.addChannelToUrl(url));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("title", title));
			nameValuePairs.add(new BasicNameValuePair("phone", phone));
			nameValuePairs
					.add(new BasicNameValuePair("group", String.valueOf(groupId)));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				result = new UIFServiceData(HttpStatus.SC_OK, "更新通讯录成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 删除联系人
	 * 
	 * @param contactId
	 * @return
	 */
	public synchronized UIFServiceData deleteContact(int contactId) {
		startService();
		UIFServiceData result = null;
		try {
			// Removes one contact by id; the path is the contact base plus id and a slash.
			ServerServiceUtil.checkIdValid(contactId);

			String url = URL_DELETE_CONTACT + contactId + "/";
			HttpDelete command = new HttpDelete(ServerServiceUtil.addChannelToUrl(url));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_NO_CONTENT:
				result = new UIFServiceData(HttpStatus.SC_OK, "删除通讯录成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 获取事件总数
	 * 
	 * @return
	 */
	public synchronized UIFServiceData getEventSum() {
		startService();
		UIFServiceData result = null;
		try {

			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_COUNT_EVENT));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonCount = new JSONObject(responseString.toString());
				// optInt yields 0 when count is missing or not numeric, so a malformed reply reads
				// as no pending events rather than an error.
				Integer data = new Integer(jsonCount.optInt("count"));
				result = new UIFServiceData(HttpStatus.SC_OK, "获取事件数成功",
						data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 获取所有事件
	 * 
	 * @return
	 */
	public synchronized UIFServiceData getAllEvents() {
		// Uses httpClient1, with its own timeouts, to fetch three lists of unread items in one
		// JSON object and turn each into event objects.
		startService();
		UIFServiceData result = null;
		try {

			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_LIST_EVENT));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient1.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonEvents = new JSONObject(responseString.toString());
				// optJSONArray returns null for a missing key; the loops below then throw, and the
				// catch turns the whole call into an error result.
				JSONArray jsonComments = jsonEvents
						.optJSONArray("unread_article_comment_list");
				JSONArray jsonShareComments = jsonEvents
						.optJSONArray("unread_share_comment_list");
				JSONArray jsonShares = jsonEvents
						.optJSONArray("unread_share_list");

				List<UnreadMsgCommentEvent> commentEvents = new ArrayList<UnreadMsgCommentEvent>();
				// Unread article comments keep only the article id, title and the id of its group
				// object; no timestamps are read for this kind.
				for (int i = 0; i < jsonComments.length(); i++) {
					JSONObject jsonComment = jsonComments.getJSONObject(i);
					UnreadMsgCommentEvent event = new UnreadMsgCommentEvent();
					event.msg = new MsgEntity();
					event.msg.id = jsonComment.optInt("id");
					event.msg.title = jsonComment.optString("title");
					JSONObject msgGroup = jsonComment.optJSONObject("group");
					event.msg.groupId = msgGroup.optInt("id");
					commentEvents.add(event);
				}

				List<UnreadSharedCommentEvent> shareCommentEvents = new ArrayList<UnreadSharedCommentEvent>();
				for (int i = 0; i < jsonShareComments.length(); i++) {
					JSONObject jaonShareComment = jsonShareComments
							.getJSONObject(i);
					UnreadSharedCommentEvent event = new UnreadSharedCommentEvent();
					// Share-comment events carry their own id and timestamps plus the commented
					// article with content and the owner's username and names.
					event.id = jaonShareComment.optInt("id");
					event.setCtime(jaonShareComment.optString("ctime"));
					event.setReadTime(jaonShareComment.optString("readtime"));
					JSONObject jsonMsg = jaonShareComment
							.optJSONObject("article");
					event.msg = new MsgEntity();
					event.msg.id = jsonMsg.optInt("id");
					event.msg.title = jsonMsg.optString("title");
					event.msg.setContent(jsonMsg.optString("content"));
					JSONObject jsonMaster = jsonMsg.optJSONObject("master");
					event.msg.master = new UserEntity();
					event.msg.master.m_userName = jsonMaster
							.optString("username");
					event.msg.master.m_firstName = jsonMaster
							.optString("first_name");
					event.msg.master.m_lastName = jsonMaster
							.optString("last_name");
					shareCommentEvents.add(event);
				}

				List<UnreadShareEvent> shareEvents = new ArrayList<UnreadShareEvent>();
				// Share events are parsed the same way as share-comment events but into
				// UnreadShareEvent, building the article before attaching it.
				for (int i = 0; i < jsonShares.length(); i++) {
					JSONObject jsonShare = jsonShares.getJSONObject(i);

					UnreadShareEvent event = new UnreadShareEvent();
					event.id = jsonShare.optInt("id");
					event.setCtime(jsonShare.optString("ctime"));
					event.setReadTime(jsonShare.optString("readtime"));
					JSONObject jsonMsg = jsonShare.optJSONObject("article");

					MsgEntity msg = new MsgEntity();
					msg.id = jsonMsg.optInt("id");
					msg.title = jsonMsg.optString("title");
					msg.setContent(jsonMsg.optString("content"));
					JSONObject jsonMaster = jsonMsg.optJSONObject("master");
					msg.master = new UserEntity();
					msg.master.m_userName = jsonMaster.optString("username");
					msg.master.m_firstName = jsonMaster.optString("first_name");
					msg.master.m_lastName = jsonMaster.optString("last_name");

					event.msg = msg;
					shareEvents.add(event);
				}

				// The returned list order is shares, then article comments, then share comments,
				// which differs from the parsing order above; callers index it by position.
				List outdata = new ArrayList();
				outdata.add(shareEvents);
				outdata.add(commentEvents);
				outdata.add(shareCommentEvents);

				result = new UIFServiceData(HttpStatus.SC_OK, "获取事件数成功",
						outdata);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 获取所有收藏信息
	 * 
	 * @return
	 */
	public synchronized UIFServiceData getAllMsgs() {
		startService();
		UIFServiceData result = null;
		try {

			// Lists every saved article; each element goes through
			// MsgEntity.buildMsgInstanceByJson.
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_ALLMSG));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONArray jsonMsgs = new JSONArray(responseString.toString());

				List<MsgEntity> data = new ArrayList<MsgEntity>();
				for (int i = 0; i < jsonMsgs.length(); i++) {
					JSONObject jsonMsg = jsonMsgs.getJSONObject(i);
					MsgEntity msg = MsgEntity.buildMsgInstanceByJson(jsonMsg);
					data.add(msg);
				}

				result = new UIFServiceData(HttpStatus.SC_OK, "获取所以收藏成功",
						data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 查询单个收藏信息
	 * 
	 * @param msgId
	 * @return
	 */
	public synchronized UIFServiceData getMsg(int msgId) {
		startService();
		UIFServiceData result = null;
		try {

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			// The article id is appended unchecked; setSession placed before the command makes no
			// difference, since the context is read only at execute.
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_MSG + msgId + "/"));
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonMsg = new JSONObject(responseString.toString());
				MsgEntity msg = MsgEntity.buildMsgInstanceByJson(jsonMsg);

				result = new UIFServiceData(HttpStatus.SC_OK, "获取收藏信息成功",
						msg);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 新建收藏
	 * 
	 * @param groupId
	 * @param title
	 * @param content
	 * @param thumbnail
	 * @return
	 */
	public synchronized UIFServiceData createMsg(int groupId, String title,
			String content, String thumbnail) {
		startService();
		UIFServiceData result = null;
		try {
			ServerServiceUtil.checkIdValid(groupId);

			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_NEW_MSG));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("title", title));
			nameValuePairs.add(new BasicNameValuePair("content", content));
			nameValuePairs
					.add(new BasicNameValuePair("group", String.valueOf(groupId)));
			// The thumbnail field is left out when null or the string "0", so "0" serves as no
			// thumbnail and any other value is sent as given.
			if (thumbnail != null && !thumbnail.equals("0"))
				nameValuePairs.add(new BasicNameValuePair("thumbnail", thumbnail));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonMsg = new JSONObject(responseString.toString());
				MsgEntity msg = MsgEntity.buildMsgInstanceByJson(jsonMsg);
				// The parsed entity's hibernate method is called before it is returned; only this
				// create path does so.
				msg.hibernate();

				result = new UIFServiceData(HttpStatus.SC_OK, "新建收藏成功", msg);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 转移收藏到新的分组
	 * 
	 * @param msgId
	 * @param groupId
	 * @return
	 */
	public synchronized UIFServiceData updateMsgGroup(int msgId, int groupId) {
		// Overload of the group-rename method, told apart by its int second parameter: it moves an
		// article to another group by PUTting group to the article's move/ path.
		startService();
		UIFServiceData result = null;
		try {
			ServerServiceUtil.checkIdValid(msgId);
			ServerServiceUtil.checkIdValid(groupId);

			String url = URL_UPDATE_MSG + msgId + "/move/";
			HttpPut command = new HttpPut(ServerServiceUtil.addChannelToUrl(url));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs
					.add(new BasicNameValuePair("group", String.valueOf(groupId)));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				result = new UIFServiceData(HttpStatus.SC_OK, "移动收藏成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 更新收藏
	 * 
	 * @param msgId
	 * @param groupId
	 * @param title
	 * @param content
	 * @return
	 */
	public synchronized UIFServiceData updateMsg(int msgId, int groupId,
			String title, String content) {
		startService();
		UIFServiceData result = null;
		try {
			ServerServiceUtil.checkIdValid(msgId);
			ServerServiceUtil.checkIdValid(groupId);

			String url = URL_UPDATE_MSG + msgId + "/";
			HttpPut command = new HttpPut(ServerServiceUtil.addChannelToUrl(url));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			// Null title or content is left out of the form rather than sent empty, so a null
			// argument leaves that field out; the group is always sent.
			if (title != null)
				nameValuePairs.add(new BasicNameValuePair("title", title));
			if (content != null)
				nameValuePairs.add(new BasicNameValuePair("content", content));
			nameValuePairs
					.add(new BasicNameValuePair("group", String.valueOf(groupId)));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				result = new UIFServiceData(HttpStatus.SC_OK, "更新收藏成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 删除收藏
	 * 
	 * @param msgId
	 * @return
	 */
	public synchronized UIFServiceData deleteMsg(int msgId) {
		startService();
		UIFServiceData result = null;
		try {
			ServerServiceUtil.checkIdValid(msgId);

			// Deletes one article by id, succeeding only on 204.
			String url = URL_DELETE_MSG + msgId + "/";
			HttpDelete command = new HttpDelete(ServerServiceUtil.addChannelToUrl(url));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_NO_CONTENT:
				result = new UIFServiceData(HttpStatus.SC_OK, "删除收藏成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 获取所有评论
	 * 
	 * @param msgId
	 * @return
	 */
	public synchronized UIFServiceData getAllMsgComments(int msgId) {
		startService();
		UIFServiceData result = null;
		try {

			// Comment list for one article: article id plus comment/ under the article base,
			// answered by a JSON array.
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_MSG + msgId
					+ "/comment/"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONArray jsonComments = new JSONArray(responseString.toString());

				List<MsgCommentEntity> data = new ArrayList<MsgCommentEntity>();
				for (int i = 0; i < jsonComments.length(); i++) {
					JSONObject jsonComment = jsonComments.getJSONObject(i);
					MsgCommentEntity comment = MsgCommentEntity
							.buildInstanceByJson(jsonComment);
					data.add(comment);
				}

				result = new UIFServiceData(HttpStatus.SC_OK, "获取所有评论成功",
						data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 获取评论详情
	 * 
	 * @param commentId
	 * @return
	 */
	public synchronized UIFServiceData getMsgComment(int commentId) {
		startService();
		UIFServiceData result = null;
		try {

			// Reads a single comment by its own id from the comment base, not under an article.
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_MSGCOMMENT
					+ commentId + "/"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonComment = new JSONObject(responseString.toString());
				MsgCommentEntity comment = MsgCommentEntity
						.buildInstanceByJson(jsonComment);

				result = new UIFServiceData(HttpStatus.SC_OK, "获取评论成功",
						comment);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 新建评论
	 * 
	 * @param msgId
	 * @param content
	 * @return
	 */
	public synchronized UIFServiceData createMsgComment(int msgId, String content) {
		startService();
		UIFServiceData result = null;
		try {
			ServerServiceUtil.checkIdValid(msgId);

			// The comment is posted under the article path; 200 returns the created comment as
			// parsed by MsgCommentEntity.
			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_NEW_MSGCOMMENT + msgId
					+ "/comment/"));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("content", content));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonComment = new JSONObject(responseString.toString());
				MsgCommentEntity comment = MsgCommentEntity
						.buildInstanceByJson(jsonComment);

				result = new UIFServiceData(HttpStatus.SC_OK, "新建评论成功",
						comment);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 删除评论
	 * 
	 * @param commentId
	 * @return
	 */
	public synchronized UIFServiceData deleteComment(int commentId) {
		startService();
		UIFServiceData result = null;
		try {
			ServerServiceUtil.checkIdValid(commentId);

			// Comments are removed through the comment base with their own id, separate from the
			// article path used to create them.
			String url = URL_DELETE_MSGCOMMENT + commentId + "/";
			HttpDelete command = new HttpDelete(ServerServiceUtil.addChannelToUrl(url));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_NO_CONTENT:
				result = new UIFServiceData(HttpStatus.SC_OK, "删除评论成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);

		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 获取所有分享
	 * 
	 * @return
	 */
	public synchronized UIFServiceData getAllShares() {
		startService();
		UIFServiceData result = null;
		try {
			// All shares come back as a JSON array parsed with
			// ShareEntity.buildShareInstanceByJson.
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_SHARES));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONArray jsonShares = new JSONArray(responseString.toString());

				List<ShareEntity> data = new ArrayList<ShareEntity>();
				for (int i = 0; i < jsonShares.length(); i++) {
					JSONObject jsonShare = jsonShares.getJSONObject(i);
					ShareEntity share = ShareEntity
							.buildShareInstanceByJson(jsonShare);
					data.add(share);
				}

				result = new UIFServiceData(HttpStatus.SC_OK, "获取所有分享成功", data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);

		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 创建分享
	 * 
	 * @param msgId
	 * @param contacts
	 * @return
	 */
	public synchronized UIFServiceData createShare(int msgId,
			List<ContactEntity> contacts, boolean message) {
		startService();
		UIFServiceData result = null;
		try {
			ServerServiceUtil.checkIdValid(msgId);
			ServerServiceUtil.checkNullPointer(contacts);

			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_NEW_SHARE + msgId
					+ "/share/"));

			// Each contact's phone becomes a repeated ckfriends field, then one enable_sms field
			// of True or False; three contacts give four fields.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					contacts.size() + 1);
			for (int i = 0; i < contacts.size(); i++) {
				nameValuePairs.add(new BasicNameValuePair("ckfriends",
						contacts.get(i).phone));
			}
			String sms = "False";
			if (message) {
				sms = "True";
			}
			nameValuePairs.add(new BasicNameValuePair("enable_sms", sms));

			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonShares = new JSONObject(responseString.toString());

				// The reply lists phone numbers under failed and repeat; a missing key gives null
				// and the loop throws, returning an error result.
				JSONArray jsonFaileds = jsonShares.optJSONArray("failed");
				ArrayList<String> faileds = new ArrayList<String>();
				for (int i = 0; i < jsonFaileds.length(); i++) {
					String p = jsonFaileds.getString(i);
					faileds.add(p);
				}
				JSONArray jsonRepeat = jsonShares.optJSONArray("repeat");
				ArrayList<String> repeats = new ArrayList<String>();
				for (int i = 0; i < jsonRepeat.length(); i++) {
					String p = jsonRepeat.getString(i);
					repeats.add(p);
				}

				// Result data is a three-slot array: the contact list passed in, then failed
				// phones, then repeated phones; with contacts A, B, C and B failing, slot 1 holds
				// only B's phone.
				List[] outdata = new List[3];
				outdata[0] = contacts;
				outdata[1] = faileds;
				outdata[2] = repeats;

				result = new UIFServiceData(HttpStatus.SC_OK, "新建分享成功",
						outdata);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 转发分享
	 * 
	 * @param shareId
	 * @param contacts
	 * @return
	 */
	public synchronized UIFServiceData createReShare(int shareId,
			List<ContactEntity> contacts, boolean message) {
		startService();
		UIFServiceData result = null;
		try {
			ServerServiceUtil.checkIdValid(shareId);
			ServerServiceUtil.checkNullPointer(contacts);

			// Same body and reply handling as createShare, but posted to the reshare path with the
			// share id instead of an article id.
			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_RESHARE + shareId
					+ "/"));

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					contacts.size() + 1);
			for (int i = 0; i < contacts.size(); i++) {
				nameValuePairs.add(new BasicNameValuePair("ckfriends",
						contacts.get(i).phone));
			}
			String sms = "False";
			if (message) {
				sms = "True";
			}
			nameValuePairs.add(new BasicNameValuePair("enable_sms", sms));

			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonShares = new JSONObject(responseString.toString());

				JSONArray jsonFaileds = jsonShares.optJSONArray("failed");
				ArrayList<String> faileds = new ArrayList<String>();
				for (int i = 0; i < jsonFaileds.length(); i++) {
					String p = jsonFaileds.getString(i);
					faileds.add(p);
				}
				JSONArray jsonRepeat = jsonShares.optJSONArray("repeat");
				ArrayList<String> repeats = new ArrayList<String>();
				for (int i = 0; i < jsonRepeat.length(); i++) {
					String p = jsonRepeat.getString(i);
					repeats.add(p);
				}

				List[] outdata = new List[3];
				outdata[0] = contacts;
				outdata[1] = faileds;
				outdata[2] = repeats;

				result = new UIFServiceData(HttpStatus.SC_OK, "新建分享成功",
						outdata);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 删除分享
	 * 
	 * @param shareId
	 * @return
	 */
	public synchronized UIFServiceData deleteShare(int shareId) {
		startService();
		UIFServiceData result = null;
		try {
			ServerServiceUtil.checkIdValid(shareId);

			// Deletes a share by id, expecting 204.
			String url = URL_DELETE_SHARES + shareId + "/";
			HttpDelete command = new HttpDelete(ServerServiceUtil.addChannelToUrl(url));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_NO_CONTENT:
				result = new UIFServiceData(HttpStatus.SC_OK, "删除分享成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 获取单个分享
	 * @param shareId
	 * @return
	 */
	public synchronized UIFServiceData getShare(int shareId) {
		startService();
		UIFServiceData result = null;
		try {

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			// A single share is read by appending its id to the share base used by getAllShares.
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_SHARES + shareId
					+ "/"));
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonShare = new JSONObject(responseString.toString());
				ShareEntity share = ShareEntity
						.buildShareInstanceByJson(jsonShare);

				result = new UIFServiceData(HttpStatus.SC_OK, "获取单个分享成功",
						share);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 获取指定收藏的分享
	 * 
	 * @param msgId
	 * @return
	 */
	public synchronized UIFServiceData getShareHistoryByMsg(int msgId) {
		startService();
		UIFServiceData result = null;
		try {

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			// Shares of one article are read from the article id plus share/, returning a list
			// even when there is only one.
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_SHARE_HISTORY
					+ msgId + "/share/"));
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONArray jsonShares = new JSONArray(responseString.toString());
				List<ShareEntity> shares = new ArrayList<ShareEntity>();
				for (int i = 0; i < jsonShares.length(); i++) {
					JSONObject jsonShare = jsonShares.getJSONObject(i);
					ShareEntity share = ShareEntity
							.buildShareInstanceByJson(jsonShare);
					shares.add(share);
				}

				result = new UIFServiceData(HttpStatus.SC_OK, "获取单个分享成功",
						shares);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * Turn share to Msg
	 * 
	 * @param shareId
	 * @param title
	 * @param groupId
	 * @return
	 */
	public synchronized UIFServiceData turnShareToMsg(int shareId, String title,
			int groupId) {
		startService();
		UIFServiceData result = null;
		try {
			
			// The share id goes in the path, while the new article's title and target group go in
			// the form.
			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_TURE_SHARE_TOMSG + shareId
					+ "/article/"));


			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("title", title));
			nameValuePairs
					.add(new BasicNameValuePair("group", String.valueOf(groupId)));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command,localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonMsg = new JSONObject(responseString.toString());
				// The reply is parsed without article content, so the returned MsgEntity carries
				// no body text.
				MsgEntity msg = MsgEntity.buildMsgInstanceWithoutContentByJson(jsonMsg);

				result = new UIFServiceData(HttpStatus.SC_OK, "转成收藏成功", msg);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * Upload File
	 * @param file
	 * @param title
	 * @return
	 */
	public UIFServiceData uploadFile(File file, String title) {
		UIFServiceData result = null;
		try {
			// Opens the file and delegates to the stream overload with its length, name and the
			// type from FileUtility; an error opening the file becomes the result.
			FileInputStream fileInputStream = new FileInputStream(file);
			result = uploadFile(fileInputStream, file.length(), file.getName(), title, FileUtility.getFileUploadType(file));
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			// Runs after the overload's own finally, so the flag is cleared a second time;
			// clearing it twice has no further effect.
			endLongService();
		}
		return result;
	}

	/**
	 * Upload File
	 * @param filestream
	 * @param filesize
	 * @param filename
	 * @param title
	 * @param ftype
	 * @return
	 */
	public synchronized UIFServiceData uploadFile(InputStream filestream, long filesize, String filename, String title, String ftype) {
		UIFServiceData result = null;
		try {
			// The transfer is done by the UploadFileServiceUtil singleton with the current
			// sessionid passed in explicitly rather than through localContext.
			startLongService();
			result = UploadFileServiceUtil.getInstance().uploadFile(filestream, filesize, filename, title, ftype, sessionid);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endLongService();
		}
		return  result;
	}

	/**
	 * Not synchronized, so a listener can be set while an upload holds the instance lock.
	 */
	public void setUploadFileProgressListener(ProgressListener p){
		UploadFileServiceUtil.getInstance().setProgressListener(p);
	}

	/**
	 * Resets the shared uploader; like the other upload helpers it does not wait for the instance
	 * lock.
	 */
	public void resetUploadFile(){
		UploadFileServiceUtil.getInstance().reset();
	}

	/**
	 * Can run from another thread during a synchronized upload because it takes no lock; it always
	 * reports success without checking whether an upload was running.
	 */
	public UIFServiceData cancelUploadFile() {
		UploadFileServiceUtil.getInstance().cancelUploadFile();
		return UIFErrorManager.createSuccessServiceData();
	}

	/**
	 * 上传联系人
	 * 
	 * @return
	 */
	public synchronized UIFServiceData uploadContacts(List<ContactEntity> contacts) {
		startService();
		UIFServiceData result = null;
		try {
			ServerServiceUtil.checkNullPointer(contacts);
			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_UPLOAD_CONTACT));
			// The body is the JSON text from prepareUploadContactsJason sent as a UTF-8 string
			// entity, so the form content type does not describe it.
			command.setEntity(new StringEntity(ServerServiceUtil.prepareUploadContactsJason(contacts),HTTP.UTF_8));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
				case HttpStatus.SC_OK:
					result = new UIFServiceData(HttpStatus.SC_OK, "上传联系人成功",null);
					break;
				default:
					result = ServiceErrorUtil.handleHttpError(returnCode, response);
					break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}


	/**
	 * 检查客户端更新
	 * @return
	 */
	public synchronized UIFServiceData checkClientUpdate() {
		startService();
		UIFServiceData result = null;
		try {

			// Only this request skips addChannelToUrl and setSession: it adds platform=android and
			// the channel from MsgSystemManager as query parameters itself.
			HttpGet command = new HttpGet(URL_CLIENT_UPDATE_CHECK + "?platform=android&channel_id=" + MsgSystemManager.getInstance().getChannel());
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonClient = new JSONObject(responseString.toString());
				ClientUpdateEntity clientEntity = ClientUpdateEntity.buildClientUpdateInstanceByJson(jsonClient);
				result = new UIFServiceData(HttpStatus.SC_OK, "获取更新信息成功",
						clientEntity);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 绑定手机
	 * @return
	 */
	public synchronized UIFServiceData bindWithPhone(String lastname) {
		startService();
		UIFServiceData result = null;
		try {
			String url = URL_USER_BIND_PHONE; 
			HttpPut command = new HttpPut(ServerServiceUtil.addChannelToUrl(url));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The phone value is sent under the last_name field, and on success the same string is
			// returned as the result data.
			nameValuePairs.add(new BasicNameValuePair("last_name", lastname));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				// The body is read and discarded only to consume the response before closing; the
				// returned data is the argument, not server output.
				UIFHttpServiceUtil.parseResponse(response);
				result = new UIFServiceData(HttpStatus.SC_OK, "绑定手机成功", lastname);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 更新签名
	 * @param name
	 * @return
	 */
	public synchronized UIFServiceData userSign(String name) {
		startService();
		UIFServiceData result = null;
		try {

			String url = URL_USER_SIGN;
			HttpPut command = new HttpPut(ServerServiceUtil.addChannelToUrl(url));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			// The signature text goes in the first_name field; success returns the name passed in.
			nameValuePairs.add(new BasicNameValuePair("first_name", name));

			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				UIFHttpServiceUtil.parseResponse(response);
				result = new UIFServiceData(HttpStatus.SC_OK, "更新签名成功", name);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 修改密码
	 * @param old
	 * @param newp
	 * @return
	 */
	public synchronized UIFServiceData userChangePw(String old, String newp) {
		startService();
		UIFServiceData result = null;
		try {

			String url = URL_USER_CHANGE_PW;
			HttpPut command = new HttpPut(ServerServiceUtil.addChannelToUrl(url));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			
			// The old password comes from the UserManager's current user, the one stored at login;
			// a null user throws and becomes an error result.
			UserEntity user = UserManager.getInstance().getUser();
			nameValuePairs.add(new BasicNameValuePair("old_password", user.m_password));
			// The new password fills both confirmation fields, so the server's match check always
			// passes.
			nameValuePairs.add(new BasicNameValuePair("new_password1", newp));
			nameValuePairs.add(new BasicNameValuePair("new_password2", newp));

			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				result = new UIFServiceData(HttpStatus.SC_OK, "修改密码成功", newp);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 用户注册
	 * @param username
	 * @param pw1
	 * @param pw2
	 * @param agree
	 * @return
	 */
	public synchronized UIFServiceData userRegister(String username,String pw1,String pw2,String agree) {
		startService();
		UIFServiceData result = null;
		try {

			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_USER_REGISTER));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("username", username));
			// The agreement value is passed through as given, alongside two password fields that
			// the caller must supply.
			nameValuePairs.add(new BasicNameValuePair("agreement", agree));
			nameValuePairs.add(new BasicNameValuePair("password1", pw1));
			nameValuePairs.add(new BasicNameValuePair("password2", pw2));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				result = new UIFServiceData(HttpStatus.SC_OK, "新建用户成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 快速注册
	 * @return
	 */
	public synchronized UIFServiceData userQuickRegister() {
		startService();
		UIFServiceData result = null;
		try {

			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_USER_AUTOREGISTER));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// Quick registration sends only type=auto; the server creates the account and its JSON
			// reply is parsed into the returned UserEntity.
			nameValuePairs.add(new BasicNameValuePair("type", "auto"));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject object = new JSONObject(responseString.toString());
				UserEntity userEntity = UserEntity.buildInstanceByJson(object);
				result = new UIFServiceData(HttpStatus.SC_OK, "快速注册成功", userEntity);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 用户点击忘记密码时进行的操作，获取验证码
	 * @param phonenum
	 * @return
	 */
	public synchronized UIFServiceData userGetVerifyCode(String phonenum) {
		startService();
		UIFServiceData result = null;
		try {

			// Requesting a code POSTs the mobile number to the forgotten-password path; the reply
			// body is not read.
			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_USER_RECOVERPW));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("mobile", phonenum));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				result = new UIFServiceData(HttpStatus.SC_OK, "获取验证码成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 用户确认凭验证码修改密码
	 * @param mobile
	 * @param smscode
	 * @param new_password1
	 * @param new_password2
	 * @return
	 */
	public synchronized UIFServiceData userResetPwUsingVerfyCode(String mobile, String smscode, String new_password1, String new_password2) {
		startService();
		UIFServiceData result = null;
		try {

			String url = URL_USER_RECOVERPW;
			// Resetting uses PUT on the same path as the code request, sending mobile, SMS code
			// and both new passwords.
			HttpPut command = new HttpPut(ServerServiceUtil.addChannelToUrl(url));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

			nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
			nameValuePairs.add(new BasicNameValuePair("smscode", smscode));
			nameValuePairs.add(new BasicNameValuePair("new_password1", new_password1));
			nameValuePairs.add(new BasicNameValuePair("new_password2", new_password2));

			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				result = new UIFServiceData(HttpStatus.SC_OK, "修改密码成功", new_password1);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 获取用户头像
	 * @return
	 */
	public synchronized UIFServiceData userGetHeadPhotoUrl() {
		startService();
		UIFServiceData result = null;
		try {
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_USER_GET_HEAD_PHOTO));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				// The body is not parsed, so success carries null data despite the method's name.
				result = new UIFServiceData(HttpStatus.SC_OK, "获取头像URL成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	public synchronized String getHtml(String url) {
		// Fetches any URL without channel handling or setSession and returns the body text, or
		// null on a non-200 status or any exception.
		HttpResponse response = null;
		String s = null;
		try {
			HttpGet command = new HttpGet(url);
			response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			
			// Status is read with getStatusCodeForUrl rather than the getStatusCode used by the
			// API methods.
			int returnCode = UIFHttpServiceUtil.getStatusCodeForUrl(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				//获取URL请求
				s = UIFHttpServiceUtil.parseResponse(response);
				break;

			default:
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			//may be timeout
			if(response!= null){
				try {
					ServerServiceUtil.closeConnection(response);
				} catch (Exception e) {}
			}
			s = null;	
		}
		return s;
	}
	
	public synchronized UIFServiceData getUtime(int msgId) {
		startService();
		UIFServiceData result = null;
		try {

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			// Reads the article's last-modified time from its utime/ path.
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_UTIME + msgId + "/utime/"));
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonMsg = new JSONObject(responseString.toString());
				// A missing utime key passes null to Utility.getFormedTimeStyle; the formatted
				// string, not a Date, is the result data.
				String utime = Utility.getFormedTimeStyle(jsonMsg.optString("utime", null));
						

				result = new UIFServiceData(HttpStatus.SC_OK, "获取最后更新时间成功",
						utime);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 获取频道信息
	 */
	public synchronized UIFServiceData getChannelData() {
		startService();
		UIFServiceData result = null;
		try {
			// Channel data comes back as one JSON object parsed by
			// ChannelAppEntity.buildChannelAppEntityInstanceByJson.
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_CHANNEL));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject appObject = new JSONObject(responseString.toString());
				ChannelAppEntity data = ChannelAppEntity.buildChannelAppEntityInstanceByJson(appObject);
				result = new UIFServiceData(HttpStatus.SC_OK, "获取频道成功", data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 创建投稿
	 */
	public synchronized UIFServiceData createPub(int articleId, ChannelEntity channel) {
		startService();
		UIFServiceData result = null;
		try {
			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_CREATE_PUB));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			// idx is sent with a null value, then the article id and the channel's id as leaf.
			nameValuePairs.add(new BasicNameValuePair("idx", null));//投稿频道顺序id
			nameValuePairs.add(new BasicNameValuePair("article", String.valueOf(articleId)));
			nameValuePairs.add(new BasicNameValuePair("leaf", String.valueOf(channel.id)));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonPub = new JSONObject(responseString.toString());
				PublicationEntity pub = PublicationEntity.buildPublicationEntityInstanceByJson(jsonPub);
				// The channel id is copied onto the parsed publication so callers know its
				// channel.
				pub.leafid = channel.id;
				result = new UIFServiceData(HttpStatus.SC_OK, "投稿成功", pub);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 创建投稿评论
	 */
	public synchronized UIFServiceData createPubComment(int id, String
			content) {
		startService();
		UIFServiceData result = null;
		try {
			ServerServiceUtil.checkIdValid(id);

			// A comment on a publication is posted under the article path with the by_publication
			// suffix, and parsed like an article comment.
			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_NEW_MSG + id + "/comment/by_publication/"));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("content", content));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonComment = new JSONObject(responseString.toString());
				MsgCommentEntity comment = MsgCommentEntity.buildInstanceByJson(jsonComment);

				result = new UIFServiceData(HttpStatus.SC_OK, "新建评论成功", comment);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 获取投稿
	 */
	public synchronized UIFServiceData getPubs(int leafId, String newTimeStamp) {
		startService();
		UIFServiceData result = null;
		try {
			String url = "";
			// A "0" timestamp selects the first page, segments 0/15/0; any other value selects
			// 2/15/timestamp. A null timestamp throws and returns an error result.
			if(!newTimeStamp.equals("0")) {
				url = "http://" + URL_DOMAIN + "/iapi/" + "app" + "/" + leafId + "/publication/" + "2" + "/" + "15" + "/" + newTimeStamp + "/";
				// Spaces in the timestamp are replaced with %20 so the path is valid; a stamp "a
				// b" becomes "a%20b".
				url = url.replace(" ", "%20");
			} else {
				url = "http://" + URL_DOMAIN + "/iapi/" + "app" + "/" + leafId + "/publication/" + "0" + "/" + "15" + "/" + "0" + "/";
			}
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(url));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONArray pubsArray = new JSONArray(responseString.toString());
				List<PublicationEntity> data = new ArrayList<PublicationEntity>();
				for (int i = 0; i < pubsArray.length(); i++) {
					JSONObject pubJson = pubsArray.getJSONObject(i);
					PublicationEntity pub = PublicationEntity.buildPublicationEntityInstanceByJson(pubJson);
					// Every publication in the page is tagged with the requested leaf id.
					pub.leafid = leafId;
					data.add(pub);
				}
				
				result = new UIFServiceData(HttpStatus.SC_OK, "获取频道数据成功", data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 获取单个投稿的历史记录
	 */
	public synchronized UIFServiceData getPubRecords(String id) {
		startService();
		UIFServiceData result = null;
		try {
			// The record path takes the publication id as a string and appends record/.
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_PUB_RECORD + id + "/record/"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONArray recordsArray = new JSONArray(responseString.toString());
				List<PubRecord> data = new ArrayList<PubRecord>();
				for (int i = 0; i < recordsArray.length(); i++) {
					JSONObject recordJson = recordsArray.getJSONObject(i);
					PubRecord record = PubRecord.buildRecordInstanceByJson(recordJson);
					data.add(record);
				}
				
				result = new UIFServiceData(HttpStatus.SC_OK, "获取频道数据成功", data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * Turn pub to Msg
	 */
	public synchronized UIFServiceData turnPubToMsg(int shareId, String title, int groupId) {
		startService();
		UIFServiceData result = null;
		try {
			// The publication id goes in the path with the by_publication suffix, and only the
			// title is posted.
			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_TURE_SHARE_TOMSG + shareId + "/article/by_publication/"));
						
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("title", title));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command,localContext);
			ServerServiceUtil.checkNullPointer(response);

			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);		
				JSONObject jsonMsg = new JSONObject(responseString.toString());
				MsgEntity msg = MsgEntity.buildMsgInstanceWithoutContentByJson(jsonMsg);
				result = new UIFServiceData(HttpStatus.SC_OK, "转成收藏成功", msg);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 增加点击数
	 */
	public synchronized UIFServiceData clickPub(String id) {
		startService();
		UIFServiceData result = null;
		try {	
			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_CLICK_PUB_RECORD));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("publication", id));
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			// Sent through httpClient2, whose 4 s connect and 7 s read timeouts differ from the
			// main client's.
			HttpResponse response = httpClient2.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				result = new UIFServiceData(HttpStatus.SC_OK, "成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 删除投稿
	 */
	public synchronized UIFServiceData deletePub(String id) {
		startService();
		UIFServiceData result = null;
		try {

			String url = URL_DELETE_PUB + id + "/";
			HttpDelete command = new HttpDelete(ServerServiceUtil.addChannelToUrl(url));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			// Publication removal, like other deletes here, succeeds only on 204.
			case HttpStatus.SC_NO_CONTENT:
				result = new UIFServiceData(HttpStatus.SC_OK, "删除投稿成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 创建缩略图
	 */
	public synchronized UIFServiceData createThumbnail(File thumbnailFile) {
		startService();
		UIFServiceData result = null;
		try {
			
			HttpPost command = new HttpPost(ServerServiceUtil.addChannelToUrl(URL_CREATE_THUMBNAIL));
			// The image is sent as a multipart body with one file part named imgFile.
			MultipartEntity mpEntity = new MultipartEntity(); 
			ContentBody cbFile = new FileBody(thumbnailFile);  
			mpEntity.addPart("imgFile", cbFile);
			command.setEntity(mpEntity);
			
			// No setSession call precedes this request, so it carries whatever cookies
			// localContext already holds.
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonThumbnail = new JSONObject(responseString.toString());
				ThumbnailEntity data = ThumbnailEntity.buildThumbnailEntityInstanceByJson(jsonThumbnail);
				
				result = new UIFServiceData(HttpStatus.SC_OK, "创建缩略图成功", data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 获取用户个人信息
	 */
	public synchronized UIFServiceData getUserProfile(String username) {
		startService();
		UIFServiceData result = null;
		try {

			// The username is appended to the profile path as given, followed by a slash.
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_USERPROFILE + username + "/"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:

				String responseString = UIFHttpServiceUtil.parseResponse(response);
				JSONObject jsonProfile = new JSONObject(responseString.toString());
				UserProfileEntity data = UserProfileEntity.buildProfileEntityInstanceByJson(jsonProfile);
				
				result = new UIFServiceData(HttpStatus.SC_OK, "获取个人信息成功",
						data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 用户更新个人信息，需要传入多个字段
	 */
	public synchronized UIFServiceData updateUserProfile(Map<String,String> profile) {
		startService();
		UIFServiceData result = null;
		try {
			HttpPut command = new HttpPut(ServerServiceUtil.addChannelToUrl(URL_UPDATA_USERPROFILE));
			// Each map entry becomes one form field; the map's own iteration order sets the field
			// order.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(profile.size());
			for(String pk: profile.keySet()){
				nameValuePairs.add(new BasicNameValuePair(pk, profile.get(pk)));
			}
			command.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				// On success the same map passed in is returned as data.
				result = new UIFServiceData(HttpStatus.SC_OK, "更新个人信息成功", profile);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 获取系统头像列表
	 */
	public synchronized UIFServiceData getSysHeadPhoto() {
		startService();
		UIFServiceData result = null;
		try {

			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_GET_SYSHEAD));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				String responseString = UIFHttpServiceUtil.parseResponse(response);
				// System head images come as a JSON array, each parsed by
				// HeadImgEntity.buildHeadEntityInstanceByJson.
				JSONArray array = new JSONArray(responseString.toString());
				List<HeadImgEntity> data = new ArrayList<HeadImgEntity>(); 
				for(int i = 0; i < array.length(); i++) {
					JSONObject headJson = array.getJSONObject(i);
					HeadImgEntity head = HeadImgEntity.buildHeadEntityInstanceByJson(headJson);
					data.add(head);
				}
				result = new UIFServiceData(HttpStatus.SC_OK, "获取系统头像成功", data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}
	
	/**
	 * 获取通讯录中联系人的头像
	 */
	public synchronized UIFServiceData getYourHeadPhoto(String username) {
		startService();
		UIFServiceData result = null;
		try {

			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_USER_GET_YOUR_HEAD_PHOTO + username + "/"));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			HttpResponse response = httpClient.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				
				String responseString = UIFHttpServiceUtil.parseResponse(response);
				// One user's head image arrives as a single JSON object, parsed with the same
				// builder as the system list.
				JSONObject object = new JSONObject(responseString);
				HeadImgEntity data = HeadImgEntity.buildHeadEntityInstanceByJson(object);
				result = new UIFServiceData(HttpStatus.SC_OK, "获取头像成功", data);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	/**
	 * 用户注销
	 */
	public synchronized UIFServiceData clickLogout() {
		startService();
		UIFServiceData result = null;
		try {
			HttpGet command = new HttpGet(ServerServiceUtil.addChannelToUrl(URL_LOGOUT));
			UIFHttpServiceUtil.setSession(localContext, sessionid);
			// Logout is a GET sent through httpClient2; it does not clear sessionid or the cookie
			// store here, which unLog does separately.
			HttpResponse response = httpClient2.execute(command, localContext);
			ServerServiceUtil.checkNullPointer(response);
			int returnCode = UIFHttpServiceUtil.getStatusCode(response);
			switch (returnCode) {
			case HttpStatus.SC_OK:
				result = new UIFServiceData(HttpStatus.SC_OK, "成功", null);
				break;

			default:
				result = ServiceErrorUtil.handleHttpError(returnCode, response);
				break;
			}
			ServerServiceUtil.closeConnection(response);
		} catch (Exception ex) {
			result = ServiceErrorUtil.handleServiceException(ex);
		} finally {
			endService();
		}
		return result;
	}

	public void addUserUnloggedEventListener(UserUnloggedEventListener listener) {
		userUnloggedEventListeners.add(listener);
	}

	public void removeUserUnloggedEventListener(
			UserUnloggedEventListener listener) {
		userUnloggedEventListeners.remove(listener);
	}

	public synchronized void clear() {
		// Session data is cleared first, then all registered listeners are dropped, under the
		// instance lock.
		unLog();
		userUnloggedEventListeners.clear();
	}
	
	public void  unLog() {
		// Hands localContext and the current sessionid to UIFHttpServiceUtil.clearSession; the
		// sessionid field keeps its value.
		UIFHttpServiceUtil.clearSession(localContext, sessionid);
	}
	
	/**
	 * Runnable that waits a fixed time and then shuts down the given client's connection manager,
	 * cutting off any connection still open on it.
	 */
	protected class InterruptThread implements Runnable {

		Thread parent;
		DefaultHttpClient con;

		public InterruptThread(Thread parent, DefaultHttpClient con) {
			this.parent = parent;
			this.con = con;
		}

		public void run() {
			try {
				// 60 s wait; if the thread is interrupted first, the catch returns quietly and the
				// client is left untouched.
				Thread.sleep(1000 * 60);
				con.getConnectionManager().shutdown();
			} catch (InterruptedException e) {

			}
		}
	}

	public void startService() {
		// Only sets the flag; it opens no connection and holds no lock.
		serviceStarted = true;
	}

	public void endService() {
		serviceStarted = false;
	}
	
	public void startLongService() {
		// Identical to startService; the upload methods call this pair instead of the short pair.
		serviceStarted = true;
	}
	
	public void endLongService() {
		serviceStarted = false;
	}

}
