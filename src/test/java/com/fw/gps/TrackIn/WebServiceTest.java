/*
 * Calls WebService's GetAddressByLatlng with two listeners and checks that both get the answer. A
 * progress dialog is shown only while a call is running. Once the server is stopped, the listeners
 * are still called, with an empty result.
 */
package com.fw.gps.TrackIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import com.fw.gps.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WebServiceTest extends ServerBase {
	private final List<String> got = new ArrayList<>();

	private void call(Activity activity, boolean progress, Map<String, Object> params) {
		// The 7 is the call id that WebService hands back to each listener.
		WebService ws = new WebService(activity, 7, progress, "GetAddressByLatlng");
		ws.addWebServiceListener((method, id, result) -> got.add(method + "|" + id + "|" + result));
		// A second listener shows that one answer reaches every registered listener.
		ws.addWebServiceListener((method, id, result) -> got.add(result));
		ws.SyncGet(params);
	}

	@Test
	public void handsTheAnswerToEveryListenerAndEmptyWhenTheCallFails() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map<String, Object> params = new HashMap<>();
		params.put("Lat", "52.3731");
		// The parameters mix a String and a Double.
		params.put("Lng", 4.8926);
		call(activity, true, params);
		// The dialog is already showing when SyncGet returns, so the answer arrives later through
		// the looper.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> got.size() == 2);
		assertEquals("GetAddressByLatlng|7|Dam Square", got.get(0));
		assertEquals("Dam Square", got.get(1));
		assertFalse(progress.isShowing());
		// With the server gone, the next call fails, and it runs without a progress dialog.
		server.stop();
		call(activity, false, params);
		waitFor(() -> got.size() == 4);
		// A failed call keeps its method and id but passes an empty result.
		assertEquals("GetAddressByLatlng|7|", got.get(2));
	}
}
