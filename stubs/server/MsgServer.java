// 应用后端的替代服务器（stand-in replacement for the app's backend）：只用 JDK 的 com.sun.net.httpserver，
// 数据在内存中。一个服务器在这两个名字所指的本机地址 80 端口同时应答 api.msgservice.example 和 media.example
// （由 stubs/hosts 指向本机）。本文件：启动、请求解析（表单、Cookie、宽松的 multipart）、路由和文件服务。
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MsgServer {
	private static HttpServer server;

	private MsgServer() {
	}

	/** 启动服务器；已启动时什么也不做 */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.msgservice.example"), 80), 50);
		synchronized (Data.class) {
			Data.seed();
		}
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "msg-server");
			t.setDaemon(true);
			return t;
		}));
		s.createContext("/", MsgServer::handle);
		s.start();
		server = s;
		System.out.println("msg server: http://api.msgservice.example/ and http://media.example/ on "
				+ s.getAddress());
	}

	public static void main(String[] args) throws IOException {
		start();
	}

	/** 一个请求 */
	static final class Req {
		String method, path, ctype;
		byte[] body;
		String[] g;
		Data.User user;
		final Map<String, List<String>> form = new LinkedHashMap<>();
		final List<String> sessionIds = new ArrayList<>();
		Map<String, Multipart> parts;

		String f(String k) {
			List<String> v = form.get(k);
			return v == null ? null : v.get(0);
		}

		List<String> fs(String k) {
			List<String> v = form.get(k);
			return v == null ? new ArrayList<>() : v;
		}

		int id(int i) {
			return Integer.parseInt(g[i]);
		}
	}

	/** 一个响应 */
	static final class Res {
		int status;
		byte[] body;
		String type, cookie;

		Res(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}
	}

	/** 处理中断：以给定状态码和 JSON 回答 */
	static final class Fail extends RuntimeException {
		final int status;
		final Object body;

		Fail(int status, Object body) {
			super(null, null, false, false);
			this.status = status;
			this.body = body;
		}
	}

	static final class Multipart {
		String name, filename;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		Res res;
		try {
			Req r = parse(ex);
			synchronized (Data.class) {
				res = route(r);
			}
		} catch (Fail f) {
			res = json(f.status, f.body);
		} catch (Exception e) {
			e.printStackTrace();
			res = json(500, Json.o("detail", "服务器内部错误：" + e));
		}
		if (res.type != null)
			ex.getResponseHeaders().set("Content-Type", res.type);
		if (res.cookie != null)
			ex.getResponseHeaders().add("Set-Cookie", res.cookie);
		boolean empty = res.body == null || res.status == 204 || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(res.status, empty ? -1 : res.body.length);
		if (!empty)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(res.body);
			}
		ex.close();
	}

	static Res json(int status, Object body) {
		return new Res(status, Json.write(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath();
		r.body = ex.getRequestBody().readAllBytes();
		r.ctype = ex.getRequestHeaders().getFirst("Content-Type");
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null)
			for (String h : cookies)
				for (String c : h.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("sessionid"))
						r.sessionIds.add(kv[1].replace("\"", ""));
				}
		String ct = r.ctype == null ? "" : r.ctype.toLowerCase();
		if (ct.startsWith("multipart/form-data")) {
			r.parts = multipart(r.body, param(r.ctype, "boundary"));
			for (Multipart p : r.parts.values())
				if (p.filename == null)
					r.form.computeIfAbsent(p.name, k -> new ArrayList<>()).add(p.text());
		} else if (ct.startsWith("application/x-www-form-urlencoded")) {
			String cs = param(r.ctype, "charset");
			Charset c = cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs);
			urlencoded(new String(r.body, c), c, r.form);
		}
		return r;
	}

	private static String param(String header, String name) {
		for (String p : header.split(";")) {
			String[] kv = p.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equalsIgnoreCase(name))
				return kv[1].replace("\"", "");
		}
		return null;
	}

	private static void urlencoded(String s, Charset cs, Map<String, List<String>> out) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			String[] kv = pair.split("=", 2);
			out.computeIfAbsent(URLDecoder.decode(kv[0], cs), k -> new ArrayList<>())
					.add(kv.length > 1 ? URLDecoder.decode(kv[1], cs) : "");
		}
	}

	/**
	 * 宽松的 multipart 读取：按边界切分，不要求边界前有 CRLF。段尾的 "\r\n" 去掉；段尾若是 "\r\n"
	 * 再加两个字节（用 DataOutputStream.writeUTF 写段头时多出的长度字节），这两个字节也一起去掉。
	 */
	static Map<String, Multipart> multipart(byte[] body, String boundary) {
		Map<String, Multipart> parts = new LinkedHashMap<>();
		if (boundary == null)
			return parts;
		byte[] b = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, b, 0);
		while (pos >= 0) {
			int start = pos + b.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, b, start);
			int end = next < 0 ? body.length : next;
			int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (hdrEnd >= 0 && hdrEnd < end) {
				String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
				int ds = hdrEnd + 4, de = end;
				if (de - ds >= 2 && body[de - 2] == '\r' && body[de - 1] == '\n')
					de -= 2;
				else if (de - ds >= 4 && body[de - 4] == '\r' && body[de - 3] == '\n')
					de -= 4;
				Multipart p = new Multipart();
				Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				if (m.find()) {
					p.name = m.group(1);
					m = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
					p.filename = m.find() ? m.group(1) : null;
					p.data = java.util.Arrays.copyOfRange(body, ds, Math.max(ds, de));
					// Parts are keyed by field name, so when a multipart form repeats a name only
					// the last part survives and fs() returns one value for it, whereas urlencoded
					// bodies keep every repeated value.
					parts.put(p.name, p);
				}
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static boolean m(Req r, String key, String regex) {
		Matcher mt = Pattern.compile(regex).matcher(key);
		if (!mt.matches())
			return false;
		r.g = new String[mt.groupCount() + 1];
		for (int i = 0; i <= mt.groupCount(); i++)
			r.g[i] = URLDecoder.decode(mt.group(i), StandardCharsets.UTF_8);
		return true;
	}

	private static final String N = "(\\d+)";

	private static Res route(Req r) {
		String k = r.method + " " + r.path;
		// 无需登录
		if (m(r, k, "POST /iapi/user/login/")) return Api.login(r);
		if (m(r, k, "POST /iapi/user/register/")) return Api.register(r);
		if (m(r, k, "POST /iapi/user/register/auto/")) return Api.quickRegister(r);
		if (m(r, k, "POST /iapi/user/forget/password/")) return Api.sendCode(r);
		if (m(r, k, "PUT /iapi/user/forget/password/")) return Api.resetPassword(r);
		if (m(r, k, "GET /iapi/client/update/app/")) return Api.clientUpdate(r);
		if (m(r, k, "GET /msgcopy/agreement/")) return Api.agreement(r);
		if (m(r, k, "GET /files/head/" + N + "/" + N + "\\.png")) return Api.headFile(r);
		if (m(r, k, "GET /files/" + N + "/[^/]*")) return Api.blobFile(r);
		if (m(r, k, "POST /iapi/article/thumbnail/")) return Api.createThumbnail(r);
		// 以下需要登录（upload 的会话也可在表单字段 sessionid 中）
		Api.auth(r);
		if (m(r, k, "GET /iapi/user/logout/")) return Api.logout(r);
		if (m(r, k, "PUT /iapi/user/password/change/")) return Api.changePassword(r);
		if (m(r, k, "PUT /iapi/user/bindphone/")) return Api.bindPhone(r);
		if (m(r, k, "PUT /iapi/user/sign/")) return Api.sign(r);
		if (m(r, k, "GET /iapi/user/head/")) return Api.myHead(r);
		if (m(r, k, "GET /iapi/user/head/sys/")) return Api.sysHeads(r);
		if (m(r, k, "GET /iapi/user/head/u/([^/]+)/")) return Api.userHead(r);
		if (m(r, k, "GET /iapi/ee/user/profile/([^/]+)/")) return Api.profile(r);
		if (m(r, k, "PUT /iapi/ee/user/profile/")) return Api.updateProfile(r);
		if (m(r, k, "POST /iapi/media/")) return Api.upload(r);

		if (m(r, k, "GET /iapi/article/group/")) return Api.groups(r, Data.msgGroups);
		if (m(r, k, "POST /iapi/article/group/")) return Api.createGroup(r, Data.msgGroups);
		if (m(r, k, "PUT /iapi/article/group/" + N + "/")) return Api.renameGroup(r, Data.msgGroups);
		if (m(r, k, "DELETE /iapi/article/group/" + N + "/")) return Api.deleteGroup(r, Data.msgGroups);
		if (m(r, k, "GET /iapi/article/")) return Api.articles(r);
		if (m(r, k, "POST /iapi/article/")) return Api.createArticle(r);
		if (m(r, k, "GET /iapi/article/" + N + "/")) return Api.article(r);
		if (m(r, k, "PUT /iapi/article/" + N + "/")) return Api.updateArticle(r);
		if (m(r, k, "DELETE /iapi/article/" + N + "/")) return Api.deleteArticle(r);
		if (m(r, k, "PUT /iapi/article/" + N + "/move/")) return Api.moveArticle(r);
		if (m(r, k, "GET /iapi/article/" + N + "/utime/")) return Api.utime(r);
		if (m(r, k, "GET /iapi/article/" + N + "/comment/")) return Api.comments(r);
		if (m(r, k, "POST /iapi/article/" + N + "/comment/")) return Api.createComment(r, false);
		if (m(r, k, "POST /iapi/article/" + N + "/comment/by_publication/")) return Api.createComment(r, true);
		if (m(r, k, "GET /iapi/article/comment/" + N + "/")) return Api.comment(r);
		if (m(r, k, "DELETE /iapi/article/comment/" + N + "/")) return Api.deleteComment(r);
		if (m(r, k, "GET /iapi/article/share/")) return Api.shares(r);
		if (m(r, k, "GET /iapi/article/share/" + N + "/")) return Api.share(r);
		if (m(r, k, "DELETE /iapi/article/share/" + N + "/")) return Api.deleteShare(r);
		if (m(r, k, "GET /iapi/article/" + N + "/share/")) return Api.shareHistory(r);
		if (m(r, k, "POST /iapi/article/" + N + "/share/")) return Api.createShare(r, false);
		if (m(r, k, "POST /iapi/article/reshare/" + N + "/")) return Api.createShare(r, true);
		if (m(r, k, "POST /iapi/share/" + N + "/article/")) return Api.shareToArticle(r);
		if (m(r, k, "POST /iapi/share/" + N + "/article/by_publication/")) return Api.pubToArticle(r);

		if (m(r, k, "GET /iapi/contact/group/")) return Api.groups(r, Data.contactGroups);
		if (m(r, k, "POST /iapi/contact/group/")) return Api.createGroup(r, Data.contactGroups);
		if (m(r, k, "PUT /iapi/contact/group/" + N + "/")) return Api.renameGroup(r, Data.contactGroups);
		if (m(r, k, "DELETE /iapi/contact/group/" + N + "/")) return Api.deleteGroup(r, Data.contactGroups);
		if (m(r, k, "GET /iapi/contact/")) return Api.contacts(r);
		if (m(r, k, "POST /iapi/contact/")) return Api.saveContact(r, null);
		if (m(r, k, "PUT /iapi/contact/" + N + "/")) return Api.saveContact(r, Api.ownContact(r));
		if (m(r, k, "DELETE /iapi/contact/" + N + "/")) return Api.deleteContact(r);
		if (m(r, k, "POST /iapi/contact/batch/add/")) return Api.batchContacts(r);

		if (m(r, k, "GET /iapi/messagebox/")) return Api.eventCount(r);
		if (m(r, k, "GET /iapi/messagebox/list/")) return Api.events(r);

		if (m(r, k, "GET /iapi/app/")) return Api.app(r);
		if (m(r, k, "POST /iapi/app/publication/")) return Api.createPub(r);
		if (m(r, k, "POST /iapi/app/publication/click/")) return Api.clickPub(r);
		if (m(r, k, "DELETE /iapi/app/publication/" + N + "/")) return Api.deletePub(r);
		if (m(r, k, "GET /iapi/app/publication/" + N + "/record/")) return Api.pubRecords(r);
		if (m(r, k, "GET /iapi/app/" + N + "/publication/" + N + "/" + N + "/([^/]+)/")) return Api.pubs(r);
		throw Api.notFound();
	}
}
