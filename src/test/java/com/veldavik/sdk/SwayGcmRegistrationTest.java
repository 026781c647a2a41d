/*
 * Robolectric tests of push registration and its upload. Each network test installs the Play
 * Services package, starts a local HTTP server that queues each /push_regist body and answers with
 * a chosen status, and points sway_server_url at it. Results are awaited by polling the queue or
 * ShadowLog with timeouts.
 */
package com.veldavik.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.*;

import com.pelratec.ttsl.Manifest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SwayGcmRegistrationTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final PackageManager pm = context.getPackageManager();
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private HttpServer server;

	@After
	public void stopServer() {
		// Null when a test never started a server; stopping it frees the port.
		if (server != null) server.stop(0);
	}

	// Play Services と sway_server_url の受信側
	private void playServicesAndServer(int status) throws Exception {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// GoogleApiAvailability reports success only while this package is installed.
		shadowOf(pm).installPackage(gms);
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/push_regist", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		// Edits the installed package info in place, so Analytics finds the URL through
		// getApplicationInfo.
		app().applicationInfo.metaData.putString("sway_server_url", "http://localhost:" + server.getAddress().getPort());
	}

	private PackageInfo app() {
		return shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName());
	}

	private void awaitLog(String prefix) throws InterruptedException {
		// Checks every 100 ms and fails, naming the prefix, after 100 checks, about 10 seconds.
		for (int i = 0; ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith(prefix)); i++) {
			assertTrue(prefix, i < 100);
			Thread.sleep(100);
		}
	}

	@Test
	public void registPushSavesAndSendsTokenOncePerVersion() throws Exception {
		playServicesAndServer(200);
		SwayGcmRegistration.registPush(context, "1234567890");
		String body = received.poll(10, TimeUnit.SECONDS);
		String id = SwayGcmRegistration.getRegistrationId(context);
		// The token contains a colon, so an ID like abc:1234567890 is expected as
		// abc%3A1234567890.
		assertEquals("app=com.pelratec.ttsl&id=" + URLEncoder.encode(id, "UTF-8"), body);
		SwayGcmRegistration.registPush(context, "1234567890");
		// The same version gives no second upload within a second.
		assertNull(received.poll(1, TimeUnit.SECONDS));
		// A new versionCode makes the saved ID read as empty.
		app().versionCode = 2;
		assertEquals("", SwayGcmRegistration.getRegistrationId(context));
	}

	@Test
	public void deleteRegistrationIdRemovesSavedId() throws Exception {
		playServicesAndServer(200);
		SwayGcmRegistration.registPush(context, "1234567890");
		assertNotNull(received.poll(10, TimeUnit.SECONDS));
		// deleteRegistrationId must then work from the passed context alone.
		SwayGcmRegistration.s_activityContext = null; // registPush のない新しいプロセス
		SwayGcmRegistration.deleteRegistrationId(context);
		assertEquals("", SwayGcmRegistration.getRegistrationId(context));
	}

	@Test
	public void failuresAreLoggedAndFailedTokenSavesNothing() throws Exception {
		// With no Play Services package yet, registration only logs the unsupported message.
		SwayGcmRegistration.registPush(context, "1234567890");
		awaitLog("This device is not supported - Google Play Services.");
		playServicesAndServer(500);
		// An empty sender ID makes the token request fail before any upload.
		SwayGcmRegistration.registPush(context, "");
		awaitLog("Push Registration Failed!: ");
		assertEquals("", SwayGcmRegistration.getRegistrationId(context));
		assertTrue(received.isEmpty());
		// 送信の失敗
		ShadowLog.clear();
		// The server now answers 500, so the body arrives but Analytics throws and nothing is
		// saved.
		SwayGcmRegistration.registPush(context, "1234567890");
		assertNotNull(received.poll(10, TimeUnit.SECONDS));
		awaitLog("Push Registration Failed!: ");
		assertEquals("", SwayGcmRegistration.getRegistrationId(context));
	}

	@Test
	public void appDeclaresAndUsesC2dMessagePermission() throws Exception {
		// Checks that the permission is signature-protected and requested by the app.
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).getProtection());
		PackageInfo app = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		assertTrue(Arrays.asList(app.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
	}
}
