/*
 * Forwards WebView requests under a fixed route to either an AMap web service or the Open-Meteo
 * forecast endpoint and wraps the result as a WebResourceResponse. request strips the route and
 * picks the upstream and its allowlist of query parameter names. It rebuilds the outgoing URL from
 * only those parameters and checks a per-instance rate limit before fetching over HTTPS. Failures
 * return a small JSON error body through message, and every response goes through reply, which
 * disables caching.
 */
package cn.dortaren.app;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ProviderProxy {

  static final String ROUTE = "/__provider/";
  private static final String FORECAST = "https://api.open-meteo.com";
  private static final String FORECAST_PATH = "/v1/forecast";
  private static final String AMAP = "https://restapi.amap.com";
  /**
   * Maps each permitted AMap path to the space-separated query parameter names that may pass
   * through; a path absent here is rejected with 400.
   */
  private static final Map<String, String> AMAP_ENDPOINTS = new HashMap<>();

  /**
   * Start of the current 60-second counting window and the number of fetches granted in it, both
   * changed only inside the synchronized takeRequest.
   */
  private long minuteStart;
  private int requests;

  static {
    AMAP_ENDPOINTS.put("/v3/config/district", "keywords subdistrict extensions");
    AMAP_ENDPOINTS.put("/v3/weather/weatherInfo", "city extensions");
    AMAP_ENDPOINTS.put(
        "/v5/place/text",
        "page_size page_num keywords region city_limit types show_fields");
    AMAP_ENDPOINTS.put(
        "/v5/place/around",
        "page_size page_num keywords region city_limit types show_fields location radius sortrule");
    AMAP_ENDPOINTS.put("/v3/geocode/geo", "address city");
    AMAP_ENDPOINTS.put("/v3/geocode/regeo", "location extensions");
    AMAP_ENDPOINTS.put(
        "/v3/direction/transit/integrated",
        "origin destination city cityd strategy extensions");
    AMAP_ENDPOINTS.put("/v5/direction/driving", "origin destination show_fields strategy");
    AMAP_ENDPOINTS.put("/v5/direction/walking", "origin destination show_fields");
    AMAP_ENDPOINTS.put("/v3/assistant/coordinate/convert", "locations coordsys");
    AMAP_ENDPOINTS.put("/v3/staticmap", "size markers paths");
  }

  /**
   * The request path must begin with ROUTE, because the prefix is cut off by length without being
   * checked.
   */
  WebResourceResponse request(Uri request, String amapKey) {
    String path = request.getPath().substring(ROUTE.length());
    String base;
    String endpoint;
    String allowed;
    if (path.startsWith("amap/")) {
      if (amapKey.isEmpty()) return message(503, "需要先配置高德 Key。");
      base = AMAP;
      // Cutting four characters keeps the leading slash, so "amap/v3/geocode/geo" becomes
      // "/v3/geocode/geo", matching the map's keys.
      endpoint = path.substring(4);
      allowed = AMAP_ENDPOINTS.get(endpoint);
    } else if (path.equals("forecast" + FORECAST_PATH)) {
      base = FORECAST;
      endpoint = FORECAST_PATH;
      // Only these query parameters are forwarded to the forecast service.
      allowed = "latitude longitude minutely_15 forecast_minutely_15 timeformat";
    } else {
      return message(404, "数据接口不存在。");
    }
    // An unknown endpoint, a missing query, or a query over 3072 encoded characters is rejected
    // before any parameter parsing.
    if (allowed == null
        || request.getEncodedQuery() == null
        || request.getEncodedQuery().length() > 3072) {
      return message(400, "数据查询参数无效。");
    }
    Uri.Builder url = Uri.parse(base + endpoint).buildUpon();
    // Names outside the allowlist are dropped, and an absent allowed name is skipped. An allowed
    // name may appear at most once, with a value of up to 500 characters.
    for (String key : allowed.split(" ")) {
      List<String> values = request.getQueryParameters(key);
      if (values.isEmpty()) continue;
      if (values.size() != 1 || values.get(0).length() > 500)
        return message(400, "查询参数无效。");
      url.appendQueryParameter(key, values.get(0));
    }
    boolean image = endpoint.equals("/v3/staticmap");
    if (base.equals(AMAP)) {
      // The key is added after the client's parameters and "key" is in no allowlist, so a caller
      // cannot supply or override it.
      url.appendQueryParameter("key", amapKey);
      // Static maps return image bytes, so JSON output is not requested for them.
      if (!image) url.appendQueryParameter("output", "json");
    }
    // The limit is consulted only after validation, so rejected requests do not use up the
    // per-minute budget.
    if (!takeRequest()) return message(429, "请求较多，请稍后重试。");
    byte[] body;
    String type = image ? "" : "application/json";
    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) new URL(url.build().toString()).openConnection();
      // Redirects are not followed, so any non-200 reply, including a 3xx, becomes a 502.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(7000);
      connection.setReadTimeout(8000);
      // Static maps are accepted only as PNG or JPEG.
      connection.setRequestProperty("Accept", image ? "image/png, image/jpeg" : "application/json");
      if (connection.getResponseCode() != 200) return message(502, "上游数据服务暂不可用。");
      if (image) {
        String contentType = connection.getContentType();
        // Parameters after the media type are dropped and case is lowered, e.g. "image/PNG;
        // charset=x" becomes "image/png".
        type = contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (!type.equals("image/png") && !type.equals("image/jpeg")) {
          return message(502, "高德底图暂不可用。");
        }
      }
      try (InputStream input = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
          // The size check runs before each chunk is written, so the buffer never holds more than
          // 2,000,000 bytes.
          if (output.size() + read > 2_000_000) return message(502, "上游返回的数据过长。");
          output.write(buffer, 0, read);
        }
        body = output.toByteArray();
      }
    } catch (IOException | ClassCastException ignored) {
      return message(502, "无法连接地图或天气服务。");
    } finally {
      if (connection != null) connection.disconnect();
    }
    return reply(200, body, type);
  }

  /**
   * Fixed-window limiter: once 60 seconds have passed since minuteStart the counter resets, and at
   * most 80 requests are granted per window, so the 81st call in the same window returns false.
   */
  private synchronized boolean takeRequest() {
    long now = SystemClock.elapsedRealtime();
    if (now - minuteStart >= 60_000) {
      minuteStart = now;
      requests = 0;
    }
    if (requests >= 80) return false;
    requests++;
    return true;
  }

  /**
   * The text is escaped with JSONObject.quote, giving a UTF-8 body of the form {"error":"..."}.
   */
  static WebResourceResponse message(int status, String message) {
    return reply(
        status,
        ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8),
        "application/json");
  }

  /**
   * A charset is declared only for JSON, so image bytes carry none. Every response is marked
   * no-store.
   */
  private static WebResourceResponse reply(int status, byte[] body, String type) {
    return new WebResourceResponse(
        type,
        type.equals("application/json") ? "UTF-8" : null,
        status,
        status == 200 ? "OK" : "Data request rejected",
        Collections.singletonMap("Cache-Control", "no-store"),
        new ByteArrayInputStream(body));
  }
}
