// 应用后端的替代服务器（stand-in replacement for the app's backend）：内存中的数据、启动时的初始数据、
// 生成的系统头像和短信网关替身。
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Data {
	private Data() {
	}

	static final String API = "http://api.msgservice.example";
	static final String MEDIA = "http://media.example";
	/** 客户端版本：与 AndroidManifest.xml 的 versionName 相同，不强制 */
	static final String CLIENT_VERSION = "1.0.0";
	static final int[] HEAD_SIZES = { 50, 100, 320 };
	static final int[] HEAD_COLORS = { 0x3F7FBF, 0xBF3F3F, 0x3FBF5F, 0xBF9F3F, 0x7F3FBF, 0x3FBFBF };

	static class User {
		int id;
		String username, password, firstName = "", lastName = "";
		String mood = "", company = "", birthday = "", prov = "", city = "", email = "";
		boolean gender;
		int head = 1;
	}

	/** 收藏分组或通讯录分组 */
	static class Group {
		int id;
		User owner;
		String title;
		boolean isDefault;
	}

	static class Article {
		int id;
		User owner;
		Group group;
		String title, content;
		LocalDateTime ctime, utime;
		Blob thumb;
	}

	static class Comment {
		int id;
		Article article;
		User master;
		String content;
		LocalDateTime ctime;
	}

	static class Share {
		int id;
		Article article;
		User to, from;
		LocalDateTime ctime, readtime;
	}

	static class Contact {
		int id;
		User owner;
		Group group;
		String title, phone;
	}

	static class Limb {
		String title, descr;
		List<Leaf> leafs = new ArrayList<>();
	}

	static class Leaf {
		int id;
		Limb limb;
		String title, descr;
		boolean readonly;
	}

	static class Pub {
		int id, idx, clicks;
		Article article;
		Leaf leaf;
		LocalDateTime ctime, utime;
	}

	/** 上传的文件或缩略图 */
	static class Blob {
		int id;
		String name, ftype, title, url;
		byte[] bytes;
	}

	static final Map<Integer, User> users = new LinkedHashMap<>();
	static final Map<String, User> sessions = new HashMap<>();
	static final Map<String, LocalDateTime> sessionExpiry = new HashMap<>();
	static final Map<Integer, Group> msgGroups = new LinkedHashMap<>();
	static final Map<Integer, Group> contactGroups = new LinkedHashMap<>();
	static final Map<Integer, Article> articles = new LinkedHashMap<>();
	static final Map<Integer, Comment> comments = new LinkedHashMap<>();
	static final Map<Integer, Share> shares = new LinkedHashMap<>();
	static final Map<Integer, Contact> contacts = new LinkedHashMap<>();
	static final List<Limb> limbs = new ArrayList<>();
	static final Map<Integer, Leaf> leafs = new LinkedHashMap<>();
	static final Map<Integer, Pub> pubs = new LinkedHashMap<>();
	static final Map<Integer, Blob> blobs = new HashMap<>();
	/** 未读评论：用户 id + ":" + 收藏 id */
	static final Set<String> unreadComments = new HashSet<>();
	/** 每个号码最后一次发送的验证码 */
	static final Map<String, String> smsCodes = new HashMap<>();
	private static final Map<String, byte[]> headPngs = new HashMap<>();
	static String appTitle;
	/** 客户端调试报告投往的收藏分组（RemoteDebugManager 写死的 9 号），属于 debug 用户 */
	static final int DEBUG_GROUP = 9;
	static Group debugBox;
	static User appMaster;
	private static int seq;
	private static LocalDateTime lastPubTime;

	static int nextId() {
		return ++seq;
	}

	static LocalDateTime now() {
		return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
	}

	/** 投稿时间逐条递增，使按时间翻页不漏不重 */
	static LocalDateTime pubTime() {
		LocalDateTime t = now();
		if (lastPubTime != null && !t.isAfter(lastPubTime))
			t = lastPubTime.plusSeconds(1);
		return lastPubTime = t;
	}

	static String iso(LocalDateTime t) {
		return t == null ? null : t.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}

	/** 号码只比较数字 */
	static String digits(String phone) {
		return phone == null ? "" : phone.replaceAll("\\D", "");
	}

	static User userByName(String name) {
		for (User u : users.values())
			if (u.username.equals(name))
				return u;
		return null;
	}

	static User userByPhone(String phone) {
		String d = digits(phone);
		if (d.isEmpty())
			return null;
		for (User u : users.values())
			if (d.equals(digits(u.lastName)))
				return u;
		return null;
	}

	/** 新用户：同时建默认收藏分组和默认通讯录分组 */
	static User newUser(String username, String password) {
		User u = new User();
		u.id = nextId();
		u.username = username;
		u.password = password;
		users.put(u.id, u);
		newGroup(msgGroups, u, "默认分组", true);
		newGroup(contactGroups, u, "我的好友", true);
		return u;
	}

	static Group newGroup(Map<Integer, Group> table, User owner, String title, boolean isDefault) {
		Group g = new Group();
		g.id = nextId();
		g.owner = owner;
		g.title = title;
		g.isDefault = isDefault;
		table.put(g.id, g);
		return g;
	}

	static Group defaultGroup(Map<Integer, Group> table, User owner) {
		for (Group g : table.values())
			if (g.owner == owner && g.isDefault)
				return g;
		return null;
	}

	static Article newArticle(User owner, Group group, String title, String content, Blob thumb) {
		Article a = new Article();
		a.id = nextId();
		a.owner = owner;
		a.group = group;
		a.title = title;
		a.content = content;
		a.thumb = thumb;
		a.ctime = a.utime = now();
		articles.put(a.id, a);
		return a;
	}

	static Pub newPub(Article a, Leaf leaf, int idx) {
		Pub p = new Pub();
		p.id = nextId();
		p.article = a;
		p.leaf = leaf;
		p.idx = idx;
		p.ctime = p.utime = pubTime();
		pubs.put(p.id, p);
		return p;
	}

	static boolean published(Article a) {
		for (Pub p : pubs.values())
			if (p.article == a)
				return true;
		return false;
	}

	/** 删除收藏及其评论、分享、投稿 */
	static void removeArticle(Article a) {
		articles.remove(a.id);
		comments.values().removeIf(c -> c.article == a);
		shares.values().removeIf(s -> s.article == a);
		pubs.values().removeIf(p -> p.article == a);
		unreadComments.removeIf(k -> k.endsWith(":" + a.id));
	}

	/** 短信网关替身：写进日志 */
	static void sms(String phone, String text) {
		System.out.println("[SMS -> " + phone + "] " + text);
	}

	/** 最后一次发给该号码的验证码，没有时为 null */
	public static String lastSmsCode(String phone) {
		synchronized (Data.class) {
			return smsCodes.get(digits(phone));
		}
	}

	static String headUrl(int id, int size) {
		return API + "/files/head/" + id + "/" + size + ".png";
	}

	/** 系统头像：纯色方块 PNG，按需生成 */
	static byte[] headPng(int id, int size) {
		String k = id + "/" + size;
		byte[] png = headPngs.get(k);
		if (png == null) {
			png = png(size, HEAD_COLORS[(id - 1) % HEAD_COLORS.length]);
			headPngs.put(k, png);
		}
		return png;
	}

	private static byte[] png(int size, int rgb) {
		byte[] raw = new byte[size * (size * 3 + 1)];
		for (int y = 0, p = 0; y < size; y++) {
			raw[p++] = 0;
			for (int x = 0; x < size; x++) {
				raw[p++] = (byte) (rgb >> 16);
				raw[p++] = (byte) (rgb >> 8);
				raw[p++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished())
			z.write(buf, 0, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		byte[] ihdr = { 0, 0, (byte) (size >> 8), (byte) size, 0, 0, (byte) (size >> 8), (byte) size, 8, 2, 0, 0, 0 };
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int n = data.length;
		out.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.writeBytes(t);
		out.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.writeBytes(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	/** 新服务器自带的数据：频道应用（频道组、频道和频道主）与一篇公告 */
	static void seed() {
		User debug = newUser("debug", Long.toHexString(Double.doubleToLongBits(Math.random())));
		seq = DEBUG_GROUP - 1;
		debugBox = newGroup(msgGroups, debug, "调试报告", false);
		appMaster = newUser("channel", Long.toHexString(Double.doubleToLongBits(Math.random())));
		appMaster.firstName = "频道编辑";
		appTitle = "消息频道";
		limb("资讯", "新闻与动态", new String[] { "头条", "科技", "体育" }, false);
		limb("生活", "衣食住行", new String[] { "美食", "旅行", "健康" }, false);
		limb("公告", "系统公告", new String[] { "系统公告" }, true);
		Article a = newArticle(appMaster, defaultGroup(msgGroups, appMaster), "欢迎使用",
				"欢迎使用消息收藏。在这里收藏文章、分享给联系人，也可以投稿到频道。", null);
		for (Leaf l : leafs.values())
			if (l.title.equals("头条") || l.readonly)
				newPub(a, l, 0);
	}

	private static void limb(String title, String descr, String[] leafTitles, boolean readonly) {
		Limb g = new Limb();
		g.title = title;
		g.descr = descr;
		limbs.add(g);
		for (String t : leafTitles) {
			Leaf l = new Leaf();
			l.id = nextId();
			l.limb = g;
			l.title = t;
			l.descr = g.title + " · " + t;
			l.readonly = readonly;
			g.leafs.add(l);
			leafs.put(l.id, l);
		}
	}
}
