/*
 * Drives the page's file chooser into the camera flow. choose calls the WebChromeClient's
 * onShowFileChooser with an AtomicReference as the callback and returns the camera intent the
 * activity started. take writes bytes through that intent's output URI, as a camera app would, and
 * receiveResult delivers the result. The tests check that a written photo reaches the callback and
 * is readable, with name and size, through the capture provider, and that a cancel or an empty
 * file gives null. They also check which URIs CapturePhotos accepts and that old captures are
 * pruned.
 */
package cn.dortaren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import stubs.Host;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapturePhotosTest {
	@Test
	public void photoTakenThroughTheChooserReachesThePage() throws Exception {
		MainActivity activity = Host.launch();
		AtomicReference<Uri[]> chosen = new AtomicReference<>();
		Intent camera = choose(activity, chosen);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera app writes into this app's provider, so the intent must carry the write
		// grant.
		assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(output.toString().startsWith("content://cn.dortaren.app.capture/capture-"));
		byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
		take(activity, camera, photo);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

		assertEquals(output, chosen.get()[0]);
		try (InputStream in = activity.getContentResolver().openInputStream(chosen.get()[0]);
			 Cursor row = activity.getContentResolver().query(output, null, null, null, null)) {
			assertArrayEquals(photo, in.readAllBytes());
			assertTrue(row.moveToFirst());
			assertEquals(output.getLastPathSegment(), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(photo.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void cancelledOrEmptyCaptureGivesNull() throws Exception {
		MainActivity activity = Host.launch();
		// The reference starts non-null so that the assertion proves the callback really delivered
		// null.
		AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
		Intent camera = choose(activity, chosen);
		// Bytes are written, yet RESULT_CANCELED still gives null.
		take(activity, camera, new byte[]{1});
		shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertNull(chosen.get());
		chosen.set(new Uri[0]);
		// RESULT_OK with nothing written also gives null, because photoTaken checks the file's
		// length.
		shadowOf(activity).receiveResult(choose(activity, chosen), Activity.RESULT_OK, null);
		assertNull(chosen.get());
	}

	@Test
	public void captureRules() throws Exception {
		Activity activity = Host.launch();
		// Names that do not start with capture-, and paths nested below the authority, are
		// refused.
		assertThrows(IllegalArgumentException.class, () -> CapturePhotos.file(activity,
				Uri.parse("content://cn.dortaren.app.capture/photo.jpg")));
		assertThrows(IllegalArgumentException.class, () -> CapturePhotos.file(activity,
				Uri.parse("content://cn.dortaren.app.capture/sub/capture-1.jpg")));

		File old = CapturePhotos.file(activity, CapturePhotos.create(activity));
		File recent = CapturePhotos.file(activity, CapturePhotos.create(activity));
		// Backdates one capture by 25 hours. The next create deletes it but keeps the fresh one.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
		CapturePhotos.create(activity);
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	/** Writes the photo as a camera app does, through the intent's output URI. */
	private static void take(Activity activity, Intent camera, byte[] photo) throws Exception {
		try (OutputStream out = activity.getContentResolver().openOutputStream(
				camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(photo);
		}
	}

	private static Intent choose(MainActivity activity, AtomicReference<Uri[]> chosen) {
		WebView page = Host.page(activity);
		// null params are enough, because MainActivity's chooser never reads them.
		shadowOf(page).getWebChromeClient().onShowFileChooser(page, chosen::set, null);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}
}
