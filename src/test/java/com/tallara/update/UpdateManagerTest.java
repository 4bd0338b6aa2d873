/*
 * Drives UpdateManager end to end against UpdateServer on a loopback port. The server also acts as
 * the JVM's HTTP proxy, so any http URL reaches it. Each test publishes a version-2 package in the
 * server folder, runs checkUpdate through a fresh manager and waits until the answer is logged. It
 * then inspects the DownloadService intent, runs that service by hand and checks when
 * showUpdateDialog opens UpdateAct. The network type and the installed signature are faked through
 * Robolectric shadows.
 */
package com.tallara.update;

import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.incremental.IncrementalManager;

import com.android.apksig.ApkSigner;
import com.android.volley.VolleySingleton;
import com.pdragon.common.BaseAct;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import stubs.UpdateServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateManagerTest.ShadowIncrementalManager.class)
public class UpdateManagerTest {
	private static final char[] PASSWORD = "password".toCharArray();
	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();
	private UserApp app;
	private HttpServer server;

	/** Makes the framework read an APK with pread: memory-mapping it fails on a JVM. */
	@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
	public static class ShadowIncrementalManager {
		@Implementation
		protected static boolean isIncrementalFileFd(FileDescriptor fd) {
			return true;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = (UserApp) RuntimeEnvironment.getApplication();
		server = UpdateServer.start(0, serverFolder.getRoot());
		// With these proxy properties set, every plain-http request from this JVM goes to the test
		// server, whatever host the URL names, including the update host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Every test starts on Wi-Fi, which checkUpdateNeedsWifiAndAnMd5 shows checkUpdate needs
		// before it sends anything.
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void checkUpdateAsksTheServerAndStartsTheDownload() throws Exception {
		publish("a package".getBytes());
		Intent download = checkForUpdate();
		// The query carries the package name, the channel and the installed version code 1; the
		// server offers the _2 package because 2 is greater than 1.
		assertTrue(logged("?pkg=com.tallara.update&chnl=official&vercode=1"));
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("http://update.vendor.example/UpdateServer/apk/com.tallara.update_2.apk", download.getStringExtra("url"));
		assertEquals(new File(app.getExternalCacheDir(), "com.tallara.update_2.apk").getPath(), download.getStringExtra("localPath"));
	}

	@Test
	public void checkUpdateNeedsWifiAndAnMd5() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		newManager().checkUpdate();
		assertFalse(logged("开始请求"));

		setNetwork(ConnectivityManager.TYPE_WIFI);
		server.removeContext("/UpdateServer/getUpdateInfo.do");
		// The replacement handler offers version 2 without a file_md5, and checkUpdate then starts
		// no download service.
		server.createContext("/UpdateServer/getUpdateInfo.do", ex -> {
			byte[] body = "{\"update\":1,\"vercode\":2,\"apk_url\":\"http://a/b.apk\",\"updateLog\":\"\"}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		assertNull(checkForUpdate());
	}

	@Test
	public void downloadServiceWritesThePackage() throws Exception {
		byte[] apk = "a package".getBytes();
		publish(apk);
		Intent download = checkForUpdate();
		download(download);
		assertArrayEquals(apk, Files.readAllBytes(new File(download.getStringExtra("localPath")).toPath()));
	}

	@Test
	public void showUpdateDialogOffersTheSignedDownloadUpToShowCountADay() throws Exception {
		KeyStore key = key();
		byte[] cert = key.getCertificate("app").getEncoded();
		setInstalledSignature(cert);
		publish("another build".getBytes());
		Intent download = checkForUpdate();
		// Overwrites the package after the answer's MD5 was taken, so the file downloaded next no
		// longer matches that MD5.
		publishSigned(key);
		download(download);
		newManager().showUpdateDialog();
		assertNull("MD5 differs from the answer's", shadowOf(app).getNextStartedActivity());

		// A second check returns the signed package's MD5, which matches the file on disk, so only
		// the signature comparison is left to reject it.
		checkForUpdate();
		setInstalledSignature(new byte[] {1, 2, 3});
		newManager().showUpdateDialog();
		assertNull("signed with another key", shadowOf(app).getNextStartedActivity());

		setInstalledSignature(cert);
		UpdateManager manager = newManager();
		// With the MD5 and the signing certificate both matching, the dialog opens twice, the
		// answer's show_count, and not a third time.
		for (int shown = 0; shown < 2; shown++) {
			manager.showUpdateDialog();
			Intent dialog = shadowOf(app).getNextStartedActivity();
			assertEquals(UpdateAct.class.getName(), dialog.getComponent().getClassName());
			assertEquals(2, ((UpdateBean) dialog.getSerializableExtra("bean")).getVercode());
		}
		manager.showUpdateDialog();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private KeyStore key() throws Exception {
		File store = new File(serverFolder.getRoot(), "key.p12");
		// Runs the JDK's keytool to create an RSA key pair with a self-signed certificate under
		// the alias app; exit code 0 means the store was written.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-dname", "CN=Tallara", "-alias", "app", "-keystore", store.getPath(), "-storepass", "password")
				.inheritIO().start().waitFor());
		return KeyStore.getInstance(store, PASSWORD);
	}

	/** Publishes this app's resource package, v2/v3-signed with the key. */
	private void publishSigned(KeyStore key) throws Exception {
		List<X509Certificate> certs = List.of((X509Certificate) key.getCertificate("app"));
		// publish(new byte[0]) only supplies the output path, which the signer then overwrites
		// with the signed target/resources.ap_.
		new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("app", (PrivateKey) key.getKey("app", PASSWORD), certs).build()))
				.setInputApk(new File("target/resources.ap_")).setOutputApk(publish(new byte[0])).setV1SigningEnabled(false).build().sign();
	}

	private void setInstalledSignature(byte[] signature) {
		// Replaces the signatures Robolectric reports for the installed app, which the dialog
		// check compares with the downloaded package's signer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(signature)};
	}

	private File publish(byte[] apk) throws Exception {
		return Files.write(new File(serverFolder.getRoot(), "com.tallara.update_2.apk").toPath(), apk).toFile();
	}

	private Intent checkForUpdate() throws Exception {
		// Clears old logs so the loop below waits for this check's answer and not an earlier one.
		ShadowLog.clear();
		newManager().checkUpdate();
		// Volley delivers responses by posting to the main looper, so the loop idles that looper
		// every 20 ms until the answer is logged, and fails after 10 seconds.
		for (long deadline = System.currentTimeMillis() + 10_000; !logged("配置文件返回值"); Thread.sleep(20)) {
			assertTrue("no answer", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(app).getNextStartedService();
	}

	private static void download(Intent download) {
		// Runs onHandleIntent on the test thread, so the file is complete when this returns.
		Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
	}

	/** As an activity of a restarted app gets it: no singleton survives, nor a pending request. */
	private UpdateManager newManager() throws Exception {
		// Clears both static instance fields by reflection; otherwise getInstance would return the
		// manager and Volley queue left over from an earlier call.
		for (Class<?> c : new Class<?>[] {UpdateManager.class, VolleySingleton.class}) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		return UpdateManager.getInstance(Robolectric.setupActivity(BaseAct.class));
	}

	private void setNetwork(int type) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static boolean logged(String part) {
		return ShadowLog.getLogsForTag(UpdateConfig.TAG).stream().anyMatch(log -> log.msg.contains(part));
	}
}
