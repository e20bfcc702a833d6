/*
 * Runs AppUpdater end to end against a local update site. publish writes update.json and an APK
 * into target/update-site. release builds real APKs with aapt and signs them through apksig with
 * keys made by keytool. launch makes the installed app look signed by the release key. Tests drive
 * the dialogs through Robolectric and wait on the updater's worker threads with Host.until.
 * releaseRules checks the rules of UpdateRelease and copyVerified directly, with no app running.
 */
package cn.dortaren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;

import com.android.apksig.ApkSigner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import stubs.ApkSigners;
import stubs.Host;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
	private static final File SITE = new File("target/update-site");

	@After
	public void unpublish() {
		new File(SITE, "update.json").delete();
	}

	@Test
	public void menuCheckHandsAVerifiedReleaseToTheInstaller() throws Exception {
		byte[] apk = release("release");
		publish(2, 1, sha256(apk), apk);
		MainActivity activity = launch();
		// The check started in onCreate shows its dialog first; it is dismissed so that the menu
		// check's dialog can be told apart.
		click(shown(null), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog dialog = shown(checkFromMenu(activity));
		assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// Without permission to install packages, the updater first sends the user to the
		// unknown-sources settings screen. The download runs on a worker thread, so the test
		// polls.
		Host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

		// Granting the permission and returning a result routes through onActivityResult to
		// updater.handleResult, which now starts the installer.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		// The installer reads the verified copy through UpdateApk's content URI; opening that URI
		// for "rw" fails, so the copy can only be read.
		assertEquals(UpdateApk.URI, install.getData());
		try (InputStream in = activity.getContentResolver().openInputStream(UpdateApk.URI)) {
			assertArrayEquals(apk, in.readAllBytes());
		}
		assertThrows(FileNotFoundException.class,
				() -> activity.getContentResolver().openFileDescriptor(UpdateApk.URI, "rw"));
	}

	@Test
	public void checkTellsUpToDateUnreachableAndRequired() throws Exception {
		byte[] apk = release("release");
		// versionCode 1 here is reported as already up to date.
		publish(1, 1, sha256(apk), apk);
		MainActivity activity = launch();
		assertTrue(message(shown(checkFromMenu(activity))).contains("已是最新版本"));
		new File(SITE, "update.json").delete();
		assertTrue(message(shown(checkFromMenu(activity))).contains("暂时无法检查更新"));
		// Raising the minimum to 2 makes the update required, and declining it finishes the
		// activity.
		publish(2, 2, sha256(apk), apk);
		AlertDialog required = shown(checkFromMenu(activity));
		assertEquals("需要更新后继续使用", shadowOf(required).getTitle().toString());
		click(required, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongChecksumOrSignerFailsTheDownload() throws Exception {
		byte[] apk = release("release");
		byte[] foreign = release("other");
		// The checksum names the other APK while the site serves apk, so the hash check fails the
		// download.
		publish(2, 1, sha256(foreign), apk);
		MainActivity activity = launch();
		failsToDownload(shown(null));
		// Now the checksum and the APK match, but the APK is signed by the other key, so only the
		// signer comparison can fail it.
		publish(2, 1, sha256(foreign), foreign);
		failsToDownload(shown(checkFromMenu(activity)));
	}

	@Test
	public void releaseRules() throws Exception {
		URI feed = URI.create("https://localhost/update.json");
		String sha = sha256(new byte[0]);
		// A feed served over http is refused.
		assertThrows(IllegalArgumentException.class, () -> new UpdateRelease(
				URI.create("http://localhost/update.json"), 2, 1, "2.0", "a.apk", sha, "", ""));
		// An apkUrl on another origin (port 8443) is refused; a relative name such as a.apk is
		// accepted.
		assertThrows(IllegalArgumentException.class, () -> new UpdateRelease(
				feed, 2, 1, "2.0", "https://localhost:8443/a.apk", sha, "", ""));
		// A checksum that is not a full SHA-256 hex string is refused.
		assertThrows(IllegalArgumentException.class, () -> new UpdateRelease(feed, 2, 1, "2.0", "a.apk", "abc", "", ""));
		// A minimum above the offered version (3 over 2) is refused.
		assertThrows(IllegalArgumentException.class, () -> new UpdateRelease(feed, 2, 3, "2.0", "a.apk", sha, "", ""));

		UpdateRelease empty = new UpdateRelease(feed, 2, 1, "2.0", "a.apk", sha, "", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An empty download is rejected even though its hash matches.
		assertThrows(IOException.class, () -> empty.copyVerified(new ByteArrayInputStream(new byte[0]), out, 10));
		UpdateRelease ten = new UpdateRelease(feed, 2, 1, "2.0", "a.apk", sha256(new byte[10]), "", "");
		// Ten bytes against a limit of 9 fail. out stays empty after both failures, so a failed
		// copy writes nothing to the caller's stream.
		assertThrows(IOException.class, () -> ten.copyVerified(new ByteArrayInputStream(new byte[10]), out, 9));
		assertEquals(0, out.size());
		// Ten bytes against a limit of exactly 10 pass and all reach out.
		ten.copyVerified(new ByteArrayInputStream(new byte[10]), out, 10);
		assertEquals(10, out.size());
	}

	/** Launches the app installed as signed by the "release" key. */
	private static MainActivity launch() throws Exception {
		MainActivity activity = Host.launch();
		// Gives the installed package the release certificate, which the downloaded APK's signer
		// is checked against.
		Signature signer = new Signature(((X509Certificate) key("release").getCertificate()).getEncoded());
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.signingInfo = ApkSigners.signingInfo(signer);
		return activity;
	}

	/** Picks 检查更新 until a check starts, and gives the dialog shown before it. */
	private static AlertDialog checkFromMenu(MainActivity activity) throws InterruptedException {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		int toasts = ShadowToast.shownToastCount();
		// A click during a check that is still running may not start a new one, so the loop keeps
		// clicking until a new toast shows that a check began.
		Host.until(() -> shadowOf(activity).clickMenuItem(Menu.FIRST + 1) && ShadowToast.shownToastCount() > toasts);
		return before;
	}

	private static AlertDialog shown(AlertDialog before) throws InterruptedException {
		// Waits for a dialog newer than before that is showing. Passing null accepts any showing
		// dialog, such as the one from the launch check.
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void failsToDownload(AlertDialog dialog) throws InterruptedException {
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// The failure appears in the same dialog's message once the worker finishes.
		Host.until(() -> message(dialog).contains("更新包暂时无法下载或校验失败"));
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void publish(int version, int minimum, String sha256, byte[] apk) throws IOException {
		SITE.mkdirs();
		// apkUrl is a relative name, resolved against the feed's URL; versionName is the code with
		// ".0", for example 2.0.
		Files.write(new File(SITE, "trip-relay.apk").toPath(), apk);
		Files.write(new File(SITE, "update.json").toPath(), String.format("{\"versionCode\":%d,"
				+ "\"minimumVersionCode\":%d,\"versionName\":\"%d.0\",\"apkUrl\":\"trip-relay.apk\","
				+ "\"sha256\":\"%s\"}", version, minimum, version, sha256).getBytes(StandardCharsets.UTF_8));
	}

	/** This package at versionCode 2, as aapt builds it, signed by the named key. */
	private static byte[] release(String signer) throws Exception {
		File unsigned = new File("target/stubs/unsigned.apk");
		File signed = new File("target/stubs/" + signer + ".apk");
		// --replace-version lets --version-code 2 override the manifest. The framework resources
		// are expected at that host path.
		run("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "--version-code", "2",
				"--replace-version", "-I", "/usr/share/android-framework-res/framework-res.apk",
				"-F", unsigned.getPath());
		KeyStore.PrivateKeyEntry key = key(signer);
		new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder(signer, key.getPrivateKey(),
				List.of((X509Certificate) key.getCertificate())).build()))
				.setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(26).build().sign();
		return Files.readAllBytes(signed.toPath());
	}

	private static KeyStore.PrivateKeyEntry key(String name) throws Exception {
		File file = new File("target/stubs/" + name + ".p12");
		// Each key is made once and then reused from target/stubs, so "release" and "other" keep
		// distinct, stable certificates.
		if (!file.exists()) {
			run("keytool", "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
					"-storepass", "changeit", "-alias", name, "-keyalg", "RSA", "-dname", "CN=" + name);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, "changeit".toCharArray());
		}
		return (KeyStore.PrivateKeyEntry) store.getEntry(name,
				new KeyStore.PasswordProtection("changeit".toCharArray()));
	}

	private static void run(String... command) throws Exception {
		// Fails the test when the tool exits non-zero; inheritIO shows the tool's output.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	private static String sha256(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
			// Lowercase hex with two digits per byte, 64 characters in all, as the feed's sha256
			// field expects.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
