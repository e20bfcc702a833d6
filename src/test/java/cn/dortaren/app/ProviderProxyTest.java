package cn.dortaren.app;

import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import stubs.Host;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderProxyTest {
	/**
	 * A 32-character hex key, which AmapKeyTest reuses.
	 */
	static final String KEY = "0123456789abcdef0123456789abcdef";
	private static final String ROUTE = MainActivity.ORIGIN + ProviderProxy.ROUTE;

	@Test
	public void forecastAndAmapRequestsReachTheirUpstreams() throws Exception {
		MainActivity activity = Host.launch();
		WebResourceResponse forecast = Host.fetch(activity, ROUTE + "forecast/v1/forecast?latitude=31.23"
				+ "&longitude=121.47&minutely_15=temperature_2m,precipitation&forecast_minutely_15=4&past_days=2");
		assertEquals(200, forecast.getStatusCode());
		JSONObject weather = new JSONObject(Host.text(forecast));
		assertEquals(31.23, weather.getDouble("latitude"), 0);
		assertEquals(4, weather.getJSONObject("minutely_15").getJSONArray("time").length());
		assertEquals(4, weather.getJSONObject("minutely_15").getJSONArray("precipitation").length());

		new AmapKeyStore(activity).write(KEY);
		WebResourceResponse geocode = Host.fetch(activity, ROUTE + "amap/v3/geocode/geo?address=%E4%B8%8A%E6%B5%B7"
				+ "&key=ffffffffffffffffffffffffffffffff");
		assertEquals("application/json", geocode.getMimeType());
		JSONObject place = new JSONObject(Host.text(geocode));
		assertEquals("/v3/geocode/geo", place.getString("path"));
		// The percent-encoded address reaches the upstream decoded.
		assertEquals("上海", place.getJSONObject("query").getString("address"));
		assertEquals(KEY, place.getJSONObject("query").getString("key"));

		WebResourceResponse map = Host.fetch(activity, ROUTE + "amap/v3/staticmap?size=400*300");
		assertEquals(200, map.getStatusCode());
		assertEquals("image/png", map.getMimeType());
		BufferedImage image = ImageIO.read(map.getData());
		assertEquals(400, image.getWidth());
		assertEquals(300, image.getHeight());
	}

	@Test
	public void rejectedRequestsGetTheirStatus() throws Exception {
		MainActivity activity = Host.launch();
		// An unknown provider name gives 404, and an amap request with no stored key gives 503.
		assertEquals(404, status(activity, "weather/v1/forecast?latitude=1"));
		assertEquals(503, status(activity, "amap/v3/geocode/geo?address=x"));
		new AmapKeyStore(activity).write(KEY);
		// These give 400: an amap endpoint outside the allowed set, missing or repeated
		// coordinates, and an address of 501 characters.
		assertEquals(400, status(activity, "amap/v3/ip?ip=1.2.3.4"));
		assertEquals(400, status(activity, "forecast/v1/forecast"));
		assertEquals(400, status(activity, "forecast/v1/forecast?latitude=1&latitude=2&longitude=3"));
		assertEquals(400, status(activity, "amap/v3/geocode/geo?address=" + "x".repeat(501)));
		// An out-of-range latitude, and a stored key the upstream rejects, are answered 502.
		assertEquals(502, status(activity, "forecast/v1/forecast?latitude=999&longitude=0"));
		new AmapKeyStore(activity).write("not-a-key");
		assertEquals(502, status(activity, "amap/v3/staticmap?size=400*300"));
	}

	@Test
	public void upstreamCallsStopAtEightyAMinute() throws Exception {
		MainActivity activity = Host.launch();
		// A fresh launch, so no earlier calls count. Eighty calls pass, and the 81st within the
		// same minute gets 429.
		for (int call = 0; call < 80; call++) {
			assertEquals(200, status(activity, "forecast/v1/forecast?latitude=1&longitude=2&forecast_minutely_15=1"));
		}
		assertEquals(429, status(activity, "forecast/v1/forecast?latitude=1&longitude=2&forecast_minutely_15=1"));
	}

	private static int status(MainActivity activity, String path) {
		return Host.fetch(activity, ROUTE + path).getStatusCode();
	}
}
