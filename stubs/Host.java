// The app's host here: Robolectric. start() is the README's start command: it brings up the
// stand-ins (Upstreams, DeviceKeyStore), launches MainActivity as Robolectric starts an activity,
// and prints what the screen loaded. The tests launch the app and reach its page through here too.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import cn.dortaren.app.MainActivity;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Host {
	@Test
	public void start() throws Exception {
		MainActivity activity = launch();
		String url = shadowOf(page(activity)).getLastLoadedUrl();
		WebResourceResponse served = fetch(activity, url);
		System.out.printf("%s: MainActivity shows %s (%s, %d bytes from the assets)%n",
				activity.getApplicationInfo().loadLabel(activity.getPackageManager()), url,
				served.getMimeType(), served.getData().readAllBytes().length);
	}

	public static MainActivity launch() throws IOException, InterruptedException {
		Upstreams.start();
		DeviceKeyStore.install();
		return Robolectric.setupActivity(MainActivity.class);
	}

	public static WebView page(Activity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static WebResourceResponse fetch(Activity activity, String url) {
		WebView page = page(activity);
		// The request always reports GET, no headers, no gesture, not main frame and no redirect,
		// whatever the URL, while a WebView would report index.html as a main-frame load.
		return shadowOf(page).getWebViewClient().shouldInterceptRequest(page, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	public static String text(WebResourceResponse response) throws IOException {
		return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Runs the main looper until the condition holds, as the app's worker threads post back to it. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int tries = 0; !condition.getAsBoolean(); tries++) {
			if (tries > 500) {
				throw new AssertionError("Timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
