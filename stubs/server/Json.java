// 应用后端的替代服务器（stand-in replacement for the app's backend）：极简 JSON 读写，只用 JDK。
package server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private Json() {
	}

	/** 由键值对建对象：o("id", 1, "title", "x") */
	static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else if (v instanceof Map<?, ?> m) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : m.entrySet()) {
				if (!first)
					b.append(',');
				first = false;
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof Collection<?> c) {
			b.append('[');
			boolean first = true;
			for (Object o : c) {
				if (!first)
					b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else {
			quote(b, v.toString());
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
		}
		b.append('"');
	}

	/** 解析 JSON 文本：对象为 Map，数组为 List，数字为 Double 或 Long */
	static Object parse(String s) {
		int[] p = { 0 };
		Object v = value(s, p);
		ws(s, p);
		if (p[0] != s.length())
			throw new IllegalArgumentException("JSON 末尾有多余内容");
		return v;
	}

	private static void ws(String s, int[] p) {
		while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0])))
			p[0]++;
	}

	private static Object value(String s, int[] p) {
		ws(s, p);
		if (p[0] >= s.length())
			throw new IllegalArgumentException("JSON 不完整");
		char c = s.charAt(p[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			p[0]++;
			ws(s, p);
			if (s.charAt(p[0]) == '}') {
				p[0]++;
				return m;
			}
			while (true) {
				ws(s, p);
				String k = string(s, p);
				ws(s, p);
				expect(s, p, ':');
				m.put(k, value(s, p));
				ws(s, p);
				if (s.charAt(p[0]) == ',') {
					p[0]++;
					continue;
				}
				expect(s, p, '}');
				return m;
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			p[0]++;
			ws(s, p);
			if (s.charAt(p[0]) == ']') {
				p[0]++;
				return l;
			}
			while (true) {
				l.add(value(s, p));
				ws(s, p);
				if (s.charAt(p[0]) == ',') {
					p[0]++;
					continue;
				}
				expect(s, p, ']');
				return l;
			}
		}
		if (c == '"')
			return string(s, p);
		for (String w : new String[] { "true", "false", "null" })
			if (s.startsWith(w, p[0])) {
				p[0] += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		int st = p[0];
		// Unlike the JSON grammar, which forbids a leading plus sign, this scanner takes any run
		// of these characters, so "+5" parses, and it becomes Double 5.0 because it fails the Long
		// pattern below.
		while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0)
			p[0]++;
		String n = s.substring(st, p[0]);
		if (n.isEmpty())
			throw new IllegalArgumentException("JSON 非法字符: " + c);
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private static void expect(String s, int[] p, char c) {
		if (p[0] >= s.length() || s.charAt(p[0]) != c)
			throw new IllegalArgumentException("JSON 缺少 " + c);
		p[0]++;
	}

	private static String string(String s, int[] p) {
		expect(s, p, '"');
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(p[0]++);
			if (c == '"')
				return b.toString();
			if (c != '\\') {
				b.append(c);
				continue;
			}
			char e = s.charAt(p[0]++);
			switch (e) {
			case 'n': b.append('\n'); break;
			case 'r': b.append('\r'); break;
			case 't': b.append('\t'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'u':
				b.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16));
				p[0] += 4;
				break;
			default: b.append(e);
			}
		}
	}
}
