/*
 * Checks that launch loads index.html from ORIGIN with JavaScript on, and that the page is served
 * from the assets as text/html and refers to the forecast proxy route. It also checks that a
 * missing asset gives 404, and that the same proxy path on another host returns null and is left
 * to the network.
 */
package cn.dortaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import stubs.Host;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launchLoadsThePageFromTheAssets() throws Exception {
		MainActivity activity = Host.launch();
		assertEquals("https://appassets.androidplatform.net/index.html",
				shadowOf(Host.page(activity)).getLastLoadedUrl());
		assertTrue(Host.page(activity).getSettings().getJavaScriptEnabled());

		WebResourceResponse page = Host.fetch(activity, "https://appassets.androidplatform.net/index.html");
		assertEquals("text/html", page.getMimeType());
		assertTrue(Host.text(page).contains("/__provider/forecast/v1/forecast"));
		assertEquals(404, Host.fetch(activity, "https://appassets.androidplatform.net/missing.html").getStatusCode());
		assertNull(Host.fetch(activity, "https://example.com/__provider/forecast/v1/forecast?latitude=1"));
	}
}
