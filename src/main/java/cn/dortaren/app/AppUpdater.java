/*
 * Checks an HTTPS feed, named in the asset update-url.txt, for a JSON release description, and
 * shows a dialog when that release applies to the installed version code. On confirmation it
 * downloads the APK into the cache, checks it through UpdateRelease.copyVerified and against the
 * installed package's name, version and signers, then opens the system installer. Network work
 * runs on one worker thread, and its results are applied through onUi. The flags checking and
 * busy, together with the dialog, stop overlapping checks, downloads and installs. The host
 * activity must pass its activity results to handleResult and call destroy when it goes away.
 */
package cn.dortaren.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdater {
	/**
	 * Request codes that let handleResult tell the permission screen's result from the
	 * installer's.
	 */
	private static final int INSTALL_PERMISSION = 821;
	private static final int INSTALL_APK = 822;
	/**
	 * Byte cap for the release JSON, applied both to Content-Length and while reading.
	 */
	private static final int MAX_MANIFEST = 8192;
	/**
	 * 128 * 1024 * 1024 = 134,217,728 bytes, the largest APK accepted.
	 */
	private static final long MAX_APK = 128L * 1024L * 1024L;

	private final Activity activity;
	private final URI feed;
	private final long currentVersion;
	private final String currentName;
	/**
	 * A single thread runs fetches and downloads one after another, never in parallel.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * checking is true while a feed fetch is outstanding; busy is true while a download runs or
	 * the installer is pending.
	 */
	private boolean checking;
	private boolean busy;
	/**
	 * chosen is the release shown in the dialog; downloaded is the release whose verified APK is
	 * already cached, so that a repeat tap can skip the download.
	 */
	private UpdateRelease chosen;
	private UpdateRelease downloaded;
	private AlertDialog dialog;

	AppUpdater(Activity activity) {
		this.activity = activity;
		feed = configuredFeed(activity);
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			currentVersion = version(info);
			currentName = info.versionName;
		} catch (PackageManager.NameNotFoundException error) {
			throw new IllegalStateException(error);
		}
	}

	/**
	 * userRequested decides whether "up to date", "not configured" and failure messages are shown;
	 * automatic checks speak only when an update is available.
	 */
	void check(boolean userRequested) {
		if (feed == null) {
			if (userRequested) {
				message("应用更新", "当前版本 " + currentName + "。此安装包尚未配置更新发布地址。");
			}
			return;
		}
		// Skips a new check while one is running, a download is running, or a dialog is already
		// open.
		if (checking || busy || (dialog != null && dialog.isShowing())) {
			return;
		}
		checking = true;
		if (userRequested) {
			Toast.makeText(activity, "正在检查更新…", Toast.LENGTH_SHORT).show();
		}
		worker.execute(() -> {
			UpdateRelease found;
			try {
				found = fetchRelease();
			} catch (IOException | JSONException | IllegalArgumentException ignored) {
				found = null;
			}
			// Copied into an effectively final local so the UI lambda can capture it.
			UpdateRelease latest = found;
			onUi(() -> {
				checking = false;
				if (latest != null && latest.availableFor(currentVersion)) {
					showRelease(latest);
				} else if (userRequested) {
					message("应用更新", latest == null ? "暂时无法检查更新，请稍后重试。" : "当前版本 "
							+ currentName + " 已是最新版本。");
				}
			});
		});
	}

	/**
	 * Reads at most 2048 bytes; a missing asset, blank text or a URI that validateHttps rejects
	 * all give null, which check treats as "no feed configured".
	 */
	private static URI configuredFeed(Activity activity) {
		try (InputStream stream = activity.getAssets().open("update-url.txt")) {
			String value = readText(stream, 2048).trim();
			return value.isEmpty() ? null : UpdateRelease.validateHttps(URI.create(value));
		} catch (IOException | IllegalArgumentException ignored) {
			return null;
		}
	}

	private UpdateRelease fetchRelease() throws IOException, JSONException {
		HttpsURLConnection connection = connect(feed, MAX_MANIFEST);
		try (InputStream stream = connection.getInputStream()) {
			JSONObject json = new JSONObject(readText(stream, MAX_MANIFEST));
			return new UpdateRelease(feed,
					integer(json, "versionCode"),
					integer(json, "minimumVersionCode"),
					json.getString("versionName"),
					json.getString("apkUrl"),
					json.getString("sha256"),
					json.optString("notes", ""),
					json.optString("requiredReason", ""));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Accepts only values that org.json parsed as Integer, so a quoted "5" or 5.0 fails the whole
	 * fetch.
	 */
	private static int integer(JSONObject json, String name) throws JSONException {
		Object value = json.get(name);
		if (!(value instanceof Integer)) {
			throw new JSONException("Invalid version code");
		}
		return (Integer) value;
	}

	/**
	 * Stops as soon as the total would pass maximum, so a body without Content-Length is still
	 * bounded; with maximum 8192, 8000 bytes read plus a 2048-byte chunk makes 10048 and throws.
	 */
	private static String readText(InputStream input, int maximum) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		for (int length; (length = input.read(buffer)) != -1; ) {
			if (output.size() + length > maximum) {
				throw new IOException("Update metadata is too large");
			}
			output.write(buffer, 0, length);
		}
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Redirects are not followed, so a 3xx response fails the 200 check; identity encoding keeps
	 * Content-Length equal to the body size. An unknown length (-1) passes here and leaves the
	 * limit to the reading code. The connection is closed on failure because callers disconnect
	 * only a returned one.
	 */
	private static HttpsURLConnection connect(URI uri, long maximum) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);
		connection.setConnectTimeout(7000);
		connection.setReadTimeout(12000);
		connection.setRequestProperty("Accept-Encoding", "identity");
		try {
			if (connection.getResponseCode() != 200
					|| connection.getContentLengthLong() > maximum) {
				throw new IOException("Invalid update response");
			}
			return connection;
		} catch (IOException error) {
			connection.disconnect();
			throw error;
		}
	}

	/**
	 * The positive listener is passed as null and set in OnShowListener, so a tap starts the
	 * download without dismissing the dialog; a required release makes the dialog non-cancelable
	 * and turns the negative button into finishing the activity.
	 */
	private void showRelease(UpdateRelease release) {
		chosen = release;
		boolean required = release.requiredFor(currentVersion);
		dialog = new AlertDialog.Builder(activity)
				.setTitle(required ? "需要更新后继续使用" : "发现新版本")
				.setMessage(details(null))
				.setCancelable(!required)
				.setPositiveButton("立即更新", null)
				.setNegativeButton(required ? "退出应用" : "稍后", (target, which) -> {
					if (required) {
						activity.finish();
					}
				})
				.create();
		dialog.setCanceledOnTouchOutside(!required);
		dialog.setOnShowListener(target -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.setOnClickListener(view -> startDownload()));
		dialog.show();
	}

	/**
	 * Rebuilds the whole message from chosen each time; a null status leaves the status paragraph
	 * out.
	 */
	private String details(String status) {
		StringBuilder value = new StringBuilder();
		value.append("当前版本 ").append(currentName).append("，新版本 ")
				.append(chosen.versionName).append("。");
		if (chosen.requiredFor(currentVersion)) {
			value.append("\n\n").append(chosen.requiredReason.isEmpty()
					? "当前版本低于最低可用版本。" : chosen.requiredReason);
		}
		if (!chosen.notes.isEmpty()) {
			value.append("\n\n").append(chosen.notes);
		}
		if (status != null) {
			value.append("\n\n").append(status);
		}
		return value.toString();
	}

	/**
	 * busy is updated even when no dialog is showing; while working, both buttons and cancelling
	 * are disabled, and a required release is never cancelable.
	 */
	private void state(boolean working, String status) {
		busy = working;
		if (dialog == null || !dialog.isShowing()) {
			return;
		}
		dialog.setCancelable(!working && !chosen.requiredFor(currentVersion));
		dialog.setCanceledOnTouchOutside(!working && !chosen.requiredFor(currentVersion));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!working);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!working);
		dialog.setMessage(details(status));
	}

	/**
	 * The release is captured before the worker starts, so the worker is unaffected if chosen
	 * changes later; a reference match with downloaded plus an existing file goes straight to
	 * installing.
	 */
	private void startDownload() {
		if (busy) {
			return;
		}
		UpdateRelease release = chosen;
		if (downloaded == release && UpdateApk.file(activity).isFile()) {
			requestInstall();
			return;
		}
		state(true, "正在下载安装包并验证，请稍候…");
		worker.execute(() -> {
			try {
				download(release);
				onUi(() -> {
					downloaded = release;
					requestInstall();
				});
			} catch (IOException | PackageManager.NameNotFoundException | RuntimeException ignored) {
				onUi(() -> state(false, "更新包暂时无法下载或校验失败，请再次点击「立即更新」。"));
			}
		});
	}

	/**
	 * The temp file is created in the target's own directory before the rename. The finally delete
	 * removes a partial or rejected file; after a successful rename the temp path no longer
	 * exists.
	 */
	private void download(UpdateRelease release) throws IOException,
			PackageManager.NameNotFoundException {
		File target = UpdateApk.file(activity);
		File directory = target.getParentFile();
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot create update cache");
		}
		File temporary = File.createTempFile("download-", ".apk", directory);
		try {
			HttpsURLConnection connection = connect(release.apk, MAX_APK);
			try (InputStream input = connection.getInputStream();
					FileOutputStream output = new FileOutputStream(temporary)) {
				release.copyVerified(input, output, MAX_APK);
			} finally {
				connection.disconnect();
			}
			// Verification happens before the rename, so the target file is only ever replaced by
			// an APK that passed.
			verifyPackage(temporary, release);
			if (!temporary.renameTo(target)) {
				throw new IOException("Cannot finalize APK");
			}
		} finally {
			temporary.delete();
		}
	}

	/**
	 * Requires the same package name, exactly the release's version code, that the release still
	 * applies to the installed version, and an equal set of signers. The flags are chosen by API
	 * level.
	 */
	private void verifyPackage(File candidate, UpdateRelease release)
			throws PackageManager.NameNotFoundException, IOException {
		PackageManager manager = activity.getPackageManager();
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? PackageManager.GET_SIGNING_CERTIFICATES
				: PackageManager.GET_SIGNATURES;
		PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
		PackageInfo downloaded = manager.getPackageArchiveInfo(candidate.getPath(), flags);
		if (downloaded == null
				|| !installed.packageName.equals(downloaded.packageName)
				|| version(downloaded) != release.versionCode
				|| !release.availableFor(version(installed))
				|| !sameSigners(signers(installed), signers(downloaded))) {
			throw new IOException("APK does not match the installed app or release");
		}
	}

	/**
	 * Uses the long version code from API P on and the int versionCode before it.
	 */
	private static long version(PackageInfo info) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
	}

	private static Signature[] signers(PackageInfo info) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return info.signatures;
		}
		return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
	}

	/**
	 * Compares the signers as sets, so order does not matter; null or empty installed signers
	 * never match.
	 */
	private static boolean sameSigners(Signature[] one, Signature[] two) {
		if (one == null || one.length == 0 || two == null) {
			return false;
		}
		return new HashSet<>(Arrays.asList(one)).equals(new HashSet<>(Arrays.asList(two)));
	}

	/**
	 * busy stays true until handleResult runs. Without install permission, the settings page opens
	 * and handleResult retries afterwards. EXTRA_RETURN_RESULT makes the installer report back
	 * under INSTALL_APK, and the ClipData repeats the URI so that the read grant covers it.
	 */
	private void requestInstall() {
		state(true, "请在 Android 系统界面确认安装。");
		try {
			if (!activity.getPackageManager().canRequestPackageInstalls()) {
				Intent intent = new Intent(
						Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + activity.getPackageName()));
				activity.startActivityForResult(intent, INSTALL_PERMISSION);
				return;
			}
			Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
					.setData(UpdateApk.URI)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
					.putExtra(Intent.EXTRA_RETURN_RESULT, true);
			install.setClipData(ClipData.newRawUri("行程接力更新", UpdateApk.URI));
			activity.startActivityForResult(install, INSTALL_APK);
		} catch (android.content.ActivityNotFoundException | SecurityException error) {
			state(false, "无法打开系统安装界面，请检查手机的安装权限后重试。");
		}
	}

	/**
	 * Returns true for its own request codes so the caller can skip other handling; the install is
	 * retried only if an APK was downloaded and permission is now granted.
	 */
	boolean handleResult(int request, int result) {
		if (request == INSTALL_PERMISSION) {
			if (downloaded != null && activity.getPackageManager().canRequestPackageInstalls()) {
				requestInstall();
			} else {
				state(false, "允许此应用安装更新后，再点「立即更新」。");
			}
			return true;
		}
		if (request == INSTALL_APK) {
			state(false, result == Activity.RESULT_OK
					? "请重新打开应用。" : "安装未完成，可以重新开始安装。");
			return true;
		}
		return false;
	}

	private void message(String title, String body) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(body)
				.setPositiveButton("确定", null)
				.show();
	}

	/**
	 * Drops the action if the activity is finishing or destroyed, so no dialog or state change
	 * touches a dead activity.
	 */
	private void onUi(Runnable action) {
		activity.runOnUiThread(() -> {
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				action.run();
			}
		});
	}

	/**
	 * shutdownNow interrupts a running fetch or download; dismissing the dialog keeps it from
	 * outliving the activity.
	 */
	void destroy() {
		worker.shutdownNow();
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
