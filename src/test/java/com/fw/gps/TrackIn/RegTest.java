/*
 * Drives the Reg screen in Robolectric against the server that ServerBase starts for each test.
 * Every test opens its screens through open(), which records each controller so close() can
 * destroy them afterwards. tap() clicks a view and waits for one expected toast. The tests cover
 * how often a code may be sent, the order in which fields are checked, a full sign-up that fills
 * AppData and opens Tips, and the contact screen.
 */
package com.fw.gps.TrackIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.TrackIn.activity.Contact;
import com.fw.gps.TrackIn.activity.Reg;
import com.fw.gps.TrackIn.activity.Tips;
import com.fw.gps.util.AppData;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RegTest extends ServerBase {
	private static final String EMAIL = "new@trackin.test";
	/**
	 * The default zone is read when the test object is built, so close() can undo the zone that
	 * registersSignsInAndOpensTips sets.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Holds every Reg screen that open() builds, including a second screen in the same test.
	 */
	private final List<ActivityController<Reg>> opened = new ArrayList<>();

	/** Closes the screens, as the system does once they finish, so no countdown outlives the test. */
	@After
	public void close() {
		// The zone must be restored for every test, because a changed default would leak into the
		// next test.
		TimeZone.setDefault(zone);
		for (ActivityController<Reg> c : opened)
			c.pause().stop().destroy();
	}

	private Reg open() {
		// setup() takes the screen through create, start and resume, so its views and listeners
		// are live.
		opened.add(Robolectric.buildActivity(Reg.class).setup());
		return opened.get(opened.size() - 1).get();
	}

	private static void type(Reg reg, int id, String text) {
		((EditText) reg.findViewById(id)).setText(text);
	}

	/**
	 * The toast record is cleared first; otherwise a toast with the same text from an earlier tap
	 * would end the wait at once.
	 */
	private static void tap(Reg reg, int id, int toast) throws Exception {
		ShadowToast.reset();
		reg.findViewById(id).performClick();
		waitForToast(toast);
	}

	@Test
	public void codeIsSentOnceAMinute() throws Exception {
		Reg reg = open();
		// With no address typed yet, the first tap already fails the address check.
		tap(reg, R.id.button_Code, R.string.emailFormatError);
		type(reg, R.id.editText_UserName, "not-an-email");
		tap(reg, R.id.button_Code, R.string.emailFormatError);
		type(reg, R.id.editText_UserName, EMAIL);
		tap(reg, R.id.button_Code, R.string.code_sendSuccess);
		Button code = (Button) reg.findViewById(R.id.button_Code);
		// After a successful send, the button text turns into a countdown; waiting for a text that
		// starts with 59 shows the countdown has begun.
		waitFor(() -> code.getText().toString().startsWith("59"));
		assertFalse(code.isEnabled());
		// performClick reaches the click handler even on a disabled button, and the screen answers
		// that codes are asked for too often.
		tap(reg, R.id.button_Code, R.string.code_frequently);
	}

	@Test
	public void fieldsAreCheckedInOrder() throws Exception {
		// Each tap fills one more field and expects the error for the next field that is still
		// wrong.
		Reg reg = open();
		tap(reg, R.id.button_Confirm, R.string.emailFormatError);
		type(reg, R.id.editText_UserName, EMAIL);
		tap(reg, R.id.button_Confirm, R.string.intput_code_empty);
		type(reg, R.id.editText_Code, "1234");
		tap(reg, R.id.button_Confirm, R.string.intput_password_empty);
		type(reg, R.id.editText_Password, " 12345 ");
		tap(reg, R.id.button_Confirm, R.string.new_password_length_error);
		type(reg, R.id.editText_Password, "123456");
		// Six digits pass the length check but are refused as too simple.
		tap(reg, R.id.button_Confirm, R.string.password_simple_ps);
		type(reg, R.id.editText_Password, "secret77");
		type(reg, R.id.editText_CPassword, "secret78");
		tap(reg, R.id.button_Confirm, R.string.confirm_password_error);
	}

	@Test
	public void registersSignsInAndOpensTips() throws Exception {
		// A zone with a half-hour offset west of UTC shows that the stored value keeps both the
		// sign and the minutes, as "-3:30".
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
		Reg reg = open();
		type(reg, R.id.editText_UserName, EMAIL);
		tap(reg, R.id.button_Code, R.string.code_sendSuccess);
		type(reg, R.id.editText_Password, "secret77");
		type(reg, R.id.editText_CPassword, "secret77");
		// The code is read from the server as it was sent for this address.
		String code = server.lastCode(EMAIL);
		type(reg, R.id.editText_Code, "x" + code);
		tap(reg, R.id.button_Confirm, R.string.code_error);
		type(reg, R.id.editText_Code, code);
		// A plain click is used here because success is seen as Tips being started, not as a
		// toast.
		reg.findViewById(R.id.button_Confirm).performClick();
		assertEquals(Tips.class.getName(), waitForStart(reg).getComponent().getClassName());
		assertTrue(reg.isFinishing());
		AppData data = AppData.GetInstance(reg);
		assertEquals(EMAIL, data.getLoginName());
		assertTrue(data.getUserId() > 2);
		// After sign-up, both user ids hold the new account's id.
		assertEquals(data.getUserId(), data.getOUserId());
		assertTrue(data.getkey2018().length() > 0);
		assertEquals("-3:30", data.getTimeZone());
		assertTrue(data.getAlarmAlert() && data.getAlertSound() && data.getAlertVibration());
		// The same address can't register twice; the refusal comes already at the code step.
		Reg again = open();
		type(again, R.id.editText_UserName, EMAIL);
		tap(again, R.id.button_Code, R.string.user_is_exits);
	}

	@Test
	public void contactShowsTheServiceAddress() throws Exception {
		Reg reg = open();
		reg.findViewById(R.id.btn_contact).performClick();
		Intent intent = waitForStart(reg);
		// Contact is built from the intent Reg started, as the system would build it.
		Contact contact = Robolectric.buildActivity(Contact.class, intent).setup().get();
		assertEquals("support@trackin.test", ((TextView) contact.findViewById(R.id.tv_email)).getText().toString());
		assertEquals("+31 20 555 0100", ((TextView) contact.findViewById(R.id.tv_phone)).getText().toString());
	}
}
