/*
 * Stand-in for the update server that UpdateManager.UPDATE_URL names, which cannot be reached here.
 * Run: java stubs/UpdateServer.java PORT FOLDER, then point the app's JVM at it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * FOLDER holds packages named <pkg>_<vercode>.apk, each optionally with <pkg>_<vercode>.txt, its update log.
 * GET /UpdateServer/getUpdateInfo.do?pkg=…&chnl=…&vercode=… answers the newest package of pkg above vercode,
 * or update 0 when there is none; GET /UpdateServer/apk/<file> serves the package.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UpdateServer {
	/** The prompt's settings that this server hands out with every update. */
	static final int SHOW_COUNT = 2;
	static final int DELAY_SHOW_CLOSE_BUTTON = 3;

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/UpdateServer/getUpdateInfo.do",
				ex -> reply(ex, "application/json; charset=utf-8", updateInfo(ex, folder).getBytes(UTF_8)));
		server.createContext("/UpdateServer/apk/", ex -> {
			File apk = new File(folder, new File(ex.getRequestURI().getPath()).getName());
			if (apk.isFile()) {
				reply(ex, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
			} else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
			}
		});
		server.start();
		return server;
	}

	private static String updateInfo(HttpExchange ex, File folder) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		String pkg = query.getOrDefault("pkg", "");
		int newest = Integer.parseInt(query.getOrDefault("vercode", "0"));
		Pattern apkName = Pattern.compile(Pattern.quote(pkg) + "_(\\d+)\\.apk");
		File apk = null;
		for (File f : folder.listFiles()) {
			Matcher m = apkName.matcher(f.getName());
			if (m.matches() && Integer.parseInt(m.group(1)) > newest) {
				newest = Integer.parseInt(m.group(1));
				apk = f;
			}
		}
		if (apk == null)
			return "{\"update\":0}";
		File log = new File(folder, pkg + "_" + newest + ".txt");
		String apkUrl = "http://" + ex.getRequestHeaders().getFirst("Host") + "/UpdateServer/apk/" + apk.getName();
		return "{\"update\":1,\"vercode\":" + newest + ",\"apk_url\":" + quote(apkUrl)
				+ ",\"file_md5\":\"" + md5(apk) + "\",\"updateLog\":" + quote(log.isFile() ? Files.readString(log.toPath()) : "")
				+ ",\"show_count\":" + SHOW_COUNT + ",\"delay_show_close_button\":" + DELAY_SHOW_CLOSE_BUTTON + "}";
	}

	private static String md5(File file) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
