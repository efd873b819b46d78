/*
 * Launches the app under Robolectric and drives the device list and the editing screen through
 * menu items, field text and clicks, then reads rows back as text and icon resource ids. The
 * static helpers startToList, fill, addServer and addCamera are reused by other test classes.
 * Those classes rely on the row layout checked here: server header, demo server, camera header,
 * then added cameras, with added servers before the camera header. Each save is followed by a
 * short idle so the list refreshes before its rows are read.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Start, device list, add, edit and delete devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	/**
	 * 2500 ms covers the splash, which the launcher test shows still on top at 1000 ms and
	 * replaced by 2500 ms.
	 */
	static Host startToList() {
		Host host = Host.launch();
		host.idle(2500);
		host.top(DeviceList.class);
		return host;
	}

	/**
	 * One entry per row, headers included, each holding the row's visible texts in order.
	 */
	static List<List<String>> rows(Host host) {
		ListView list = host.top(DeviceList.class).getListView();
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(Host.texts(Host.row(list, i)));
		}
		return rows;
	}

	/**
	 * Gives the drawable resource the row's image was created from, so it can be compared with
	 * R.drawable constants.
	 */
	static int icon(Host host, int position) {
		return shadowOf(((android.widget.ImageView) Host.row(host.top(DeviceList.class).getListView(), position)
				.findViewById(R.id.list_item_image)).getDrawable()).getCreatedFromResId();
	}

	static void fill(Host host, String name, String address, String port, String login, String password) {
		Editing editing = host.top(Editing.class);
		((EditText) editing.findViewById(R.id.editingFieldName)).setText(name);
		((EditText) editing.findViewById(R.id.editingFieldIPAddress)).setText(address);
		// A null port leaves the value the screen prefilled, such as the default port of a new
		// server.
		if (port != null) {
			((EditText) editing.findViewById(R.id.editingFieldPort)).setText(port);
		}
		((EditText) editing.findViewById(R.id.editingFieldLogin)).setText(login);
		((EditText) editing.findViewById(R.id.editingFieldPassword)).setText(password);
	}

	static void addServer(Host host, String name, String port, String login, String password) {
		host.menu(DeviceList.ADD_SERVER);
		fill(host, name, "127.0.0.1", port, login, password);
		host.top(Editing.class).findViewById(R.id.editingButtonSave).performClick();
		// Lets the list refresh before callers read rows.
		host.idle(10);
	}

	/** Adds a camera of the given manufacturer, by its name in the spinner. */
	static void addCamera(Host host, String name, String manufacturer, String port, boolean ptz, String login, String password) {
		host.menu(DeviceList.ADD_CAMERA);
		Editing editing = host.top(Editing.class);
		Spinner spinner = (Spinner) editing.findViewById(R.id.editingSpinnerManufacturer);
		// The loop does not stop at a match: no match keeps the default selection, and repeated
		// names would end on the last one.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(manufacturer)) {
				spinner.setSelection(i);
			}
		}
		// Lets the manufacturer's defaults apply before fill and setChecked. Changing manufacturer
		// rewrites the port and can disable and clear the PTZ box, so doing it later would undo
		// those fields.
		host.idle(10);
		fill(host, name, "127.0.0.1", port, login, password);
		((CheckBox) editing.findViewById(R.id.editingCheckBoxPTZ)).setChecked(ptz);
		editing.findViewById(R.id.editingButtonSave).performClick();
		host.idle(10);
	}

	@Test
	public void launcherShowsSplashThenDeviceList() {
		Host host = Host.launch();
		Splash splash = host.top(Splash.class);
		assertEquals(R.drawable.splash, shadowOf(((android.widget.ImageView) splash.findViewById(R.id.splashImage)).getDrawable()).getCreatedFromResId());
		// Still on the splash at 1000 ms, and on the device list by 2500 ms in total.
		host.idle(1000);
		host.top(Splash.class);
		host.idle(1500);
		host.top(DeviceList.class);
	}

	@Test
	public void listShowsServerSectionWithDemoAndCameraSection() {
		Host host = startToList();
		List<List<String>> rows = rows(host);
		// Three rows with nothing added: server header, demo server and camera header.
		assertEquals(3, rows.size());
		assertEquals(host.top().getString(R.string.eboo_server), rows.get(0).get(0));
		assertEquals("demo", rows.get(1).get(0));
		assertEquals(R.drawable.server, icon(host, 1));
		assertEquals(host.top().getString(R.string.camera), rows.get(2).get(0));
		// The header row cannot be selected, because the adapter disables header positions.
		assertFalse(host.top(DeviceList.class).getListView().getAdapter().isEnabled(0));
	}

	@Test
	public void addServerStoresItAndKeepsItAfterRestart() {
		Host host = startToList();
		host.menu(DeviceList.ADD_SERVER);
		// A new server's port field starts with its default, which the null port in fill below
		// keeps.
		assertEquals("60001", ((EditText) host.top(Editing.class).findViewById(R.id.editingFieldPort)).getText().toString());
		fill(host, "home", "127.0.0.1", null, "admin", "1234");
		host.top(Editing.class).findViewById(R.id.editingButtonSave).performClick();
		host.idle(10);
		// The new server goes to row 2, after the demo and before the camera header.
		assertEquals("home", rows(host).get(2).get(0));

		host.top(DeviceList.class).finish();
		host.idle(10);
		// A new launch after finishing the list still shows the row, so it comes back from
		// storage, not from the old screen.
		Host again = Host.launch().idle(2500);
		assertEquals("home", rows(again).get(2).get(0));
	}

	@Test
	public void cancelAndBackAddNothing() {
		Host host = startToList();
		host.menu(DeviceList.ADD_SERVER);
		fill(host, "ignored", "127.0.0.1", null, "a", "b");
		host.top(Editing.class).findViewById(R.id.editingButtonCancel).performClick();
		host.idle(10);
		host.menu(DeviceList.ADD_SERVER);
		fill(host, "ignored", "127.0.0.1", null, "a", "b");
		host.back();
		// Neither cancel nor back saves, so the count stays at the three default rows.
		assertEquals(3, rows(host).size());
	}

	@Test
	public void addCameraFollowsManufacturerDefaults() {
		Host host = startToList();
		host.menu(DeviceList.ADD_CAMERA);
		Editing editing = host.top(Editing.class);
		Spinner spinner = (Spinner) editing.findViewById(R.id.editingSpinnerManufacturer);
		CheckBox ptz = (CheckBox) editing.findViewById(R.id.editingCheckBoxPTZ);
		EditText port = (EditText) editing.findViewById(R.id.editingFieldPort);
		// The default manufacturer comes with port 80 and an enabled PTZ box.
		assertEquals("AXIS", spinner.getSelectedItem());
		assertEquals("80", port.getText().toString());
		assertTrue(ptz.isEnabled());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			names.add((String) spinner.getItemAtPosition(i));
		}
		List<String> sorted = new ArrayList<String>(names);
		java.util.Collections.sort(sorted);
		// The spinner lists manufacturers in sorted order.
		assertEquals(sorted, names);

		// Checking PTZ first shows that the next manufacturer both disables and clears it, not
		// just disables it.
		ptz.setChecked(true);
		spinner.setSelection(names.indexOf("ACTi"));
		host.idle(10);
		// Selection alone rewrites the port to that manufacturer's default.
		assertEquals("6002", port.getText().toString());
		assertFalse(ptz.isEnabled());
		assertFalse(ptz.isChecked());
		host.back();

		addCamera(host, "dome", "AXIS", null, true, "", "");
		addCamera(host, "fixed", "Sony", null, false, "", "");
		List<List<String>> rows = rows(host);
		// Cameras follow the camera header at rows 3 and 4; the icon depends on the PTZ flag.
		assertEquals("dome", rows.get(3).get(0));
		assertEquals(R.drawable.camera_ptz, icon(host, 3));
		assertEquals("fixed", rows.get(4).get(0));
		assertEquals(R.drawable.camera_fix, icon(host, 4));
	}

	@Test
	public void editServerAndCameraPrefillsAndRenames() {
		Host host = startToList();
		ListView list = host.top(DeviceList.class).getListView();
		// Row 1 is the demo server; the edit item opens Editing prefilled with its fields.
		host.contextMenu(list, 1, host.top().getString(R.string.context_menu_edit));
		Editing editing = host.top(Editing.class);
		assertEquals("demo", ((EditText) editing.findViewById(R.id.editingFieldName)).getText().toString());
		// The loopback row is shown for a server and hidden for a camera, as the second edit
		// checks.
		assertEquals(android.view.View.VISIBLE, editing.findViewById(R.id.editingRowIPLoopback).getVisibility());
		((EditText) editing.findViewById(R.id.editingFieldName)).setText("renamed");
		editing.findViewById(R.id.editingButtonSave).performClick();
		host.idle(10);
		assertEquals("renamed", rows(host).get(1).get(0));

		addCamera(host, "dome", "Sony", "8080", false, "", "");
		host.contextMenu(host.top(DeviceList.class).getListView(), 3, host.top().getString(R.string.context_menu_edit));
		editing = host.top(Editing.class);
		assertEquals("Sony", ((Spinner) editing.findViewById(R.id.editingSpinnerManufacturer)).getSelectedItem());
		assertEquals("8080", ((EditText) editing.findViewById(R.id.editingFieldPort)).getText().toString());
		assertEquals(android.view.View.GONE, editing.findViewById(R.id.editingRowIPLoopback).getVisibility());
	}

	@Test
	public void deleteRemovesTheRow() {
		Host host = startToList();
		addServer(host, "home", "60001", "a", "b");
		// Deleting the demo at row 1 moves the added server up to row 1, so the count stays at 3.
		host.contextMenu(host.top(DeviceList.class).getListView(), 1, host.top().getString(R.string.context_menu_delete));
		List<List<String>> rows = rows(host);
		assertEquals(3, rows.size());
		assertEquals("home", rows.get(1).get(0));
	}
}
