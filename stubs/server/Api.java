// 应用后端的替代服务器（stand-in replacement for the app's backend）：各接口的处理。每个回答都由内存数据和请求算出；
// 成功时 200（删除时 204），表单错误时 400 和 Django 式的 {"字段":["信息"]}。
package server;

import server.Data.Article;
import server.Data.Blob;
import server.Data.Comment;
import server.Data.Contact;
import server.Data.Group;
import server.Data.Leaf;
import server.Data.Limb;
import server.Data.Pub;
import server.Data.Share;
import server.Data.User;
import server.MsgServer.Fail;
import server.MsgServer.Multipart;
import server.MsgServer.Req;
import server.MsgServer.Res;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Api {
	private Api() {
	}

	/** 客户端比较的 Django 中文表单错误（无效的选择） */
	static final String INVALID = "选择一个有效的选项： 该选择不在可用的选项中。";
	static final String REQUIRED = "这个字段是必填项。";
	private static final SecureRandom RND = new SecureRandom();

	// ---------- 公共 ----------

	static Res ok(Object body) {
		return MsgServer.json(200, body);
	}

	static Res deleted() {
		return new Res(204, null, null);
	}

	static Fail bad(String field, String msg) {
		return new Fail(400, Json.o(field, List.of(msg)));
	}

	static Fail notFound() {
		return new Fail(404, Json.o("detail", "未找到。"));
	}

	static Fail forbidden() {
		return new Fail(403, Json.o("detail", "您没有执行该操作的权限。"));
	}

	/** 按 Cookie 或上传表单中的 sessionid 认出用户 */
	static void auth(Req r) {
		List<String> ids = new ArrayList<>(r.sessionIds);
		ids.addAll(r.fs("sessionid"));
		for (String sid : ids) {
			User u = Data.sessions.get(sid);
			if (u != null && Data.sessionExpiry.get(sid).isAfter(LocalDateTime.now())) {
				r.user = u;
				return;
			}
		}
		throw new Fail(403, Json.o("detail", "身份认证信息未提供。"));
	}

	private static String required(Req r, String field) {
		String v = r.f(field);
		if (v == null || v.trim().isEmpty())
			throw bad(field, REQUIRED);
		return v.trim();
	}

	private static String opt(Req r, String field) {
		String v = r.f(field);
		return v == null ? "" : v;
	}

	private static int intOf(String s, String field) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			throw bad(field, INVALID);
		}
	}

	private static String random(int n, String chars) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(chars.charAt(RND.nextInt(chars.length())));
		return b.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------- JSON ----------

	static Map<String, Object> user(User u) {
		return Json.o("id", u.id, "username", u.username, "first_name", u.firstName, "last_name", u.lastName);
	}

	static Map<String, Object> group(Group g) {
		return Json.o("id", g.id, "title", g.title, "is_default", g.isDefault, "systype", g.isDefault);
	}

	static Map<String, Object> thumb(Blob b) {
		return Json.o("id", b.id, "url", b.url);
	}

	static Map<String, Object> article(Article a, boolean content) {
		Map<String, Object> m = Json.o("id", a.id, "title", a.title, "ctime", Data.iso(a.ctime), "utime",
				Data.iso(a.utime), "enable_comment", true, "group", group(a.group), "master", user(a.owner));
		if (content)
			m.put("content", a.content);
		if (a.thumb != null)
			m.put("thumbnail", thumb(a.thumb));
		return m;
	}

	static Map<String, Object> share(Share s, boolean content) {
		Map<String, Object> art = Json.o("id", s.article.id, "title", s.article.title, "master", user(s.article.owner));
		if (content)
			art.put("content", s.article.content);
		if (s.article.thumb != null)
			art.put("thumbnail", thumb(s.article.thumb));
		return Json.o("id", s.id, "ctime", Data.iso(s.ctime), "readtime", Data.iso(s.readtime), "article", art,
				"master", user(s.to), "op_master", user(s.from));
	}

	static Map<String, Object> comment(Comment c) {
		return Json.o("id", c.id, "content", c.content, "ctime", Data.iso(c.ctime), "master", user(c.master),
				"article", c.article.id);
	}

	static Map<String, Object> contact(Contact c) {
		return Json.o("id", c.id, "title", c.title, "phone", c.phone, "group", group(c.group));
	}

	static Map<String, Object> head(int id) {
		return Json.o("id", id, "head320", Data.headUrl(id, 320), "head50", Data.headUrl(id, 50), "head100",
				Data.headUrl(id, 100));
	}

	static Map<String, Object> pub(Pub p) {
		Article a = p.article;
		int count = 0;
		for (Comment c : Data.comments.values())
			if (c.article == a)
				count++;
		Map<String, Object> art = Json.o("id", a.id, "title", a.title, "content", a.content, "comment_count", count,
				"enable_comment", 1, "master", user(a.owner));
		if (a.thumb != null)
			art.put("thumbnail", thumb(a.thumb));
		return Json.o("id", p.id, "idx", p.idx, "push", false, "utime", Data.iso(p.utime), "ctime", Data.iso(p.ctime),
				"article", art);
	}

	// ---------- 用户 ----------

	static Res login(Req r) {
		String name = opt(r, "username"), pw = opt(r, "password");
		User u = Data.userByName(name);
		if (u == null)
			u = Data.userByPhone(name);
		if (u == null || !u.password.equals(pw))
			throw bad("__all__", "请输入一个正确的用户名和密码。注意它们都是区分大小写的。");
		String sid = random(32, "0123456789abcdef");
		LocalDateTime exp = LocalDateTime.now().plusDays(14);
		Data.sessions.put(sid, u);
		Data.sessionExpiry.put(sid, exp);
		Res res = ok(user(u));
		res.cookie = "sessionid=" + sid + "; expires="
				+ exp.atZone(java.time.ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
						.format(DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US))
				+ "; Path=/";
		return res;
	}

	static Res logout(Req r) {
		Data.sessions.values().removeIf(u -> u == r.user);
		Data.sessionExpiry.keySet().retainAll(Data.sessions.keySet());
		return ok(Json.o());
	}

	static Res register(Req r) {
		String name = required(r, "username");
		if (!name.matches("[A-Za-z0-9_.@+-]{1,30}"))
			throw bad("username", "用户名只能包含字母、数字和字符 @/./+/-/_，最多 30 个字符。");
		if (Data.userByName(name) != null)
			throw bad("username", "已存在一位使用该名字的用户。");
		String p1 = required(r, "password1");
		if (!p1.equals(opt(r, "password2")))
			throw bad("password2", "两个密码字段不一致。");
		if (!opt(r, "agreement").equalsIgnoreCase("true"))
			throw bad("agreement", "请阅读并同意用户协议。");
		return ok(user(Data.newUser(name, p1)));
	}

	/** 快速注册：随机用户名，密码 1234 */
	static Res quickRegister(Req r) {
		String name;
		do
			name = "u" + random(8, "abcdefghijkmnpqrstuvwxyz23456789");
		while (Data.userByName(name) != null);
		return ok(user(Data.newUser(name, "1234")));
	}

	static Res sendCode(Req r) {
		String mobile = required(r, "mobile");
		if (Data.userByPhone(mobile) == null)
			throw bad("mobile", "该手机号没有绑定用户。");
		String code = random(6, "0123456789");
		Data.smsCodes.put(Data.digits(mobile), code);
		Data.sms(mobile, "您的验证码是 " + code + "，用于重设密码。");
		return ok(Json.o());
	}

	static Res resetPassword(Req r) {
		String mobile = required(r, "mobile");
		User u = Data.userByPhone(mobile);
		String code = Data.smsCodes.get(Data.digits(mobile));
		if (u == null || code == null || !code.equals(opt(r, "smscode").trim()))
			throw bad("smscode", "验证码错误。");
		String p1 = required(r, "new_password1");
		if (!p1.equals(opt(r, "new_password2")))
			throw bad("new_password2", "两个密码字段不一致。");
		u.password = p1;
		Data.smsCodes.remove(Data.digits(mobile));
		return ok(Json.o());
	}

	static Res changePassword(Req r) {
		if (!r.user.password.equals(opt(r, "old_password")))
			throw bad("old_password", "你的旧密码不正确。请重新输入。");
		String p1 = required(r, "new_password1");
		if (!p1.equals(opt(r, "new_password2")))
			throw bad("new_password2", "两个密码字段不一致。");
		r.user.password = p1;
		return ok(Json.o());
	}

	static Res bindPhone(Req r) {
		String phone = required(r, "last_name");
		if (Data.digits(phone).length() < 5)
			throw bad("last_name", "请输入有效的手机号码。");
		User other = Data.userByPhone(phone);
		if (other != null && other != r.user)
			throw bad("last_name", "该手机号已被其他用户绑定。");
		r.user.lastName = phone;
		return ok(user(r.user));
	}

	static Res sign(Req r) {
		r.user.firstName = opt(r, "first_name");
		return ok(user(r.user));
	}

	static Res myHead(Req r) {
		return ok(head(r.user.head));
	}

	static Res sysHeads(Req r) {
		List<Object> l = new ArrayList<>();
		for (int i = 1; i <= Data.HEAD_COLORS.length; i++)
			l.add(head(i));
		return ok(l);
	}

	static Res userHead(Req r) {
		User u = Data.userByName(r.g[1]);
		if (u == null)
			throw notFound();
		return ok(head(u.head));
	}

	static Map<String, Object> profileJson(User u) {
		return Json.o("username", u.username, "first_name", u.firstName, "last_name", u.lastName, "mood", u.mood,
				"gender", u.gender, "company", u.company, "birthday", u.birthday, "prov", u.prov, "city", u.city,
				"email", u.email, "head", head(u.head));
	}

	static Res profile(Req r) {
		User u = Data.userByName(r.g[1]);
		if (u == null)
			throw notFound();
		return ok(profileJson(u));
	}

	static Res updateProfile(Req r) {
		User u = r.user;
		if (r.f("head") != null) {
			int h = intOf(r.f("head"), "head");
			if (h < 1 || h > Data.HEAD_COLORS.length)
				throw bad("head", INVALID);
			u.head = h;
		}
		if (r.f("birthday") != null && !r.f("birthday").isEmpty()) {
			String[] p = r.f("birthday").trim().split("-");
			try {
				u.birthday = java.time.LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]))
						.toString();
			} catch (RuntimeException e) {
				throw bad("birthday", "输入一个有效的日期。");
			}
		}
		if (r.f("gender") != null)
			u.gender = r.f("gender").equalsIgnoreCase("true") || r.f("gender").equals("1");
		if (r.f("mood") != null) u.mood = r.f("mood");
		if (r.f("prov") != null) u.prov = r.f("prov");
		if (r.f("city") != null) u.city = r.f("city");
		if (r.f("company") != null) u.company = r.f("company");
		if (r.f("email") != null) u.email = r.f("email");
		if (r.f("first_name") != null) u.firstName = r.f("first_name");
		return ok(profileJson(u));
	}

	static Res clientUpdate(Req r) {
		return ok(Json.o("version", Data.CLIENT_VERSION, "forced", false, "url", Data.API + "/msgcopy/download/"));
	}

	static Res agreement(Req r) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>用户协议</title></head><body>"
				+ "<h2>用户协议</h2>"
				+ "<p>1. 您在本服务中收藏、分享、评论和投稿的内容由您本人负责，请勿发布违法或侵权的内容。</p>"
				+ "<p>2. 您分享给联系人的内容，接收人可以阅读、评论和转发。投稿到频道的内容对所有用户可见。</p>"
				+ "<p>3. 请妥善保管您的账号和密码。绑定手机后可以通过短信验证码找回密码。</p>"
				+ "<p>4. 我们仅为提供服务而保存您的数据，不会向第三方出售。</p>"
				+ "<p>注册即表示您同意以上条款。</p></body></html>";
		return new Res(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	// ---------- 文件 ----------

	static Res headFile(Req r) {
		int id = r.id(1), size = r.id(2);
		if (id < 1 || id > Data.HEAD_COLORS.length || java.util.Arrays.stream(Data.HEAD_SIZES).noneMatch(s -> s == size))
			throw notFound();
		return new Res(200, Data.headPng(id, size), "image/png");
	}

	static Res blobFile(Req r) {
		Blob b = Data.blobs.get(r.id(1));
		if (b == null)
			throw notFound();
		String type = java.net.URLConnection.guessContentTypeFromName(b.name);
		String ext = b.name.substring(b.name.lastIndexOf('.') + 1).toLowerCase();
		if (type == null)
			type = Map.of("amr", "audio/amr", "mp3", "audio/mpeg", "m4a", "audio/mp4", "mp4", "video/mp4", "3gp",
					"video/3gpp", "3gpp", "audio/3gpp", "3ga", "audio/3gpp").getOrDefault(ext, "application/octet-stream");
		return new Res(200, b.bytes, type);
	}

	private static Blob blob(Multipart p, String name) {
		Blob b = new Blob();
		b.id = Data.nextId();
		b.name = name;
		b.bytes = p.data;
		b.url = Data.MEDIA + "/files/" + b.id + "/" + name;
		Data.blobs.put(b.id, b);
		return b;
	}

	static Res createThumbnail(Req r) {
		Multipart p = r.parts == null ? null : r.parts.get("imgFile");
		if (p == null || p.filename == null)
			throw bad("imgFile", REQUIRED);
		Blob b = blob(p, "thumbnail.jpg");
		b.ftype = "thumbnail";
		return ok(thumb(b));
	}

	/** 上传附件，回答中的 html 是插入正文的片段 */
	static Res upload(Req r) {
		Multipart p = r.parts == null ? null : r.parts.get("imgFile");
		if (p == null || p.filename == null)
			throw bad("imgFile", REQUIRED);
		String name = p.filename.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.replace("_", "").replace(".", "").isEmpty())
			name = "file" + name;
		Blob b = blob(p, name);
		b.ftype = opt(r, "ftype");
		b.title = r.f("title") == null || r.f("title").isEmpty() ? p.filename : r.f("title");
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
		boolean image = b.ftype.toLowerCase().contains("im") || b.ftype.equals("1")
				|| List.of("jpg", "jpeg", "png", "gif", "bmp", "webp").contains(ext);
		String html = image ? "<img src=\"" + b.url + "\" />" : "<a href=\"" + b.url + "\">" + esc(b.title) + "</a>";
		return ok(Json.o("id", b.id, "url", b.url, "ftype", b.ftype, "title", b.title, "html", html));
	}

	// ---------- 分组（收藏分组与通讯录分组同样处理） ----------

	private static Group ownGroup(Req r, Map<Integer, Group> table, String value, String field) {
		Group g = value == null || value.isEmpty() ? null : table.get(intOf(value, field));
		if (g == null || g.owner != r.user)
			throw bad(field, INVALID);
		return g;
	}

	private static Group ownGroupById(Req r, Map<Integer, Group> table) {
		Group g = table.get(r.id(1));
		if (g == null || g.owner != r.user)
			throw notFound();
		return g;
	}

	static Res groups(Req r, Map<Integer, Group> table) {
		List<Object> l = new ArrayList<>();
		for (Group g : table.values())
			if (g.owner == r.user)
				l.add(group(g));
		return ok(l);
	}

	static Res createGroup(Req r, Map<Integer, Group> table) {
		return ok(group(Data.newGroup(table, r.user, required(r, "title"), false)));
	}

	static Res renameGroup(Req r, Map<Integer, Group> table) {
		Group g = ownGroupById(r, table);
		g.title = required(r, "title");
		return ok(group(g));
	}

	static Res deleteGroup(Req r, Map<Integer, Group> table) {
		Group g = ownGroupById(r, table);
		if (g.isDefault)
			throw new Fail(400, Json.o("detail", "默认分组不能删除。"));
		table.remove(g.id);
		if (table == Data.msgGroups) {
			for (Article a : new ArrayList<>(Data.articles.values()))
				if (a.group == g)
					Data.removeArticle(a);
		} else {
			Data.contacts.values().removeIf(c -> c.group == g);
		}
		return deleted();
	}

	// ---------- 收藏 ----------

	/** 本人的收藏、分享给本人的收藏、投稿到频道的收藏可见 */
	static boolean visible(User u, Article a) {
		if (a.owner == u || Data.published(a))
			return true;
		for (Share s : Data.shares.values())
			if (s.article == a && (s.to == u || s.from == u))
				return true;
		return false;
	}

	private static Article visibleArticle(Req r) {
		Article a = Data.articles.get(r.id(1));
		if (a == null || !visible(r.user, a))
			throw notFound();
		return a;
	}

	private static Article ownArticle(Req r) {
		Article a = Data.articles.get(r.id(1));
		if (a == null || !visible(r.user, a))
			throw notFound();
		if (a.owner != r.user)
			throw forbidden();
		return a;
	}

	static Res articles(Req r) {
		List<Object> l = new ArrayList<>();
		for (Article a : Data.articles.values())
			if (a.owner == r.user)
				l.add(article(a, true));
		return ok(l);
	}

	static Res article(Req r) {
		return ok(article(visibleArticle(r), true));
	}

	static Res createArticle(Req r) {
		// 调试报告箱收下任何登录用户的投稿（RemoteDebugManager.submit）
		Group g = String.valueOf(Data.DEBUG_GROUP).equals(r.f("group")) ? Data.debugBox
				: ownGroup(r, Data.msgGroups, r.f("group"), "group");
		Blob thumb = null;
		String t = r.f("thumbnail");
		if (t != null && !t.isEmpty() && !t.equals("0")) {
			thumb = Data.blobs.get(intOf(t, "thumbnail"));
			if (thumb == null || !"thumbnail".equals(thumb.ftype))
				throw bad("thumbnail", INVALID);
		}
		return ok(article(Data.newArticle(g == Data.debugBox ? g.owner : r.user, g, opt(r, "title"), opt(r, "content"), thumb), true));
	}

	static Res updateArticle(Req r) {
		Article a = ownArticle(r);
		Group g = ownGroup(r, Data.msgGroups, r.f("group"), "group");
		a.group = g;
		if (r.f("title") != null)
			a.title = r.f("title");
		if (r.f("content") != null)
			a.content = r.f("content");
		a.utime = Data.now();
		return ok(article(a, true));
	}

	static Res moveArticle(Req r) {
		Article a = ownArticle(r);
		a.group = ownGroup(r, Data.msgGroups, r.f("group"), "group");
		return ok(article(a, false));
	}

	static Res deleteArticle(Req r) {
		Data.removeArticle(ownArticle(r));
		return deleted();
	}

	static Res utime(Req r) {
		return ok(Json.o("utime", Data.iso(visibleArticle(r).utime)));
	}

	// ---------- 评论 ----------

	/** 读评论清掉本人在这篇收藏上的未读评论事件 */
	static Res comments(Req r) {
		Article a = visibleArticle(r);
		Data.unreadComments.remove(r.user.id + ":" + a.id);
		List<Object> l = new ArrayList<>();
		for (Comment c : Data.comments.values())
			if (c.article == a)
				l.add(comment(c));
		return ok(l);
	}

	static Res createComment(Req r, boolean byPublication) {
		Article a = visibleArticle(r);
		if (byPublication && !Data.published(a))
			throw notFound();
		Comment c = new Comment();
		c.id = Data.nextId();
		c.article = a;
		c.master = r.user;
		c.content = required(r, "content");
		c.ctime = Data.now();
		Data.comments.put(c.id, c);
		// 收藏的主人和分享接收人（评论者本人除外）得到未读评论事件
		List<User> told = new ArrayList<>();
		told.add(a.owner);
		for (Share s : Data.shares.values())
			if (s.article == a)
				told.add(s.to);
		for (User u : told)
			if (u != r.user)
				Data.unreadComments.add(u.id + ":" + a.id);
		return ok(comment(c));
	}

	static Res comment(Req r) {
		Comment c = Data.comments.get(r.id(1));
		if (c == null || !visible(r.user, c.article))
			throw notFound();
		return ok(comment(c));
	}

	static Res deleteComment(Req r) {
		Comment c = Data.comments.get(r.id(1));
		if (c == null || !visible(r.user, c.article))
			throw notFound();
		if (c.master != r.user && c.article.owner != r.user && Data.appMaster != r.user)
			throw forbidden();
		Data.comments.remove(c.id);
		return deleted();
	}

	// ---------- 分享 ----------

	private static List<Share> sorted(java.util.function.Predicate<Share> p) {
		List<Share> l = new ArrayList<>();
		for (Share s : Data.shares.values())
			if (p.test(s))
				l.add(s);
		l.sort(Comparator.comparing((Share s) -> s.ctime).thenComparing(s -> s.id).reversed());
		return l;
	}

	/** 收到的分享（不带正文） */
	static Res shares(Req r) {
		List<Object> l = new ArrayList<>();
		for (Share s : sorted(s -> s.to == r.user))
			l.add(share(s, false));
		return ok(l);
	}

	/** 接收人第一次读取时记下阅读时间 */
	static Res share(Req r) {
		Share s = Data.shares.get(r.id(1));
		if (s == null || (s.to != r.user && s.from != r.user && s.article.owner != r.user))
			throw notFound();
		if (s.to == r.user && s.readtime == null)
			s.readtime = Data.now();
		return ok(share(s, true));
	}

	static Res deleteShare(Req r) {
		Share s = Data.shares.get(r.id(1));
		if (s == null || (s.to != r.user && s.from != r.user))
			throw notFound();
		Data.shares.remove(s.id);
		return deleted();
	}

	/** 分享记录：主人看到全部，转发人看到自己发出的；master 是接收人 */
	static Res shareHistory(Req r) {
		Article a = visibleArticle(r);
		List<Object> l = new ArrayList<>();
		for (Share s : sorted(s -> s.article == a && (a.owner == r.user || s.from == r.user)))
			l.add(share(s, false));
		return ok(l);
	}

	/** 按手机号分享：找不到用户的号码进 failed（可发短信邀请），已分享过的进 repeat */
	static Res createShare(Req r, boolean reshare) {
		Article a;
		if (reshare) {
			Share s = Data.shares.get(r.id(1));
			if (s == null || s.to != r.user)
				throw notFound();
			a = s.article;
		} else {
			a = visibleArticle(r);
			if (a.owner != r.user && sorted(s -> s.article == a && s.to == r.user).isEmpty())
				throw forbidden();
		}
		boolean sms = opt(r, "enable_sms").equalsIgnoreCase("true");
		List<String> failed = new ArrayList<>(), repeat = new ArrayList<>();
		for (String phone : r.fs("ckfriends")) {
			User to = Data.userByPhone(phone);
			if (to == null || to == r.user) {
				failed.add(phone);
				if (to == null && sms && !Data.digits(phone).isEmpty())
					Data.sms(phone, r.user.username + " 给您分享了《" + a.title + "》，注册并绑定本号码后即可查看。");
			} else if (to == a.owner || !sorted(s -> s.article == a && s.to == to).isEmpty()) {
				repeat.add(phone);
			} else {
				Share s = new Share();
				s.id = Data.nextId();
				s.article = a;
				s.to = to;
				s.from = r.user;
				s.ctime = Data.now();
				Data.shares.put(s.id, s);
			}
		}
		return ok(Json.o("failed", failed, "repeat", repeat));
	}

	private static Article copy(Req r, Article a, Group g) {
		String title = r.f("title") == null || r.f("title").trim().isEmpty() ? a.title : r.f("title");
		return Data.newArticle(r.user, g, title, a.content, a.thumb);
	}

	static Res shareToArticle(Req r) {
		Share s = Data.shares.get(r.id(1));
		if (s == null || s.to != r.user)
			throw notFound();
		return ok(article(copy(r, s.article, ownGroup(r, Data.msgGroups, r.f("group"), "group")), true));
	}

	/** 把频道中的收藏存到本人的默认分组 */
	static Res pubToArticle(Req r) {
		Article a = Data.articles.get(r.id(1));
		if (a == null || !Data.published(a))
			throw notFound();
		return ok(article(copy(r, a, Data.defaultGroup(Data.msgGroups, r.user)), true));
	}

	// ---------- 通讯录 ----------

	static Contact ownContact(Req r) {
		Contact c = Data.contacts.get(r.id(1));
		if (c == null || c.owner != r.user)
			throw notFound();
		return c;
	}

	static Res contacts(Req r) {
		List<Object> l = new ArrayList<>();
		for (Contact c : Data.contacts.values())
			if (c.owner == r.user)
				l.add(contact(c));
		return ok(l);
	}

	private static Contact newContact(User owner, Group g, String title, String phone) {
		Contact c = new Contact();
		c.id = Data.nextId();
		c.owner = owner;
		c.group = g;
		c.title = title;
		c.phone = phone;
		Data.contacts.put(c.id, c);
		return c;
	}

	static Res saveContact(Req r, Contact c) {
		String title = required(r, "title");
		Group g = ownGroup(r, Data.contactGroups, r.f("group"), "group");
		if (c == null)
			c = newContact(r.user, g, title, opt(r, "phone"));
		c.title = title;
		c.phone = opt(r, "phone");
		c.group = g;
		return ok(contact(c));
	}

	static Res deleteContact(Req r) {
		Data.contacts.remove(ownContact(r).id);
		return deleted();
	}

	/** 批量导入：JSON 数组（或含数组的对象），每项 title/name、phone、group（id 或 {id}） */
	static Res batchContacts(Req r) {
		Object body;
		try {
			body = Json.parse(new String(r.body, StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			throw new Fail(400, Json.o("detail", "JSON 格式错误：" + e.getMessage()));
		}
		if (body instanceof Map<?, ?> m)
			for (Object v : m.values())
				if (v instanceof List)
					body = v;
		if (!(body instanceof List<?> items))
			throw new Fail(400, Json.o("detail", "需要联系人数组。"));
		Group def = Data.defaultGroup(Data.contactGroups, r.user);
		List<Object> out = new ArrayList<>();
		for (Object o : items) {
			if (!(o instanceof Map<?, ?> it))
				continue;
			Object title = it.get("title") != null ? it.get("title") : it.get("name");
			Object phone = it.get("phone") != null ? it.get("phone") : it.get("mobile");
			Object gid = it.get("group");
			if (gid instanceof Map<?, ?> gm)
				gid = gm.get("id");
			Group g = gid instanceof Number n ? Data.contactGroups.get(n.intValue()) : null;
			if (g == null || g.owner != r.user)
				g = def;
			String t = title == null ? "" : title.toString();
			String p = phone == null ? "" : phone.toString();
			if (t.isEmpty())
				t = p;
			if (!t.isEmpty())
				out.add(contact(newContact(r.user, g, t, p)));
		}
		return ok(out);
	}

	// ---------- 事件 ----------

	private static Map<String, Object> eventLists(User u) {
		List<Object> articleComments = new ArrayList<>(), shareComments = new ArrayList<>(), unreadShares = new ArrayList<>();
		for (Article a : Data.articles.values())
			if (a.owner == u && Data.unreadComments.contains(u.id + ":" + a.id))
				articleComments.add(Json.o("id", a.id, "title", a.title, "group", group(a.group)));
		for (Share s : sorted(s -> s.to == u)) {
			if (Data.unreadComments.contains(u.id + ":" + s.article.id))
				shareComments.add(share(s, true));
			if (s.readtime == null)
				unreadShares.add(share(s, true));
		}
		return Json.o("unread_article_comment_list", articleComments, "unread_share_comment_list", shareComments,
				"unread_share_list", unreadShares);
	}

	static Res events(Req r) {
		return ok(eventLists(r.user));
	}

	static Res eventCount(Req r) {
		int n = 0;
		for (Object l : eventLists(r.user).values())
			n += ((List<?>) l).size();
		return ok(Json.o("count", n));
	}

	// ---------- 频道与投稿 ----------

	static Res app(Req r) {
		List<Object> ls = new ArrayList<>();
		for (Limb g : Data.limbs) {
			List<Object> leafs = new ArrayList<>();
			for (Leaf l : g.leafs)
				leafs.add(Json.o("id", l.id, "title", l.title, "descr", l.descr, "readonly", l.readonly));
			ls.add(Json.o("title", g.title, "descr", g.descr, "leafs", leafs));
		}
		return ok(Json.o("title", Data.appTitle, "master", user(Data.appMaster), "limbs", ls));
	}

	static Res createPub(Req r) {
		String aid = r.f("article");
		Article a = aid == null || aid.isEmpty() ? null : Data.articles.get(intOf(aid, "article"));
		if (a == null || a.owner != r.user)
			throw bad("article", INVALID);
		String lid = r.f("leaf");
		Leaf leaf = lid == null || lid.isEmpty() ? null : Data.leafs.get(intOf(lid, "leaf"));
		if (leaf == null || (leaf.readonly && r.user != Data.appMaster))
			throw bad("leaf", INVALID);
		for (Pub p : Data.pubs.values())
			if (p.article == a && p.leaf == leaf)
				throw bad("__all__", "这篇收藏已经投稿到该频道。");
		String idx = r.f("idx");
		return ok(pub(Data.newPub(a, leaf, idx == null || idx.isEmpty() ? 0 : intOf(idx, "idx"))));
	}

	static Res clickPub(Req r) {
		String id = required(r, "publication");
		Pub p = Data.pubs.get(intOf(id, "publication"));
		if (p == null)
			throw notFound();
		p.clicks++;
		return ok(Json.o("id", p.id, "clicks", p.clicks));
	}

	/** 投稿人或频道主可以删除 */
	static Res deletePub(Req r) {
		Pub p = Data.pubs.get(r.id(1));
		if (p == null)
			throw notFound();
		if (p.article.owner != r.user && r.user != Data.appMaster)
			throw forbidden();
		Data.pubs.remove(p.id);
		return deleted();
	}

	static Res pubRecords(Req r) {
		Article a = visibleArticle(r);
		List<Object> l = new ArrayList<>();
		for (Pub p : Data.pubs.values())
			if (p.article == a)
				l.add(Json.o("id", p.id, "limb", p.leaf.limb.title, "utime", Data.iso(p.utime), "ctime",
						Data.iso(p.ctime), "leaf", Json.o("id", p.leaf.id, "title", p.leaf.title)));
		return ok(l);
	}

	/** /app/{leaf}/publication/{0 最新 | 2 早于 ts}/{条数}/{ts}/ */
	static Res pubs(Req r) {
		Leaf leaf = Data.leafs.get(r.id(1));
		int mode = r.id(2), n = r.id(3);
		if (leaf == null || (mode != 0 && mode != 2))
			throw notFound();
		LocalDateTime before = null;
		if (mode == 2) {
			String ts = r.g[4].trim().replace('T', ' ');
			for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" })
				try {
					before = LocalDateTime.parse(ts, DateTimeFormatter.ofPattern(f));
					break;
				} catch (RuntimeException e) {
					// 试下一个格式
				}
			if (before == null)
				throw new Fail(400, Json.o("detail", "时间格式应为 yyyy-MM-dd HH:mm:ss：" + ts));
		}
		List<Pub> l = new ArrayList<>();
		for (Pub p : Data.pubs.values())
			if (p.leaf == leaf && (before == null || p.ctime.isBefore(before)))
				l.add(p);
		l.sort(Comparator.comparing((Pub p) -> p.ctime).thenComparing(p -> p.id).reversed());
		List<Object> out = new ArrayList<>();
		for (Pub p : l.subList(0, Math.min(n, l.size())))
			out.add(pub(p));
		return ok(out);
	}
}
