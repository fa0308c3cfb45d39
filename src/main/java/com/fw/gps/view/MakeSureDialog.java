/*
 * Dialog with a message and two buttons. Cancel calls cancel(), which closes it. The OK button has
 * no action until the caller sets one, and that action must dismiss the dialog itself.
 */
package com.fw.gps.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fw.gps.TrackIn.R;

/** Asks the user to confirm a message; the caller sets btn_OK's listener. */
public class MakeSureDialog extends Dialog {
	public Button btn_OK;

	public MakeSureDialog(Context context, int messageRes) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_make_sure);
		((TextView) findViewById(R.id.tv_message)).setText(messageRes);
		// Exposed so the caller can attach its own confirm action.
		btn_OK = (Button) findViewById(R.id.btn_OK);
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}
}
