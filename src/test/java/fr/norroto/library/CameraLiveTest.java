/*
 * Runs the app under Robolectric against a camera process started once for the class on a free
 * port, and checks both what it shows and the requests it sends by reading that process's log
 * file. Each test adds a camera row through the device list and opens it. It then checks the drawn
 * bitmap, the log, the media store count or the activity on top. After each test the application's
 * device is reset, so the next test starts unconnected. Native graphics mode lets drawn pixels be
 * read back.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** A live IP camera, and what happens in the background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraLiveTest {

	/**
	 * Shared by all tests and set once in startCamera, so every camera row points at the same port
	 * and log.
	 */
	static int s_Port;
	static Process s_Camera;

	@BeforeClass
	public static void startCamera() throws Exception {
		s_Port = Host.freePort();
		s_Camera = Host.stub("HttpCamera.java", s_Port);
	}

	@AfterClass
	public static void stopCamera() {
		s_Camera.destroy();
	}

	/**
	 * Runs after every test, so a test that stays connected does not carry its device into the
	 * next one.
	 */
	@After
	public void disconnect() {
		((Application) RuntimeEnvironment.getApplication()).resetDevice();
	}

	/**
	 * An unreadable or absent log reads as empty, so waitFor loops keep polling instead of
	 * throwing before the file exists.
	 */
	static String log() {
		try {
			return new String(Files.readAllBytes(Paths.get("target/HttpCamera.java-" + s_Port + ".log")));
		} catch (Exception e) {
			return "";
		}
	}

	/** Adds a camera row for the stand-in and taps it. */
	static Host connect(String manufacturer, boolean ptz, String port, String password) {
		Host host = DeviceListTest.startToList();
		DeviceListTest.addCamera(host, "cam", manufacturer, port, ptz, "admin", password);
		// Row 3 is the first added camera, after the server header, the demo server and the camera
		// header, as DeviceListTest checks.
		ServerTest.tap(host, 3);
		return host;
	}

	static Host openCamera(String manufacturer, boolean ptz) {
		Host host = connect(manufacturer, ptz, String.valueOf(s_Port), "1234");
		// The display is ready once its progress bar is hidden; connecting may take up to 20 s.
		assertTrue(host.waitFor(() -> host.top() instanceof Display
				&& !host.top().findViewById(R.id.display_progress_bar).isShown(), 20000));
		return host;
	}

	/** x of the grid lines drawn across the row at a quarter of the height. */
	static List<Integer> gridLines(Bitmap bitmap) {
		List<Integer> lines = new ArrayList<Integer>();
		// Tracks whether the previous pixel was on a line, so each run of grid pixels is counted
		// once, at its first x.
		boolean in = false;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			int pixel = bitmap.getPixel(x, bitmap.getHeight() / 4);
			int max = Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel)));
			// A pixel counts only if it is opaque and its strongest channel lies strictly between
			// 60 and 166.
			boolean grid = Color.alpha(pixel) == 255 && max > 60 && max < 166;
			if (grid && !in) {
				lines.add(x);
			}
			in = grid;
		}
		return lines;
	}

	@Test
	public void axisCameraShowsTheMjpegStream() {
		Host host = openCamera("AXIS", false);
		assertEquals("cam", host.top().getTitle().toString());
		assertTrue(log().contains("GET /axis-cgi/mjpg/video.cgi"));
		Bitmap first = DisplayTest.shown(host);
		// Samples 8 pixels right of the centre and below a quarter of the height, compared with
		// MultiviewTest.near.
		assertTrue(MultiviewTest.near(first.getPixel(first.getWidth() / 2 + 8, first.getHeight() / 4 + 8), Color.rgb(0x29, 0x5D, 0xCC)));
		// A changed image within 10 s shows that frames keep arriving, not a single still.
		assertTrue(host.waitFor(() -> !DisplayTest.shown(host).sameAs(first), 10000));
	}

	@Test
	public void sonyCameraGetsOneJpegPerRequest() {
		Host host = openCamera("Sony", false);
		// Each single image is its own logged request, so three such lines show repeated polling.
		assertTrue(host.waitFor(() -> DisplayTest.count(log(), "GET /oneshotimage.jpg") >= 3, 10000));
	}

	@Test
	public void closedPortGivesCameraUnreachable() throws Exception {
		// A fresh free port has no listener, so the connection fails and the unreachable dialog
		// appears.
		Host host = connect("AXIS", false, String.valueOf(Host.freePort()), "1234");
		assertEquals(host.top().getString(R.string.camera_unreachable), ServerTest.dialogTitle(host));
	}

	@Test
	public void ptzCameraIsPilotedByDragAndPinch() {
		Host host = openCamera("AXIS", true);
		// One-finger drag: down, two moves, then up, since the last step keeps the same finger
		// count.
		DisplayTest.gesture(host, new float[] {100, 200}, new float[] {120, 200}, new float[] {200, 200}, new float[] {200, 200});
		assertTrue(host.waitFor(() -> log().contains("ptz center="), 10000));
		// Pinch: one finger down, a second added 20 px away, both spread to 160 px apart, the
		// second lifted, then the first.
		DisplayTest.gesture(host, new float[] {150, 200}, new float[] {150, 200, 170, 200}, new float[] {100, 200, 260, 200},
				new float[] {100, 200}, new float[] {100, 200});
		assertTrue(host.waitFor(() -> log().contains("ptz areazoom="), 10000));
		assertTrue(log().contains(" zoom 8.0"));
	}

	@Test
	public void fixedCameraIsZoomedAndPannedLocally() {
		Host host = openCamera("AXIS", false);
		List<Integer> before = gridLines(DisplayTest.shown(host));
		// On a camera without PTZ the same pinch zooms the image locally, so fewer grid lines fit
		// in the view.
		DisplayTest.gesture(host, new float[] {110, 200}, new float[] {110, 200, 210, 200}, new float[] {60, 200, 260, 200},
				new float[] {60, 200}, new float[] {60, 200});
		List<Integer> zoomed = gridLines(DisplayTest.shown(host));
		assertTrue(before + " " + zoomed, zoomed.size() < before.size());
		// A drag then pans locally: the lines move, and the log shows that no PTZ request was
		// sent.
		DisplayTest.gesture(host, new float[] {100, 300}, new float[] {120, 300}, new float[] {160, 300}, new float[] {160, 300});
		assertFalse(zoomed.equals(gridLines(DisplayTest.shown(host))));
		assertFalse(log().contains("ptz"));
	}

	@Test
	public void photoStoresTheShownImage() {
		Host host = openCamera("AXIS", false);
		int before = DisplayTest.MediaStoreFiles.count();
		host.menu(Display.ADD_PHOTO);
		assertTrue(host.waitFor(() -> DisplayTest.MediaStoreFiles.count() == before + 1, 10000));
	}

	@Test
	public void leavingStopsTheStream() {
		Host host = openCamera("AXIS", false);
		host.back();
		host.top(DeviceList.class);
		// Both conditions are needed: the application drops its device, and the camera log records
		// the end of the stream.
		assertTrue(host.waitFor(() -> ((Application) host.top().getApplication()).getM_p_Device() == null && log().contains("stream ended"), 10000));
	}

	@Test
	public void backgroundClosesTheConnectionAndTheViewer() {
		Host host = openCamera("AXIS", false);
		Display display = host.top(Display.class);
		// After 2.5 s in the background the viewer is finishing and the device is gone; the row
		// can then be tapped again to reconnect.
		host.background().idle(2500);
		assertTrue(display.isFinishing());
		assertNull(((Application) display.getApplication()).getM_p_Device());
		host.foreground().idle(100);
		host.top(DeviceList.class);
		ServerTest.tap(host, 3);
		assertTrue(host.waitFor(() -> host.top() instanceof Display, 20000));
	}

	@Test
	public void withoutDisconnectionOnlyALiveCameraCloses() throws Exception {
		// This test needs its own server process, destroyed in finally even when an assertion
		// fails.
		int port = Host.freePort();
		Process server = Host.stub("RecordingServer.java", port);
		try {
			Host host = ServerTest.connect(port, "1234", false);
			SettingsTest.setting(host, "disconnection");
			((Application) host.top().getApplication()).getM_DbModel().updateSettings("disconnection", "0");
			assertTrue(host.waitFor(() -> host.top() instanceof CameraList, 20000));
			// With that setting the server connection survives the background round trip, so
			// EbooBox is still set.
			host.background().idle(2500).foreground();
			host.top(CameraList.class);
			assertNotNull(((Application) host.top().getApplication()).getM_p_EbooBox());

			host.back();
			host.top(DeviceList.class);
			DeviceListTest.addCamera(host, "cam", "AXIS", String.valueOf(s_Port), false, "admin", "1234");
			// Row 4, not 3: the list now has a server row above the camera header, as an added
			// server takes row 2 in DeviceListTest.
			ServerTest.tap(host, 4);
			assertTrue(host.waitFor(() -> host.top() instanceof Display, 20000));
			Display display = host.top(Display.class);
			host.background().idle(2500);
			// Even with the setting, a live camera viewer still closes in the background.
			assertTrue(display.isFinishing());
		} finally {
			server.destroy();
		}
	}
}
