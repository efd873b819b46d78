/*
 * Robolectric tests drive the settings screen opened from the device list's menu, and compare what
 * its list rows show with the values the application's database model stores. setting() reads a
 * stored value back by name, so each test can check that a slider move or a checkbox click reaches
 * storage at once. The link rows are checked by the intents they leave behind.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Reads the "value" column of the cursor fetchSetting returns, then closes the cursor before
	 * returning, so repeated checks in one test leave no cursor open.
	 */
	static String setting(Host host, String name) {
		Cursor cursor = ((Application) host.top().getApplication()).getM_DbModel().fetchSetting(name);
		String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
		cursor.close();
		return value;
	}

	/**
	 * Reaches the settings screen the way a person does: the device list first, then its settings
	 * menu entry.
	 */
	static Host openSettings() {
		Host host = DeviceListTest.startToList();
		host.menu(DeviceList.SETTINGS);
		host.top(Settings.class);
		return host;
	}

	@Test
	public void settingsListsThreeSectionsWithStoredValues() {
		Host host = openSettings();
		ListView list = host.top(Settings.class).getListView();
		// The nine rows used across these tests are the image quality heading at 0, sliders at 1
		// and 3, the disconnection checkbox at 5, the version text at 6, and the two link rows at
		// 7 and 8.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals(host.top().getString(R.string.settings_image_quality), Host.texts(Host.row(list, 0)).get(0));
		assertEquals(50, ((SeekBar) Host.row(list, 1).findViewById(R.id.list_slider_seekbar)).getProgress());
		assertEquals(25, ((SeekBar) Host.row(list, 3).findViewById(R.id.list_slider_seekbar)).getProgress());
		assertTrue(((CheckBox) Host.row(list, 5).findViewById(R.id.list_checkbox_check)).isChecked());
		assertTrue(Host.texts(Host.row(list, 6)).get(1).contains("version 1.9.3"));
	}

	@Test
	public void sliderStoresItsValueAtOnceAndZeroAsOne() {
		Host host = openSettings();
		ListView list = host.top(Settings.class).getListView();
		((SeekBar) Host.row(list, 1).findViewById(R.id.list_slider_seekbar)).setProgress(80);
		assertEquals("80", setting(host, "quality"));
		((SeekBar) Host.row(list, 3).findViewById(R.id.list_slider_seekbar)).setProgress(0);
		// Progress 0 is stored as "1", not "0".
		assertEquals("1", setting(host, "zoom_sensitivity"));
		// Leaving and reopening the screen shows that the slider is bound again from storage, at
		// 80.
		host.back();
		host.menu(DeviceList.SETTINGS);
		list = host.top(Settings.class).getListView();
		assertEquals(80, ((SeekBar) Host.row(list, 1).findViewById(R.id.list_slider_seekbar)).getProgress());
	}

	@Test
	public void disconnectionRowFlipsTheSetting() {
		Host host = openSettings();
		ListView list = host.top(Settings.class).getListView();
		// Row 5 starts checked and stored as "1", so one click flips it to "0".
		list.performItemClick(Host.row(list, 5), 5, 5);
		assertEquals("0", setting(host, "disconnection"));
		assertFalse(((CheckBox) Host.row(list, 5).findViewById(R.id.list_checkbox_check)).isChecked());
		// The row bound again, as when it scrolls back into view, shows what is stored.
		View again = list.getAdapter().getView(5, Host.row(list, 5), list);
		assertFalse(((CheckBox) again.findViewById(R.id.list_checkbox_check)).isChecked());
		list.performItemClick(again, 5, 5);
		assertEquals("1", setting(host, "disconnection"));
		// A view recycled from the version row shows the box again.
		View recycled = list.getAdapter().getView(5, list.getAdapter().getView(6, null, list), list);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.list_checkbox_check).getVisibility());
	}

	@Test
	public void webAndPrivacyRowsOpenTheBrowser() {
		Host host = openSettings();
		ListView list = host.top(Settings.class).getListView();
		list.performItemClick(Host.row(list, 7), 7, 7);
		host.idle(10);
		list.performItemClick(Host.row(list, 8), 8, 8);
		host.idle(10);
		// Two intents are expected, one for each click and in click order.
		assertEquals(2, host.m_Others.size());
		assertEquals(Intent.ACTION_VIEW, host.m_Others.get(0).getAction());
		assertEquals("http://www.vendor.example", host.m_Others.get(0).getDataString());
		assertEquals("http://vendor.example/FR/privacypolicy.awp", host.m_Others.get(1).getDataString());
	}
}
