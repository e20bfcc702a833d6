/*
 * Checks AmapKeyStore through the app. A key typed into the menu dialog is trimmed, stored, and
 * put into amap requests by the proxy. An empty entry clears it, and the proxy then answers 503.
 * Stored data that does not decrypt reads as an empty key.
 */
package cn.dortaren.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import stubs.Host;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AmapKeyTest {
	private static final String GEOCODE = MainActivity.ORIGIN + ProviderProxy.ROUTE + "amap/v3/geocode/geo?address=x";

	@Test
	public void menuSavesTheKeyThatTheProxyForwardsAndAnEmptyEntryClearsIt() throws Exception {
		MainActivity activity = Host.launch();
		save(activity, " " + ProviderProxyTest.KEY + " ");
		assertEquals("高德 Key 已保存。", ShadowToast.getTextOfLatestToast());
		assertEquals(ProviderProxyTest.KEY, new AmapKeyStore(activity).read());
		JSONObject answer = new JSONObject(Host.text(Host.fetch(activity, GEOCODE)));
		assertEquals(ProviderProxyTest.KEY, answer.getJSONObject("query").getString("key"));

		// The dialog is prefilled with the stored key, so save here returns the key saved by the
		// first call.
		assertEquals(ProviderProxyTest.KEY, save(activity, ""));
		assertEquals("", new AmapKeyStore(activity).read());
		assertEquals(503, Host.fetch(activity, GEOCODE).getStatusCode());
	}

	@Test
	public void readGivesNothingWhenNothingDecrypts() throws Exception {
		MainActivity activity = Host.launch();
		AmapKeyStore keys = new AmapKeyStore(activity);
		assertEquals("", keys.read());
		// Plants values under the store's preference names that its key cannot decrypt; read must
		// then give the empty string rather than throw.
		activity.getSharedPreferences("trip-relay", Context.MODE_PRIVATE).edit()
				.putString("amap", "bm90IGVuY3J5cHRlZA==").putString("amap-iv", "AAAAAAAAAAAAAAAA").commit();
		assertEquals("", keys.read());
	}

	/** Enters the key through the menu's dialog and gives what the dialog showed before. */
	private static String save(MainActivity activity, String key) {
		// Menu.FIRST is MainActivity's AMAP_KEY item.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		String shown = input.getText().toString();
		input.setText(key);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the click's work, including the toast, has run before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}
}
