/*
 * Wraps one request to the app's server. The constructor fixes the method name, the request id, an
 * optional progress text and whether the session key is sent. Listeners must be added before
 * SyncGet. That call builds the URL from the parameter map, optionally shows a progress dialog,
 * and fetches the URL on a new thread. It then dismisses the dialog and calls each listener with
 * the method, the id and the body on the main thread.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fw.gps.TrackIn.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One call of the app's web server: an HTTP GET of &lt;server&gt;&lt;method&gt;?&lt;params&gt; on a
 * background thread. The answer's body goes to every listener on the main thread; a failed call
 * hands them "". The server is the system property trackin.server (default: this machine).
 */
public class WebService {
	public interface WebServiceListener {
		void onWebServiceReceive(String method, int id, String result);
	}

	private final Context context;
	private final int id;
	private final String method;
	private final String progressText;
	private final boolean withKey;
	/**
	 * Listeners are called in the order they were added, each with the same method, id and result.
	 */
	private final List<WebServiceListener> listeners = new LinkedList<WebServiceListener>();

	public WebService(Context context, int id, boolean showProgress, String method) {
		this(context, id, showProgress, method, false);
	}

	/** withKey adds the session key that the login stored. */
	public WebService(Context context, int id, boolean showProgress, String method, boolean withKey) {
		// showProgress picks the loading string as the dialog text; false leaves the text null, so
		// no dialog is shown.
		this(context, id, showProgress ? context.getString(R.string.loading) : null, method, withKey);
	}

	public WebService(Context context, int id, String progressText, String method) {
		this(context, id, progressText, method, false);
	}

	private WebService(Context context, int id, String progressText, String method, boolean withKey) {
		this.context = context;
		this.id = id;
		this.progressText = progressText;
		this.method = method;
		this.withKey = withKey;
	}

	public void addWebServiceListener(WebServiceListener listener) {
		listeners.add(listener);
	}

	public void SyncGet(Map<String, Object> params) {
		if (withKey) {
			// The key is put into the caller's own map, so that map holds Key after the call.
			params.put("Key", AppData.GetInstance(context).getkey2018());
		}
		final StringBuilder url = new StringBuilder(System.getProperty("trackin.server", "http://localhost:8080/"));
		url.append(method).append('?');
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				url.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8")).append('&');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A ProgressDialog needs an Activity window, so a Service context such as Alert's never
		// gets one, even with a text.
		final ProgressDialog dialog = progressText != null && context instanceof Activity
				? ProgressDialog.show(context, null, progressText) : null;
		// Captured on the calling thread so the answer is posted back to the main thread whichever
		// thread called SyncGet.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocking network call on the worker thread; it returns "" on any I/O failure.
				final String result = get(url.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						} catch (Exception e) {
							// The screen that showed the dialog is already gone.
							e.printStackTrace();
						}
						for (WebServiceListener listener : listeners) {
							listener.onWebServiceReceive(method, id, result);
						}
					}
				});
			}
		}).start();
	}

	private static String get(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Up to 15 s to connect and 30 s between reads before the call fails with "".
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// getInputStream throws IOException for HTTP error statuses, so those also end as "".
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				// The body is decoded as UTF-8 only after all bytes are read, so multibyte
				// characters split across reads stay intact.
				return out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
