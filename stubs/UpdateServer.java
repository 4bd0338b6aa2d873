/*
 * Stand-in for the update server at UpdateManager.UPDATE_URL, which can't be reached here; the app's JVM
 * reaches it as its HTTP proxy. Run: java stubs/UpdateServer.java PORT FOLDER. FOLDER holds packages
 * <pkg>_<vercode>.apk, each with an optional update log <pkg>_<vercode>.txt. getUpdateInfo.do answers pkg's
 * newest package above vercode (else update 0); /UpdateServer/apk/<file> serves it.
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
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/UpdateServer/getUpdateInfo.do",
				ex -> reply(ex, 200, "application/json; charset=utf-8", updateInfo(ex, folder).getBytes(UTF_8)));
		server.createContext("/UpdateServer/apk/", ex -> {
			File apk = new File(folder, new File(ex.getRequestURI().getPath()).getName());
			if (apk.isFile())
				reply(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
			else
				reply(ex, 404, "text/plain", new byte[0]);
		});
		server.start();
		return server;
	}

	private static String updateInfo(HttpExchange ex, File folder) throws IOException {
		String query = "&" + URLDecoder.decode(String.valueOf(ex.getRequestURI().getRawQuery()), UTF_8);
		Matcher asked = Pattern.compile(".*&pkg=([^&]*).*&vercode=(\\d+).*").matcher(query);
		if (!asked.matches())
			return "{\"update\":0}";
		String pkg = asked.group(1);
		int newest = Integer.parseInt(asked.group(2));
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
		return "{\"update\":1,\"vercode\":" + newest
				+ ",\"apk_url\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/UpdateServer/apk/" + apk.getName()
				+ "\",\"file_md5\":\"" + md5(apk) + "\",\"updateLog\":\"" + (log.isFile() ? escape(Files.readString(log.toPath())) : "")
				+ "\",\"show_count\":2,\"delay_show_close_button\":3}"; // the prompt's settings
	}

	private static String md5(File file) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
