package com.tallara.update;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.volley.VolleySingleton;
import com.pdragon.common.UserApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stubs.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1–J3 through UpdateManager, against the update server's stand-in reached as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	private static final String INFO_PATH = "/UpdateServer/getUpdateInfo.do";
	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();
	private UserApp app;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		app = (UserApp) RuntimeEnvironment.getApplication();
		server = UpdateServer.start(0, serverFolder.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void checkUpdateAsksTheServerAndStartsTheDownload() throws Exception {
		publish(2, "a package".getBytes());
		Intent download = checkForUpdate();
		assertTrue(logged("?pkg=com.tallara.update&chnl=official&vercode=1"));
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("http://update.vendor.example/UpdateServer/apk/com.tallara.update_2.apk", download.getStringExtra("url"));
		assertEquals(new File(app.getExternalCacheDir(), "com.tallara.update_2.apk").getPath(), download.getStringExtra("localPath"));
	}

	@Test
	public void checkUpdateNeedsWifiAndACompleteAnswer() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		newManager().checkUpdate();
		assertFalse(logged("开始请求升级配置文件"));

		setNetwork(ConnectivityManager.TYPE_WIFI);
		server.removeContext(INFO_PATH);
		server.createContext(INFO_PATH, ex -> {
			byte[] body = "{\"update\":1,\"vercode\":2,\"apk_url\":\"http://update.vendor.example/a.apk\",\"updateLog\":\"\"}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		newManager().checkUpdate();
		waitForLog("更新缺少md5");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadServiceWritesThePackageThatTheNextCheckKnows() throws Exception {
		byte[] apk = publish(2, "a package".getBytes());
		Intent download = checkForUpdate();
		Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
		assertArrayEquals(apk, Files.readAllBytes(new File(download.getStringExtra("localPath")).toPath()));

		// after a restart the saved answer is loaded and its file matches the server's MD5
		newManager().checkUpdate();
		assertTrue(logged("&vercode=2"));
	}

	private byte[] publish(int vercode, byte[] apk) throws Exception {
		Files.write(new File(serverFolder.getRoot(), "com.tallara.update_" + vercode + ".apk").toPath(), apk);
		return apk;
	}

	/** checkUpdate() as a freshly started app calls it; returns the download it starts. */
	private Intent checkForUpdate() throws Exception {
		newManager().checkUpdate();
		waitForLog("配置文件返回值");
		return shadowOf(app).getNextStartedService();
	}

	/** The manager of a restarted app: no singleton survives, not even a request left pending. */
	private UpdateManager newManager() throws Exception {
		for (Class<?> c : new Class<?>[] {UpdateManager.class, VolleySingleton.class}) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		return UpdateManager.getInstance(app);
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static boolean logged(String part) {
		return ShadowLog.getLogsForTag(UpdateConfig.TAG).stream().anyMatch(log -> log.msg.contains(part));
	}

	private static void waitForLog(String part) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10_000;
		while (!logged(part)) {
			assertTrue("no log: " + part, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
