/*
 * Checks the DeviceList screen against the ServerBase test server: row texts, colour and counts,
 * tab and search filtering, a stale session returning to Login, and Back asking before exit. open
 * builds the screen through openDeviceList and keeps its ListView. text renders one row through
 * the adapter and reads a single TextView from it.
 */
package com.fw.gps.TrackIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fw.gps.TrackIn.activity.DeviceList;
import com.fw.gps.TrackIn.activity.Login;

import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class DeviceListTest extends ServerBase {
	private DeviceList list;
	private ListView listView;

	private void open() throws Exception {
		list = openDeviceList().get();
		listView = (ListView) list.findViewById(R.id.listView);
	}

	/**
	 * A null convertView makes the adapter build a fresh row view on each call.
	 */
	private String text(int position, int id) {
		return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheDevicesWithStatusAndCounts() throws Exception {
		open();
		assertEquals("Van 1", text(0, R.id.tv_name));
		assertEquals("868120000000101", text(0, R.id.tv_sn));
		assertEquals("Moving", text(0, R.id.tv_status));
		assertEquals("42.00km/h", text(0, R.id.tv_time));
		assertEquals("Battery 77%", text(0, R.id.tv_battery));
		TextView status = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.tv_status);
		// A Moving status is drawn in status_green.
		assertEquals(list.getResources().getColor(R.color.status_green), status.getCurrentTextColor());
		assertEquals("Still", text(1, R.id.tv_status));
		// For a still device, tv_time holds a duration where a moving one shows its speed, and the
		// battery text is empty.
		assertEquals("40min", text(1, R.id.tv_time));
		assertEquals("", text(1, R.id.tv_battery));
		assertEquals("Offline", text(2, R.id.tv_status));
		assertEquals("Inactive", text(3, R.id.tv_status));
		// The arrears string replaces the time text on row 4.
		assertEquals(string(R.string.arrears), text(4, R.id.tv_time));
		View arrears = listView.getAdapter().getView(4, null, listView);
		// Row 4's view is reused for row 3, and row 3's status must still be visible whatever the
		// arrears row set on it.
		assertEquals(View.VISIBLE, listView.getAdapter().getView(3, arrears, listView).findViewById(R.id.tv_status).getVisibility());
		// The All label uses \r\n while the others use \n; its 5 equals 2 online + 1 offline + 2
		// inactive.
		assertEquals("All\r\n(5)", ((RadioButton) list.findViewById(R.id.rbtn_all)).getText().toString());
		assertEquals("Online\n(2)", ((RadioButton) list.findViewById(R.id.rbtn_online)).getText().toString());
		assertEquals("Offline\n(1)", ((RadioButton) list.findViewById(R.id.rbtn_offline)).getText().toString());
		assertEquals("Inactive\n(2)", ((RadioButton) list.findViewById(R.id.rbtn_inactive)).getText().toString());
		((RadioButton) list.findViewById(R.id.rbtn_inactive)).setChecked(true);
		assertEquals(2, listView.getAdapter().getCount());
		((RadioButton) list.findViewById(R.id.rbtn_all)).setChecked(true);
		((EditText) list.findViewById(R.id.et_search)).setText("Car");
		// Search matches names: "Car" keeps 1 of the 5 rows.
		assertEquals(1, listView.getAdapter().getCount());
		((EditText) list.findViewById(R.id.et_search)).setText("000103");
		// Part of a serial number also matches: 000103 finds Truck 3.
		assertEquals("Truck 3", text(0, R.id.tv_name));
	}

	@Test
	public void aStaleSessionOnRefreshReturnsToLogin() throws Exception {
		open();
		// Another sign-in of the same account gives it a new key.
		new URL(server.url() + "LoginByAndroid?Name=demo&Pass=demo2026&LoginType=0").openStream().close();
		list.findViewById(R.id.btn_refresh).performClick();
		// A refresh with the old key fails, so the screen starts Login and finishes itself.
		assertEquals(Login.class.getName(), waitForStart(list).getComponent().getClassName());
		assertTrue(list.isFinishing());
	}

	@Test
	public void backAsksBeforeExit() throws Exception {
		open();
		// Confirming the exit dialog finishes the screen once the main looper has run the pending
		// work.
		back(list).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(list.isFinishing());
	}
}
