// Stand-in for the news portal: serves the data folder by path for every host, and answers the comment, app and notice interfaces.
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A plain socket server, one request per connection: the app asks for recommend?exculde= with the
 * raw UTF-8 bytes of its name in the request line, which com.sun.net.httpserver refuses.
 * Data folder: pages, feeds and pictures by path; comments.txt (aid tid id pid user time content),
 * apps.txt (id name description url image downloadnum), notices.txt (appname time title url image),
 * tab-separated. Comments posted and feedback are kept in memory and logged to standard output.
 */
public class Portal {
	static final Charset GB = Charset.forName("GB2312");
	static Path data;
	static List<String[]> comments = new ArrayList<>(), apps, notices;
	static List<String> feedback = new ArrayList<>();
	static Map<String, String> tids = new HashMap<>();
	static int lastTid, lastId;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
		for (String[] c : rows("comments.txt")) {
			add(c);
		}
		apps = rows("apps.txt");
		notices = rows("notices.txt");
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("portal on 127.0.0.1:" + port + ", data " + data.toAbsolutePath());
		while (true) {
			Socket s = ss.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static List<String[]> rows(String name) throws IOException {
		List<String[]> l = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve(name), UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				l.add(line.split("\t"));
			}
		}
		return l;
	}

	static void add(String[] c) {
		comments.add(c);
		tids.putIfAbsent(c[0], c[1]);
		lastTid = Math.max(lastTid, Integer.parseInt(c[1]));
		lastId = Math.max(lastId, Integer.parseInt(c[2]));
	}

	static void serve(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] req = line(in).split(" ");
			if (req.length < 2) {
				return;
			}
			int len = 0;
			for (String h; !(h = line(in)).isEmpty();) {
				if (h.toLowerCase().startsWith("content-length:")) {
					len = Integer.parseInt(h.substring(15).trim());
				}
			}
			String body = new String(in.readNBytes(len), UTF_8);
			System.out.println(req[0] + " " + req[1]);
			Object[] r = answer(req[1], body);
			byte[] b = (byte[]) r[1];
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + (r[0] == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: "
					+ r[0] + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
			if (!req[0].equals("HEAD")) {
				out.write(b);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n' && c >= 0;) {
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(UTF_8);
	}

	static Map<String, String> params(String q, Map<String, String> m) {
		for (String p : q.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) {
				m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), UTF_8));
			}
		}
		return m;
	}

	/** Gives {content type, bytes}, or {null, bytes} for 404. */
	static synchronized Object[] answer(String target, String body) throws IOException {
		int i = target.indexOf('?');
		String path = i < 0 ? target : target.substring(0, i);
		Map<String, String> q = params(body, params(i < 0 ? "" : target.substring(i + 1), new HashMap<>()));
		String aid = q.get("aid"), json = "application/json; charset=utf-8", html = "text/html; charset=utf-8";
		switch (path + "?" + q.get("c") + "/" + q.get("m")) {
		case "/index.php?interface_app/get_info":
			return text(json, "{\"data\":{\"reply_num\":" + of(aid).size() + ",\"tid\":" + tid(aid) + "}}");
		case "/index.php?interface_cms/work":
			StringBuilder sb = new StringBuilder();
			for (String id : q.get("id").split(",")) {
				sb.append(sb.length() == 0 ? "" : ",").append(js(id)).append(':').append(of(id).size());
			}
			return text(json, "{\"data\":{" + sb + "}}");
		case "/index.php?interface_app/work":
			List<String[]> l = of(aid);
			int num = Integer.parseInt(q.getOrDefault("num", "5"));
			return text(html, String.format(PAGE, l.size(), js(aid), Math.min(num, l.size()), l.size(), list(l, 0, num)));
		case "/index.php?interface_app/more":
			return text(html, list(of(aid), Integer.parseInt(q.get("start")), Integer.parseInt(q.get("num"))));
		case "/index.php?interface_app/post":
			String content = q.getOrDefault("content", "").trim();
			if (content.isEmpty()) {
				return text(json, "{\"ok\":0,\"msg\":" + js("请输入跟帖内容") + "}");
			}
			String[] c = {aid, tid(aid), String.valueOf(lastId + 1), q.getOrDefault("pid", "0"), "手机网友",
					new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), content};
			add(c);
			System.out.println("comment " + String.join(" | ", c));
			return text(json, "{\"ok\":1,\"msg\":" + js("跟帖成功") + ",\"reply_num\":" + of(aid).size() + "}");
		}
		switch (path) {
		case "/app/api/recommend":
			StringBuilder a = new StringBuilder();
			for (String[] p : apps) {
				if (!p[1].equals(q.get("exculde"))) {
					a.append(a.length() == 0 ? "" : ",").append("{\"id\":").append(p[0]).append(",\"name\":").append(js(p[1]))
							.append(",\"description\":").append(js(p[2])).append(",\"url\":").append(js(p[3]))
							.append(",\"image\":").append(js(p[4])).append(",\"downloadnum\":").append(js(p[5])).append('}');
				}
			}
			return text(json, "[" + a + "]");
		case "/app/api/getNotification":
			String[] n = null;
			for (String[] p : notices) {
				if (p[0].equals(q.get("appname")) && (n == null || p[1].compareTo(n[1]) > 0)) {
					n = p;
				}
			}
			return text(json, n == null ? "{}" : "{\"title\":" + js(n[2]) + ",\"url\":" + js(n[3]) + ",\"image\":" + js(n[4]) + "}");
		case "/app/api/addComment":
			feedback.add(q.get("appname") + " " + q.get("appver") + ": " + q.get("content"));
			System.out.println("feedback " + feedback.size() + " " + feedback.get(feedback.size() - 1));
			return text("text/plain; charset=utf-8", "success");
		}
		Path f = data.resolve(path.substring(1));
		if (!Files.isRegularFile(f)) {
			return new Object[] {null, "not found".getBytes(UTF_8)};
		}
		byte[] b = Files.readAllBytes(f);
		String ext = path.substring(path.lastIndexOf('.') + 1);
		String type = Map.of("png", "image/png", "jpg", "image/jpeg", "apk", "application/vnd.android.package-archive",
				"xml", "text/xml", "shtml", "text/html", "js", "application/javascript").getOrDefault(ext, "application/octet-stream");
		if (type.startsWith("text")) {
			// Files are kept in UTF-8; those that declare gb2312 go out in gb2312.
			String t = new String(b, UTF_8);
			boolean gb = t.substring(0, Math.min(200, t.length())).contains("gb2312");
			return new Object[] {type + "; charset=" + (gb ? "gb2312" : "utf-8"), t.getBytes(gb ? GB : UTF_8)};
		}
		return new Object[] {type, b};
	}

	static Object[] text(String type, String s) {
		return new Object[] {type, s.getBytes(UTF_8)};
	}

	static String tid(String aid) {
		return tids.computeIfAbsent(aid, k -> String.valueOf(++lastTid));
	}

	/** The comments on aid, newest first. */
	static List<String[]> of(String aid) {
		List<String[]> l = new ArrayList<>();
		for (String[] c : comments) {
			if (c[0].equals(aid)) {
				l.add(0, c);
			}
		}
		return l;
	}

	static String list(List<String[]> l, int from, int num) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < Math.min(l.size(), from + num); i++) {
			String[] c = l.get(i);
			String to = "";
			for (String[] p : l) {
				if (p[2].equals(c[3])) {
					to = "回复 " + html(p[4]) + "：";
				}
			}
			sb.append("<div class=\"c\"><b>").append(html(c[4])).append("</b> <span>").append(c[5])
					.append("</span><a href=\"javascript:alert(").append(c[2]).append(")\">回复</a><p>")
					.append(to).append(html(c[6])).append("</p></div>\n");
		}
		return sb.toString();
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A JSON string, non-ASCII as \\u escapes so that any reader's charset gets it right. */
	static String js(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 32 || ch > 126 ? String.format("\\u%04x", (int) ch) : ch);
		}
		return sb.append('"').toString();
	}

	/** The comment page: count, aid, shown, total, list. Its functions are called by the app through the WebView. */
	static final String PAGE = """
			<!DOCTYPE html>
			<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>跟帖</title>
			<style>body{margin:8px;font-size:15px}.c{border-bottom:1px solid #ddd;padding:6px 0}.c span{color:#999;font-size:12px}.c a{float:right;color:#36c}</style>
			<script>
			var aid=%2$s, shown=%3$d, total=%4$d, busy=false;
			function yzz_comment_arc_reply(tid, content, time, sign) { yzz_comment_reply(0, tid, content, time, sign); }
			function yzz_comment_reply(pid, tid, content, time, sign) {
				var x = new XMLHttpRequest();
				x.open("POST", "index.php?c=interface_app&m=post", true);
				x.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
				x.onload = function() { var r = JSON.parse(x.responseText); alert(r.msg); if (r.ok) location.reload(); };
				x.send("aid=" + aid + "&tid=" + tid + "&pid=" + pid + "&content=" + encodeURIComponent(content) + "&time=" + time + "&sign=" + sign);
			}
			function get_more_comment(time, sign) {
				if (busy || shown >= total) return;
				busy = true;
				var x = new XMLHttpRequest();
				x.open("GET", "index.php?c=interface_app&m=more&aid=" + aid + "&start=" + shown + "&num=5&time=" + time + "&sign=" + sign, true);
				x.onload = function() {
					document.getElementById("list").insertAdjacentHTML("beforeend", x.responseText);
					shown = document.getElementsByClassName("c").length;
					busy = false;
				};
				x.send();
			}
			</script></head>
			<body><div>共%1$d条跟帖</div><div id="list">
			%5$s</div></body></html>
			""";
}
