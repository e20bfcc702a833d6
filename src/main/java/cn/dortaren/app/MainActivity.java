/*
 * Hosts one WebView that loads index.html from ORIGIN and answers every request to that origin
 * in-app. Paths under ProviderProxy.ROUTE go to the proxy along with the key read from
 * AmapKeyStore. Other paths are read from the APK assets, and URLs off the origin return null, so
 * the WebView fetches them itself. The page's file chooser is answered by a camera capture into a
 * CapturePhotos URI; the pending callback and that URI wait in fields until onActivityResult. The
 * updater checks once in onCreate with false and again from the menu with true, and it sees every
 * activity result first.
 */
package cn.dortaren.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLConnection;

public class MainActivity extends Activity {
	static final String ORIGIN = "https://appassets.androidplatform.net";
	private static final int CAPTURE_PHOTO = 823;
	private static final int AMAP_KEY = Menu.FIRST;
	private static final int CHECK_UPDATE = Menu.FIRST + 1;

	private final ProviderProxy proxy = new ProviderProxy();
	private AmapKeyStore keys;
	private AppUpdater updater;
	/**
	 * The page's pending chooser callback. It is non-null only from takePhoto until photoTaken,
	 * which answers it exactly once and clears it.
	 */
	private ValueCallback<Uri[]> chooser;
	private Uri capture;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		keys = new AmapKeyStore(this);
		WebView page = new WebView(this);
		page.getSettings().setJavaScriptEnabled(true);
		page.getSettings().setDomStorageEnabled(true);
		page.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// WebView calls this off the UI thread for every request, page and subresources
				// alike; returning null lets the WebView load the URL over the network.
				return answer(request.getUrl());
			}
		});
		page.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
											 FileChooserParams params) {
				takePhoto(callback);
				// Returning true commits the activity to calling the callback later, through
				// photoTaken.
				return true;
			}
		});
		setContentView(page);
		page.loadUrl(ORIGIN + "/index.html");
		updater = new AppUpdater(this);
		updater.check(false);
	}

	private WebResourceResponse answer(Uri url) {
		String path = url.getPath();
		if (!url.toString().startsWith(ORIGIN + "/") || path == null) {
			return null;
		}
		if (path.startsWith(ProviderProxy.ROUTE)) {
			return proxy.request(url, keys.read());
		}
		// Drops the leading slash, so /index.html opens the asset index.html. The type is guessed
		// from the extension (.html gives text/html), and an asset that is missing gives a 404
		// page.
		String name = path.substring(1);
		try {
			return new WebResourceResponse(URLConnection.guessContentTypeFromName(name), "UTF-8",
					getAssets().open(name));
		} catch (IOException missing) {
			return ProviderProxy.message(404, "页面不存在。");
		}
	}

	private void takePhoto(ValueCallback<Uri[]> callback) {
		// If the page opens a second chooser before the first result, the first callback is
		// answered with null so it is not left waiting.
		if (chooser != null) {
			chooser.onReceiveValue(null);
		}
		chooser = callback;
		try {
			capture = CapturePhotos.create(this);
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
					.putExtra(MediaStore.EXTRA_OUTPUT, capture)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAPTURE_PHOTO);
		} catch (IOException | ActivityNotFoundException error) {
			// If no file could be created or no camera app exists, the callback is answered at
			// once with null; taken is false, so the unset capture is never read.
			photoTaken(false);
		}
	}

	private void photoTaken(boolean taken) {
		// A camera can return RESULT_OK without writing anything, so an empty file counts as no
		// photo and the page gets null.
		boolean kept = taken && CapturePhotos.file(this, capture).length() > 0;
		chooser.onReceiveValue(kept ? new Uri[]{capture} : null);
		chooser = null;
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// The updater's own requests (settings, installer) are consumed here before the camera
		// code looks at the result.
		if (updater.handleResult(request, result)) {
			return;
		}
		// A CAPTURE_PHOTO result with no pending chooser falls through to super.
		if (request == CAPTURE_PHOTO && chooser != null) {
			photoTaken(result == RESULT_OK);
		} else {
			super.onActivityResult(request, result, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, AMAP_KEY, Menu.NONE, "高德 Key");
		menu.add(Menu.NONE, CHECK_UPDATE, Menu.NONE, "检查更新");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == AMAP_KEY) {
			editKey();
		} else if (item.getItemId() == CHECK_UPDATE) {
			updater.check(true);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void editKey() {
		EditText input = new EditText(this);
		input.setSingleLine();
		// The field is prefilled with the stored key. Saving trims the input, and saving an empty
		// string stores an empty key.
		input.setText(keys.read());
		new AlertDialog.Builder(this)
				.setTitle("高德 Key")
				.setView(input)
				.setPositiveButton("保存", (dialog, which) -> Toast.makeText(this,
						keys.write(input.getText().toString().trim()) ? "高德 Key 已保存。" : "高德 Key 保存失败。",
						Toast.LENGTH_SHORT).show())
				.setNegativeButton("取消", null)
				.show();
	}

	@Override
	protected void onDestroy() {
		// Lets the updater release what it holds before the activity goes away.
		updater.destroy();
		super.onDestroy();
	}
}
