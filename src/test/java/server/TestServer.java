// 测试用：在测试 JVM 中启动应用后端的替代服务器（stand-in replacement for the app's backend，见 stubs/server），每个 JVM 只启动一次。
package server;

public final class TestServer {
	private TestServer() {
	}

	public static void ensureStarted() {
		try {
			MsgServer.start();
		} catch (java.io.IOException e) {
			// IOException becomes unchecked, so callers need no throws clause.
			throw new IllegalStateException("替代服务器无法在 80 端口启动", e);
		}
	}

	/** 短信网关替身最后发给该号码的验证码（找回密码测试用），没有时为 null */
	public static String lastSmsCode(String phone) {
		return Data.lastSmsCode(phone);
	}

	/** 调试报告箱中各篇收藏的内容 */
	public static java.util.List<String> debugReports() {
		java.util.List<String> out = new java.util.ArrayList<>();
		// Copied into a new list under the Data.class lock, so the caller can keep it after the
		// lock is released.
		synchronized (Data.class) {
			for (Data.Article a : Data.articles.values())
				if (a.group == Data.debugBox)
					out.add(a.content);
		}
		return out;
	}
}
