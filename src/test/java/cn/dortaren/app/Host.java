package cn.dortaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.DeviceKeyStore;
import stubs.Upstreams;

/** The host's set-up and the page's side of MainActivity, for the tests. */
final class Host {
	static MainActivity launch() throws IOException, InterruptedException {
		Upstreams.start();
		DeviceKeyStore.install();
		return Robolectric.setupActivity(MainActivity.class);
	}

	static WebView page(Activity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static WebResourceResponse fetch(Activity activity, String url) {
		WebView page = page(activity);
		return shadowOf(page).getWebViewClient().shouldInterceptRequest(page, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	static String text(WebResourceResponse response) throws IOException {
		return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Runs the main looper until the condition holds, as the app's worker threads post back to it. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int tries = 0; !condition.getAsBoolean(); tries++) {
			if (tries > 500) {
				throw new AssertionError("Timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
