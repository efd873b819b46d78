/*
 * Drives the multiview screen through Host against the inherited recording server on s_Port.
 * openMultiview connects with the multiview setting on and waits for Multiview; the helpers read
 * thumbnails and sample their bitmaps; touch and rotate feed the screen gestures and turns. Image
 * checks compare one sampled pixel with the hue from cameraColor, allowing a per-channel
 * tolerance. Every wait runs the main looper through Host.waitFor, so network replies and redraws
 * can land.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Multiview pages of live thumbnails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiviewTest extends WithRecordingServer {

	static Host openMultiview() {
		Host host = ServerTest.connect(s_Port, "1234", true);
		// Host.waitFor advances the looper in 50 ms steps and gives up after 20 s of wall-clock
		// time, which fails the test here.
		assertTrue(host.waitFor(() -> host.top() instanceof Multiview, 20000));
		return host;
	}

	static FrameLayout thumbnail(Host host, int page, int index) {
		LinearLayout content = (LinearLayout) host.top().findViewById(R.id.multiview_content_scroll);
		// page is a child index in the content layout, not the number the user sees: the tests
		// read the first camera page at child 1 and the second at child 2.
		return ((ThumbnailPage) content.getChildAt(page)).getM_ThumbnailArray().get(index);
	}

	static Bitmap image(FrameLayout thumbnail) {
		ImageView image = (ImageView) thumbnail.findViewById(R.id.thumbnail_image);
		// Returns null until a BitmapDrawable is set, so callers can poll it inside waitFor.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	/** True when the pixel is within 48 of the colour on each channel. */
	static boolean near(int pixel, int color) {
		// The bound is strict. For colour (204, 150, 41), a red of 251 differs by 47 and passes,
		// while a red of 252 differs by 48 and fails.
		return Math.abs(Color.red(pixel) - Color.red(color)) < 48 && Math.abs(Color.green(pixel) - Color.green(color)) < 48
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 48;
	}

	/** The stand-in's colour for a camera id. */
	static int cameraColor(int id) {
		// The hue is id / 9, so colours repeat every nine ids. For id 1 the hue is 0.111 and the
		// result is rgb(204, 150, 41).
		java.awt.Color color = java.awt.Color.getHSBColor(id / 9f, 0.8f, 0.8f);
		return Color.rgb(color.getRed(), color.getGreen(), color.getBlue());
	}

	static boolean showsCamera(FrameLayout thumbnail, int id) {
		Bitmap bitmap = image(thumbnail);
		// Samples one pixel a quarter in from the left and top edges, and returns false while no
		// bitmap is set.
		return bitmap != null && near(bitmap.getPixel(bitmap.getWidth() / 4, bitmap.getHeight() / 4), cameraColor(id));
	}

	static void touch(View view, float... xy) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// Coordinates come in x, y pairs: the first pair is ACTION_DOWN, the last is ACTION_UP
			// and any between are ACTION_MOVE. A single pair yields only ACTION_DOWN, because the
			// first test wins.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Times advance 10 ms per array index, so pairs are 20 ms apart. For (300, 200, 10,
			// 200, 10, 200): down at 0 ms, move at 20 ms, up at 40 ms.
			MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, xy[i], xy[i + 1], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void firstPageShowsEachCameraImage() {
		Host host = openMultiview();
		assertEquals(2, ((PageControlView) host.top().findViewById(R.id.multiview_page_control)).getM_NumberOfPages());
		String[] names = {"Entrance", "Parking", "Hall", "Office", "Stock", "Garden"};
		for (int i = 0; i < 6; i++) {
			assertEquals(names[i], ((TextView) thumbnail(host, 1, i).findViewById(R.id.thumbnail_title)).getText().toString());
		}
		for (int i = 0; i < 5; i++) {
			final int index = i;
			// The first five slots must show the colours of camera ids 1 to 5, each within its own
			// 20 s wait.
			assertTrue("camera " + (i + 1), host.waitFor(() -> showsCamera(thumbnail(host, 1, index), index + 1), 20000));
		}
		assertTrue(host.waitFor(() -> image(thumbnail(host, 1, 5)) != null, 20000));
		Bitmap disconnected = image(thumbnail(host, 1, 5));
		// The sixth slot only has to get some bitmap; its centre is then compared with a fixed
		// colour, not a camera hue.
		assertTrue(near(disconnected.getPixel(disconnected.getWidth() / 2, disconnected.getHeight() / 2), Color.rgb(0x7B, 0x1F, 0xA2)));
	}

	@Test
	public void swipeAndPageControlChangePage() {
		Host host = openMultiview();
		View scroll = host.top().findViewById(R.id.multiview_horizontal_scroll);
		// Dragging from x 300 to x 10 moves to the next page. The repeated last pair makes the
		// final event an ACTION_UP at the same place.
		touch(scroll, 300, 200, 10, 200, 10, 200);
		host.idle(10);
		assertEquals(2, ((Multiview) host.top()).getM_CurrentPage());
		assertTrue(host.waitFor(() -> showsCamera(thumbnail(host, 2, 0), 8), 20000));
		assertFalse(thumbnail(host, 2, 2).isShown());

		PageControlView control = (PageControlView) host.top().findViewById(R.id.multiview_page_control);
		// Touching near the left edge of the page control selects page 1, and near the right edge
		// page 2. Both take effect with no idling.
		touch(control, 10, 10, 10, 10);
		assertEquals(1, ((Multiview) host.top()).getM_CurrentPage());
		touch(control, control.getWidth() - 10, 10, control.getWidth() - 10, 10);
		assertEquals(2, ((Multiview) host.top()).getM_CurrentPage());
	}

	@Test
	public void swipePastLastPageConnectsNextServer() {
		Host host = openMultiview();
		host.back();
		host.top(DeviceList.class);
		// A second server row, "other", points at the same port.
		DeviceListTest.addServer(host, "other", String.valueOf(s_Port), "admin", "1234");
		ServerTest.tap(host, 2);
		assertTrue(host.waitFor(() -> host.top() instanceof Multiview && showsCamera(thumbnail(host, 1, 0), 1), 20000));
		View scroll = host.top().findViewById(R.id.multiview_horizontal_scroll);
		touch(scroll, 300, 200, 10, 200, 10, 200);
		// The first left drag reaches the last page; the second drags past it.
		touch(scroll, 300, 200, 10, 200, 10, 200);
		Application application = (Application) host.top().getApplication();
		// Waits for the box to report ID 3 with its camera list ready, then for page 1 to show
		// camera 1 again.
		assertTrue(host.waitFor(() -> application.getM_p_EbooBox() != null && application.getM_p_EbooBox().getM_ID() == 3
				&& application.getM_p_EbooBox().isM_f_CameraList_ready(), 20000));
		assertTrue(host.waitFor(() -> ((Multiview) host.top()).getM_CurrentPage() == 1 && showsCamera(thumbnail(host, 1, 0), 1), 20000));
	}

	/** Turns the device, as Android tells an activity that handles the change itself. */
	static void rotate(Host host, int orientation) {
		// Only the orientation changes, and onConfigurationChanged is called directly, so the
		// activity is not recreated.
		Configuration config = new Configuration(host.top().getResources().getConfiguration());
		config.orientation = orientation;
		host.top().onConfigurationChanged(config);
		host.idle(100);
	}

	@Test
	public void turningWhileTheNextServerConnectsOrFails() throws Exception {
		Host host = openMultiview();
		host.back();
		// Host.freePort closes its socket before returning, so nothing listens on this port.
		DeviceListTest.addServer(host, "closed", String.valueOf(Host.freePort()), "admin", "1234");
		// "closed" comes before "local": a swipe right on the first page connects it
		ServerTest.tap(host, 3);
		assertTrue(host.waitFor(() -> host.top() instanceof Multiview && showsCamera(thumbnail(host, 1, 0), 1), 20000));
		View scroll = host.top().findViewById(R.id.multiview_horizontal_scroll);
		// A drag to the right, from x 10 to x 300, on the first page.
		touch(scroll, 10, 200, 300, 200, 300, 200);
		// turned before that server answers, then again once it has failed
		rotate(host, Configuration.ORIENTATION_LANDSCAPE);
		// dialogTitle waits up to 20 s for the failure dialog, so the second turn comes after the
		// failure.
		assertEquals(host.top().getString(R.string.server_unreachable), ServerTest.dialogTitle(host));
		rotate(host, Configuration.ORIENTATION_PORTRAIT);
		assertFalse(host.top(Multiview.class).isFinishing());
	}

	@Test
	public void singleTapTogglesTheBars() {
		Host host = openMultiview();
		View scroll = host.top().findViewById(R.id.multiview_horizontal_scroll);
		assertTrue(host.top().getActionBar().isShowing());
		touch(scroll, 100, 100, 100, 100);
		// Each tap is followed by 400 ms of looper time, more than Android's default 300 ms
		// double-tap timeout.
		host.idle(400);
		assertFalse(host.top().getActionBar().isShowing());
		touch(scroll, 100, 100, 100, 100);
		host.idle(400);
		assertTrue(host.top().getActionBar().isShowing());
	}

	@Test
	public void doubleTapOpensThatCameraAndBackRestartsThumbnails() {
		Host host = openMultiview();
		assertTrue(host.waitFor(() -> showsCamera(thumbnail(host, 1, 0), 1), 20000));
		View scroll = host.top().findViewById(R.id.multiview_horizontal_scroll);
		long down = SystemClock.uptimeMillis();
		// The tap lands in the middle of the right third of the width, a quarter of the way down;
		// the test expects Hall, the third camera name.
		float x = scroll.getWidth() * 5 / 6f, y = scroll.getHeight() / 4f;
		scroll.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The second press comes 100 ms after the first release, and each press lasts 50 ms.
		scroll.dispatchTouchEvent(MotionEvent.obtain(down + 150, down + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(down + 150, down + 200, MotionEvent.ACTION_UP, x, y, 0));
		host.idle(10);
		assertEquals("Hall", host.top(Display.class).getTitle().toString());
		host.back();
		host.top(Multiview.class);
		((ImageView) thumbnail(host, 1, 0).findViewById(R.id.thumbnail_image)).setImageBitmap(null);
		assertTrue(host.waitFor(() -> showsCamera(thumbnail(host, 1, 0), 1), 20000));
	}

	@Test
	public void cameraListMenuSwitchesAndStoresTheSetting() {
		Host host = openMultiview();
		host.menu(Multiview.CAMERA_LIST);
		ListView list = host.top(CameraList.class).getListView();
		assertEquals("0", SettingsTest.setting(host, "multivue"));
		// The camera list still polls the I/O, and back to the device list ends the connection.
		assertTrue(host.waitFor(() -> ServerTest.ioPolled(list), 10000));
		host.back();
		ServerTest.assertConnectionEnds(host);
	}
}
