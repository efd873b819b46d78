/*
 * Runs the device list's connection flow against the recording server, from tapping a server row
 * to the camera list, Display and Multiview, and checks the dialog shown for each failure. connect
 * and tap drive the device list through Host, and dialogTitle polls until an error AlertDialog
 * shows. The server's log, written by Host.stub, confirms I/O writes. Some tests start their own
 * server on a free port with options and destroy it in finally.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;

/** Connecting to a recording server, its errors, and the camera list with its I/O. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends WithRecordingServer {

	static String log(int port) throws Exception {
		// Reads the file Host.stub fills for RecordingServer.java on this port. It is read whole
		// on each call, using the platform charset.
		return new String(Files.readAllBytes(Paths.get("target/RecordingServer.java-" + port + ".log")));
	}

	/** Adds a server row "local" for the stand-in on port and taps it; multiview chooses the screen. */
	static Host connect(int port, String password, boolean multiview) {
		Host host = DeviceListTest.startToList();
		((Application) host.top().getApplication()).setM_SettingMultiview(multiview);
		DeviceListTest.addServer(host, "local", String.valueOf(port), "admin", password);
		// Row 2 is the server just added. connect returns without waiting for the connection.
		tap(host, 2);
		return host;
	}

	static void tap(Host host, int position) {
		ListView list = host.top(DeviceList.class).getListView();
		// Host.row lays the list out so the row view exists; idle(10) then runs whatever the click
		// starts.
		list.performItemClick(Host.row(list, position), position, position);
		host.idle(10);
	}

	static String dialogTitle(Host host) {
		// ProgressDialog is a subclass of AlertDialog, so it is excluded here to skip the
		// connection's progress dialog. The test fails if no other dialog shows within 20 s.
		assertTrue(host.waitFor(() -> Host.latestDialog() instanceof AlertDialog && !(Host.latestDialog() instanceof android.app.ProgressDialog)
				&& Host.latestDialog().isShowing(), 20000));
		return String.valueOf(shadowOf((AlertDialog) Host.latestDialog()).getTitle());
	}

	@Test
	public void connectOpensCameraListWithVisibleCamerasAndIO() {
		Host host = connect(s_Port, "1234", false);
		DeviceList list0 = host.top(DeviceList.class);
		// The progress dialog shows as soon as the row is tapped.
		assertTrue(shadowOf(list0).getDialogById(DeviceList.PROGRESS_CONNECTION_DIALOG).isShowing());
		assertTrue(host.waitFor(() -> host.top() instanceof CameraList, 20000));
		// Robolectric's removeDialog forgets the dialog without dismissing it
		assertEquals(null, shadowOf(list0).getDialogById(DeviceList.PROGRESS_CONNECTION_DIALOG));
		ListView list = host.top(CameraList.class).getListView();
		List<String> cameras = Host.texts(list.getAdapter().getView(0, null, list));
		assertEquals(host.top().getString(R.string.camera_list_title), cameras.get(0));
		// The 14 rows are the camera header at 0, eight cameras at 1 to 8, the I/O header at 9 and
		// four I/O rows at 10 to 13.
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("Entrance", Host.texts(Host.row(list, 1)).get(0));
		// Row 4 has the PTZ icon and row 2 the fixed one, judged by the resource each drawable was
		// made from.
		assertEquals(R.drawable.camera_ptz, shadowOf(((ImageView) Host.row(list, 4).findViewById(R.id.list_item_image)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.camera_fix, shadowOf(((ImageView) Host.row(list, 2).findViewById(R.id.list_item_image)).getDrawable()).getCreatedFromResId());
		assertEquals("Garage", Host.texts(Host.row(list, 8)).get(0));
		assertEquals(host.top().getString(R.string.io_list), Host.texts(Host.row(list, 9)).get(0));
		assertEquals("Door contact", Host.texts(Host.row(list, 10)).get(0));
		assertEquals("Temperature", Host.texts(Host.row(list, 13)).get(0));
	}

	@Test
	public void openSessionAfterTheSetupOpensThatCamerasSession() {
		Host host = connect(s_Port, "1234", false);
		assertTrue(host.waitFor(() -> host.top() instanceof CameraList, 20000));
		EbooBox box = ((Application) host.top().getApplication()).getM_p_EbooBox();
		Camera camera = box.getM_CameraList().get(2);
		// Resetting the status to 0 ensures the later status of 1 comes from this openSession.
		camera.setM_SessionStatus((byte) 0);
		// openSession is called again at every waitFor step until it returns true.
		assertTrue(host.waitFor(() -> box.openSession(camera), 5000));
		assertTrue(host.waitFor(() -> camera.getM_SessionStatus() == 1, 5000));
		assertTrue(box.isAlive());
	}

	@Test
	public void cameraListPollsAndWritesIO() throws Exception {
		Host host = connect(s_Port, "1234", false);
		assertTrue(host.waitFor(() -> host.top() instanceof CameraList, 20000));
		ListView list = host.top(CameraList.class).getListView();
		assertTrue(host.waitFor(() -> ioPolled(list), 10000));
		CompoundButton light = (CompoundButton) Host.row(list, 11).findViewById(R.id.list_switch_switch);
		assertFalse(light.isChecked());
		light.setChecked(true);
		((Button) Host.row(list, 12).findViewById(R.id.list_button_button)).performClick();
		assertTrue(host.waitFor(() -> {
			try {
				// The log is read twice per check. Any exception, such as the file not existing
				// yet, counts as "not yet".
				return log(s_Port).contains("io 11 set 1") && log(s_Port).contains("io 12 set 1");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// The switch is looked up again from a fresh layout, so the check reads the current row.
		assertTrue(host.waitFor(() -> ((CompoundButton) Host.row(list, 11).findViewById(R.id.list_switch_switch)).isChecked(), 10000));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraTapOpensDisplayAndMenuOpensMultiview() {
		Host host = connect(s_Port, "1234", false);
		assertTrue(host.waitFor(() -> host.top() instanceof CameraList, 20000));
		ListView list = host.top(CameraList.class).getListView();
		list.performItemClick(Host.row(list, 3), 3, 3);
		host.idle(10);
		assertEquals("Hall", host.top(Display.class).getTitle().toString());
		host.back();
		host.top(CameraList.class);
		host.menu(CameraList.MULTIVIEW);
		host.top(Multiview.class);
		assertTrue(((Application) host.top().getApplication()).isM_SettingMultiview());
		// The menu stores the "multivue" setting as "1" and sets the application flag.
		assertEquals("1", SettingsTest.setting(host, "multivue"));
		// Multiview still gets images, and back to the device list ends the connection.
		assertTrue(host.waitFor(() -> MultiviewTest.showsCamera(MultiviewTest.thumbnail(host, 1, 0), 1), 20000));
		host.back();
		assertConnectionEnds(host);
	}

	static void assertConnectionEnds(Host host) {
		// top(DeviceList.class) fails at once unless the device list is on top; the method then
		// waits 5 s for the application to drop its device.
		Application application = (Application) host.top(DeviceList.class).getApplication();
		assertTrue(host.waitFor(() -> application.getM_p_Device() == null, 5000));
	}

	static boolean ioPolled(ListView list) {
		// Row 10 is the first I/O row. It counts as polled once its image comes from lightbulb_on.
		return shadowOf(((ImageView) Host.row(list, 10).findViewById(R.id.list_image_image)).getDrawable()).getCreatedFromResId() == R.drawable.lightbulb_on;
	}

	@Test
	public void wrongPasswordShowsAccessDenied() {
		Host host = connect(s_Port, "wrong", false);
		assertEquals(host.top().getString(R.string.access_denied), dialogTitle(host));
		host.top(DeviceList.class);
	}

	@Test
	public void serverWithoutVisibleCameraShowsNoCamera() throws Exception {
		int port = Host.freePort();
		// This server runs on its own port and is destroyed in finally, even when the assertion
		// fails.
		Process server = Host.stub("RecordingServer.java", port, "--no-camera");
		try {
			Host host = connect(port, "1234", false);
			assertEquals(host.top().getString(R.string.no_camera), dialogTitle(host));
		} finally {
			server.destroy();
		}
	}

	@Test
	public void refusedBrandShowsIncompatible() throws Exception {
		int port = Host.freePort();
		Process server = Host.stub("RecordingServer.java", port, "--brand", "3");
		try {
			Host host = connect(port, "1234", false);
			assertEquals(host.top().getString(R.string.check_server_compatibility),
					String.valueOf(shadowOf((AlertDialog) waitDialog(host)).getMessage()));
		} finally {
			server.destroy();
		}
	}

	static Dialog waitDialog(Host host) {
		dialogTitle(host);
		return Host.latestDialog();
	}

	@Test
	public void unreachableServersShowServerUnreachable() throws Exception {
		Host host = DeviceListTest.startToList();
		tap(host, 1);
		assertEquals(host.top().getString(R.string.server_unreachable), dialogTitle(host));
		// The dialog is dismissed so the next dialogTitle cannot return it again.
		Host.latestDialog().dismiss();
		int closed = Host.freePort();
		// The port from freePort has nothing listening, so this second row fails the same way.
		DeviceListTest.addServer(host, "local", String.valueOf(closed), "admin", "1234");
		tap(host, 2);
		assertEquals(host.top().getString(R.string.server_unreachable), dialogTitle(host));
	}

	@Test
	public void noNetworkShowsNoNetwork() {
		Host host = DeviceListTest.startToList();
		ConnectivityManager manager = (ConnectivityManager) host.top().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, connecting reports network_not_found.
		shadowOf(manager).setActiveNetworkInfo(null);
		tap(host, 1);
		assertEquals(host.top().getString(R.string.network_not_found), dialogTitle(host));
	}

	@Test
	public void cancelAbandonsTheConnection() {
		Host host = connect(s_Port, "1234", false);
		AlertDialog progress = (AlertDialog) Host.latestDialog();
		// The latest dialog right after the tap is the connection's progress dialog; its positive
		// button abandons the connection.
		progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 3 s of looper time lets the abandoned connection wind down before the device is checked.
		host.idle(3000);
		host.top(DeviceList.class);
		assertEquals(null, ((Application) host.top().getApplication()).getM_p_Device());
	}
}
