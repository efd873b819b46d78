/*
 * Tests the single-camera Display screen against the recording server on s_Port inherited from
 * WithRecordingServer, or against its own server on a fresh port when a test needs a separate log
 * or options. Helpers open a camera from the camera list, read the server log, render the zoom
 * view into a bitmap and replay touches as MotionEvents. Tests then wait on the log, on the Camera
 * model that Application holds, or on the shown pixels. Native graphics mode lets drawn pixels be
 * read back.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fr.norroto.library.device.Camera;

/** Single view of a server camera, with PTZ, photo, calendar and VCR playback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayTest extends WithRecordingServer {

	/** Connects to the stand-in on port and opens the camera at that camera list row. */
	static Host openCamera(int port, int row) {
		Host host = ServerTest.connect(port, "1234", false);
		assertTrue(host.waitFor(() -> host.top() instanceof CameraList, 20000));
		ListView list = host.top(CameraList.class).getListView();
		list.performItemClick(Host.row(list, row), row, row);
		host.idle(10);
		Display display = host.top(Display.class);
		// The camera is ready once the progress bar is hidden.
		assertTrue(host.waitFor(() -> !display.findViewById(R.id.display_progress_bar).isShown(), 20000));
		return host;
	}

	static Camera camera(Host host) {
		return ((Application) host.top().getApplication()).getM_p_Camera();
	}

	static String log(int port) {
		try {
			// Failures read as empty so that waitFor keeps polling.
			return ServerTest.log(port);
		} catch (Exception e) {
			return "";
		}
	}

	static int count(String text, String part) {
		// Pattern.quote makes part literal, and limit -1 keeps trailing empty pieces. "abab" split
		// on "ab" gives three pieces, so the count is 2. Overlapping matches are not counted.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/** What the image view draws, as a bitmap. */
	static Bitmap shown(Host host) {
		View view = host.top().findViewById(R.id.display_image_zoom_view);
		// Needs a laid-out view: createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A one or two finger gesture on the activity: each step gives the position of every finger. */
	static void gesture(Host host, float[]... steps) {
		// All events share one down time and each step is 20 ms after the previous one.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < steps.length; i++) {
			// Each finger takes an x, y pair, so the finger count is half the array length.
			int now = steps[i].length / 2;
			int before = i == 0 ? 0 : steps[i - 1].length / 2;
			int action = MotionEvent.ACTION_MOVE;
			float[] xy = steps[i];
			if (i == 0) {
				action = MotionEvent.ACTION_DOWN;
			} else if (now > before) {
				// Only a second finger is handled: the shift writes pointer index 1 into the
				// action.
				action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			} else if (now < before) {
				action = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				// A lifted finger must still be in its own up event, so the previous step's
				// coordinates are sent.
				xy = steps[i - 1];
			} else if (i == steps.length - 1) {
				// A final step with an unchanged finger count ends the gesture, so repeating the
				// last position simply lifts the finger.
				action = MotionEvent.ACTION_UP;
			}
			int count = xy.length / 2;
			MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
			for (int p = 0; p < count; p++) {
				properties[p] = new MotionEvent.PointerProperties();
				properties[p].id = p;
				coords[p] = new MotionEvent.PointerCoords();
				coords[p].x = xy[2 * p];
				coords[p].y = xy[2 * p + 1];
			}
			MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			host.top().dispatchTouchEvent(event);
			event.recycle();
		}
		host.idle(10);
	}

	/** Taps the VCR bar cell (0 previous event ... 6 next event). */
	static void vcr(Host host, int cell) {
		GraphicView bar = (GraphicView) host.top().findViewById(R.id.display_touch_view);
		// The bar is inset 3 px on each side and split into 7 equal cells, and x is a cell centre;
		// for width 706, cell 3 gives 3 + 700 * 3.5 / 7 = 353.
		float x = 3 + (bar.getWidth() - 6) * (cell + 0.5f) / 7;
		float y = bar.getHeight() - 5;
		gesture(host, new float[] {x, y}, new float[] {x, y});
		host.idle(400);
	}

	@Test
	public void liveImageComesFromTheStreamAndRefreshes() {
		Host host = openCamera(s_Port, 1);
		assertEquals("Entrance", host.top().getTitle().toString());
		Display display = host.top(Display.class);
		Camera camera = camera(host);
		// The stream is requested at the size held by the Camera model.
		assertTrue(log(s_Port).contains("stream camera 1 start " + camera.getM_Width() + "x" + camera.getM_Height()));
		Bitmap shown = shown(host);
		assertTrue(MultiviewTest.near(shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 4), MultiviewTest.cameraColor(1)));
		long first = camera.getM_Date();
		// A later model date shows that new images keep arriving.
		assertTrue(host.waitFor(() -> camera.getM_Date() > first, 10000));
		gesture(host, new float[] {100, 100}, new float[] {100, 100});
		host.idle(100);
		// Two taps 100 ms apart close the display and return to the camera list.
		gesture(host, new float[] {100, 100}, new float[] {100, 100});
		host.idle(10);
		assertTrue(display.isFinishing());
		host.top(CameraList.class);
	}

	@Test
	public void dragAndPinchPilotTheCamera() {
		Host host = openCamera(s_Port, 1);
		gesture(host, new float[] {100, 200}, new float[] {120, 200}, new float[] {200, 200}, new float[] {200, 200});
		assertTrue(host.waitFor(() -> log(s_Port).contains("ptz camera 1 mode 0"), 10000));
		Matcher centre = Pattern.compile("ptz camera 1 mode 0 \\S+ -> centre (\\d+),").matcher(log(s_Port));
		assertTrue(centre.find());
		// The logged centre x of the drag must be below 500.
		assertTrue(Integer.parseInt(centre.group(1)) < 500);
		gesture(host, new float[] {150, 200}, new float[] {150, 200, 170, 200}, new float[] {100, 200, 260, 200},
				new float[] {100, 200}, new float[] {100, 200});
		assertTrue(host.waitFor(() -> log(s_Port).contains("ptz camera 1 mode 1"), 10000));
	}

	@Test
	public void photoIsCapturedDownloadedAndStored() throws Exception {
		Host host = openCamera(s_Port, 1);
		int before = MediaStoreFiles.count();
		host.menu(Display.ADD_PHOTO);
		assertTrue(host.waitFor(() -> MediaStoreFiles.count() == before + 1, 20000));
		assertTrue(log(s_Port).contains("capture -> 'camera1_"));
	}

	@Test
	public void refusedCaptureGivesPhotoNotShot() throws Exception {
		int port = Host.freePort();
		// This server refuses captures, so the photo request must end in the photo_not_shot
		// dialog.
		Process server = Host.stub("RecordingServer.java", port, "--no-capture");
		try {
			Host host = openCamera(port, 1);
			host.menu(Display.ADD_PHOTO);
			assertTrue(host.waitFor(() -> Host.latestDialog() instanceof AlertDialog && Host.latestDialog().isShowing()
					&& host.top().getString(R.string.photo_not_shot).equals(String.valueOf(shadowOf((AlertDialog) Host.latestDialog()).getMessage())), 20000));
		} finally {
			server.destroy();
		}
	}

	@Test
	public void calendarShowsTheImageAtTheChosenDate() {
		Host host = openCamera(s_Port, 1);
		Camera camera = camera(host);
		host.top().findViewById(R.id.display_calendar_tab).performClick();
		host.idle(10);
		DateTimePicker picker = host.top(DateTimePicker.class);
		((DatePicker) picker.findViewById(R.id.dateTimePickerDate)).updateDate(2026, 0, 15);
		((TimePicker) picker.findViewById(R.id.dateTimePickerTime)).setHour(10);
		((TimePicker) picker.findViewById(R.id.dateTimePickerTime)).setMinute(30);
		picker.findViewById(R.id.dateTimePickerButtonOk).performClick();
		host.idle(10);
		host.top(Display.class);
		GraphicView counter = (GraphicView) host.top().findViewById(R.id.display_touch_view);
		// The counter shows the chosen day and time with milliseconds, and the server logs the
		// same time as requested and returned.
		assertTrue(host.waitFor(() -> "15-01-2026 10:30:00.000".equals(counter.getM_CounterValue()), 20000));
		assertTrue(log(s_Port).contains("date 1768473000000 -> 1768473000000"));

		host.top().findViewById(R.id.display_calendar_tab).performClick();
		host.idle(10);
		host.top(DateTimePicker.class).findViewById(R.id.dateTimePickerButtonCancel).performClick();
		host.idle(1000);
		// Cancelling the picker keeps the date chosen before.
		assertEquals("15-01-2026 10:30:00.000", camera.getM_DateDescription());
	}

	@Test
	public void vcrStepsImagesAndEventsAndPlays() {
		Host host = openCamera(s_Port, 1);
		Camera camera = camera(host);
		host.top().findViewById(R.id.display_vcr_tab).performClick();
		host.idle(10);
		assertFalse(host.top(Display.class).m_f_VCRHidden);
		assertTrue(host.waitFor(() -> log(s_Port).contains("event matrix"), 10000));
		long start = camera.getM_Date();

		vcr(host, 4);
		assertTrue(host.waitFor(() -> log(s_Port).contains("mode 1 date"), 10000));
		Matcher next = Pattern.compile("mode 1 date (\\d+) -> (\\d+)").matcher(log(s_Port));
		assertTrue(next.find());
		// Next image returns the request rounded down to a whole second plus one second: 12345
		// gives 13000.
		assertEquals(Long.parseLong(next.group(1)) / 1000 * 1000 + 1000, Long.parseLong(next.group(2)));

		vcr(host, 2);
		assertTrue(host.waitFor(() -> log(s_Port).contains("mode 2 date"), 10000));

		vcr(host, 6);
		// Next event lands on a whole minute, so the model date divides by 60000.
		assertTrue(host.waitFor(() -> log(s_Port).contains("mode 3 date") && camera.getM_Date() % 60000 == 0, 10000));
		vcr(host, 0);
		assertTrue(host.waitFor(() -> log(s_Port).contains("mode 4 date"), 10000));

		// from another control the play cell first pauses, then plays
		vcr(host, 3);
		// The second play tap starts playback, and the date then moves on by more than a second.
		vcr(host, 3);
		long playing = camera.getM_Date();
		assertTrue(host.waitFor(() -> camera.getM_Date() > playing + 1000, 20000));
		vcr(host, 3);
		// waitFor with a condition that never holds simply waits 1500 ms, twice here; after the
		// third tap pauses, image requests must stop growing.
		host.waitFor(() -> false, 1500);
		int requests = count(log(s_Port), "image camera 1");
		host.waitFor(() -> false, 1500);
		assertEquals(requests, count(log(s_Port), "image camera 1"));
		assertTrue(start != 0);
	}

	@Test
	public void nextCameraStartsInTheModeLeftByTheLastOne() throws Exception {
		int port = Host.freePort();
		Process server = Host.stub("RecordingServer.java", port);
		try {
			Host host = openCamera(port, 1);
			host.top().findViewById(R.id.display_vcr_tab).performClick();
			host.idle(10);
			assertTrue(host.waitFor(() -> log(port).contains("event matrix"), 10000));
			host.back();
			// Hall opens in VCR: its first image is followed by the event matrix.
			ListView list = host.top(CameraList.class).getListView();
			list.performItemClick(Host.row(list, 3), 3, 3);
			host.idle(10);
			// (?s) lets .* cross newlines, so the pattern checks that the image request is logged
			// before the event matrix.
			assertTrue(host.waitFor(() -> log(port).matches("(?s).*image camera 3 .*event matrix.*"), 10000));
			host.back();
			// Parking may not be consulted: it opens on its placeholder and the live tab still works.
			list = host.top(CameraList.class).getListView();
			list.performItemClick(Host.row(list, 2), 2, 2);
			host.idle(500);
			host.top(Display.class).findViewById(R.id.display_real_time_tab).performClick();
			assertTrue(host.waitFor(() -> log(port).contains("stream camera 2 start"), 10000));
		} finally {
			server.destroy();
		}
	}

	/** The files the media store stand-in holds. */
	static class MediaStoreFiles {
		static int count() {
			// listFiles gives null for a folder that does not exist yet, which counts as no files.
			File[] files = stubs.MediaStoreProvider.FOLDER.listFiles();
			return files == null ? 0 : files.length;
		}
	}
}
