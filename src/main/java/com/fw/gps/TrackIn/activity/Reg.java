/*
 * Registers a new account by email in three steps: a RegisterCheck request that has the server
 * send a verification code, then a Register request carrying the email, code, password and GMT
 * offset, and, when that succeeds, a LoginByAndroid request with the same credentials. Each
 * request goes through WebService with a listener that parses the JSON reply and branches on its
 * integer state. After a code is sent, a background thread counts down from 59 and posts each
 * remaining second to handlerCode, which relabels and disables the code button on the UI thread
 * until the count reaches zero. A successful login saves the account and profile settings into
 * AppData and moves on to the Tips screen.
 */
package com.fw.gps.TrackIn.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.TrackIn.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so onClick handles the back, contact, send-code and
 * confirm buttons by view id.
 */
public class Reg extends Activity implements View.OnClickListener {
    private EditText editText_UserName, editText_Code, editText_Password, editText_CPassword;
    private CheckBox checkBox_Password, checkBox_CPassword;
    private Button button_Confirm, button_Code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title bar has to be removed before setContentView, because requestWindowFeature
        // throws once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reg);

        editText_UserName = (EditText) findViewById(R.id.editText_UserName);
        editText_Code = (EditText) findViewById(R.id.editText_Code);
        editText_Password = (EditText) findViewById(R.id.editText_Password);
        checkBox_Password = (CheckBox) findViewById(R.id.checkBox_Password);
        editText_CPassword = (EditText) findViewById(R.id.editText_CPassword);
        checkBox_CPassword = (CheckBox) findViewById(R.id.checkBox_CPassword);


        //字体修改
        Typeface typeface = Typeface.DEFAULT;//字体对象
        editText_Password.setTypeface(typeface);
        editText_CPassword.setTypeface(typeface);
        //字体修改结束


        button_Confirm = (Button) findViewById(R.id.button_Confirm);
        button_Code = (Button) findViewById(R.id.button_Code);

        button_Confirm.setOnClickListener(this);
        button_Code.setOnClickListener(this);

        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.btn_contact).setOnClickListener(this);

        // Ticking the box shows the password as plain text by swapping in
        // HideReturnsTransformationMethod, and unticking restores the masking dots; the
        // confirmation field below has its own box with the same logic.
        checkBox_Password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editText_Password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editText_Password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        checkBox_CPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editText_CPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editText_CPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
    }

    /**
     * Receives the countdown from codeThread, where msg.what is the number of seconds left. The
     * handler is built while the activity is constructed on the main thread, so handleMessage runs
     * there and may touch views. A value of 0 (end of the countdown) or -1 (sent after an
     * unrecognised RegisterCheck state) re-enables the button with the send-code label. Any other
     * value, for example 42, shows 42 followed by the codeDetail1 text on a grey background and
     * disables the button, so no second code can be requested meanwhile.
     */
    private Handler handlerCode = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == -1 || msg.what == 0) {
                button_Code.setText(R.string.sendCode);
                button_Code.setTextColor(getResources().getColor(R.color.theme));
                button_Code.setBackgroundResource(R.mipmap.ic_code_purplebox);
                button_Code.setEnabled(true);
            } else {
                button_Code.setText(msg.what + getResources().getString(R.string.codeDetail1));
                button_Code.setTextColor(getResources().getColor(R.color.theme));
                button_Code.setBackgroundResource(R.mipmap.btn_gray_verification);
                button_Code.setEnabled(false);
            }
        }
    };

    /**
     * Holds the current countdown thread, or null before the first code is sent; it is replaced
     * each time RegisterCheck succeeds and is interrupted in onDestroy.
     */
    private Thread codeThread = null;

    @Override
    protected void onDestroy() {
        // The countdown ends with the screen, so it posts nothing after that.
        if (codeThread != null) {
            codeThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.btn_contact: {
                // Fetches the service contact details and opens Contact. Only state 0 adds the
                // email and phone extras; any other state opens Contact without them, and a reply
                // that fails to parse is logged and opens nothing.
                WebService ws = new WebService(Reg.this, 0, true, "GetService");
                // This call takes no parameters, so the map stays empty.
                HashMap<String, Object> map = new HashMap<String, Object>();
                ws.addWebServiceListener(new WebService.WebServiceListener() {

                    @Override
                    public void onWebServiceReceive(String method, int id,
                            String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            int state = json.getInt("state");

                            Intent intent = new Intent(Reg.this, Contact.class);
                            if (state == 0) {
                                intent.putExtra("email", json.getString("emial"));
                                intent.putExtra("phone", json.getString("phone"));
                            }

                            startActivity(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                ws.SyncGet(map);
                break;
            }
            case R.id.button_Code: {
                // An empty field is the only local check here; the server's -1 reply covers a
                // badly formed address.
                if (editText_UserName.getText().toString().length() == 0) {
                    Toast.makeText(this, R.string.emailFormatError, Toast.LENGTH_LONG).show();
                    return;
                }
                // Asks the server to send a verification code to the entered address; the reply
                // state picks the toast, and only state 1 starts the countdown.
                WebService ws = new WebService(Reg.this, 0, true, "RegisterCheck");
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("Email", editText_UserName.getText().toString());
                // The device's default locale, in a form such as en_US, is sent alongside the
                // email.
                map.put("Language", Locale.getDefault().toString());

                ws.addWebServiceListener(new WebService.WebServiceListener() {

                    @Override
                    public void onWebServiceReceive(String method, int id,
                            String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            int state = json.getInt("state");

                            if (state == 1) {
                                // Interrupting an earlier countdown makes its sleep throw, so that
                                // thread breaks out and stops posting; without this, two threads
                                // would post interleaved numbers to the same button.
                                if (codeThread != null) {
                                    codeThread.interrupt();
                                }
                                codeThread = new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // 倒计时，发送 0 时恢复按钮
                                        for (int i = 59; i >= 0; i--) {
                                            try {
                                                // Each pass posts before it sleeps, so the button
                                                // shows 59 at once and receives 0 after about 59
                                                // seconds, which re-enables it.
                                                handlerCode.sendEmptyMessage(i);
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                                // An interrupt ends the loop and leaves the button
                                                // as it was last drawn.
                                                break;
                                            }
                                        }
                                    }
                                });
                                codeThread.start();
                                Toast.makeText(Reg.this, R.string.code_sendSuccess, Toast.LENGTH_LONG).show();
                            } else if (state == -1) {
                                Toast.makeText(Reg.this, R.string.emailFormatError, Toast.LENGTH_LONG).show();
                            } else if (state == -2) {
                                Toast.makeText(Reg.this, R.string.user_is_exits, Toast.LENGTH_LONG).show();
                            } else if (state == -3) {
                                Toast.makeText(Reg.this, R.string.code_frequently, Toast.LENGTH_LONG).show();
                            } else {
                                // Any state not handled above resets the button to its enabled
                                // send-code look.
                                handlerCode.sendEmptyMessage(-1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                ws.SyncGet(map);

                break;
            }
            case R.id.button_Confirm:
                // Checks run in order and stop at the first failure, each with its own toast:
                // empty email, empty code, empty password, a trimmed password under six
                // characters, a password from the listed simple values, and finally a mismatch
                // with the confirmation field.
                if (editText_UserName.getText().toString().length() == 0) {
                    Toast.makeText(this, R.string.emailFormatError, Toast.LENGTH_LONG).show();
                    return;
                }
                if (editText_Code.getText().toString().length() == 0) {
                    Toast.makeText(this, R.string.intput_code_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                if (editText_Password.getText().toString().length() == 0) {
                    Toast.makeText(this, R.string.intput_password_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                // 判断密码强度
                String newPassword = editText_Password.getText().toString().trim();
                if (newPassword.length() < 6) {
                    Toast.makeText(this, R.string.new_password_length_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(newPassword.trim().equals("123") || newPassword.trim().equals("111") || newPassword.trim().equals("888888")
                        || newPassword.trim().equals("666666") || newPassword.trim().equals("123123") || newPassword.trim().equals("123456"))
                {
                    Toast.makeText(this, getResources().getString(R.string.password_simple_ps), Toast.LENGTH_LONG).show();
                    return;
                }
                // The comparison uses the text of both fields as typed, which is the same text
                // sent later as Pass.
                if (!editText_Password.getText().toString().equals(editText_CPassword.getText().toString())) {
                    Toast.makeText(this, R.string.confirm_password_error, Toast.LENGTH_LONG).show();
                    return;
                }

                // The offset from UTC in minutes is the zone offset plus any daylight-saving
                // offset, both in milliseconds. For UTC+5:30, 19800000 ms gives 330 minutes, so
                // hour is 5, min is 30, and the value sent is 5:30. For UTC-3:30, -210 minutes
                // gives hour -3, because integer division truncates toward zero, and min -30;
                // Math.abs then makes the string -3:30.
                final int gmt = (Calendar.getInstance().get(Calendar.ZONE_OFFSET)
                        + Calendar.getInstance().get(Calendar.DST_OFFSET)
                        ) / (60 * 1000);
                final int hour = gmt / 60;
                final int min = gmt - hour * 60;

                WebService ws = new WebService(Reg.this, 0, true, "Register");
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("LoginName", editText_UserName.getText().toString());
                map.put("checkNumber", editText_Code.getText().toString());
                map.put("Pass", editText_Password.getText().toString());
                map.put("GMT", hour + ":" + String.format("%02d", Math.abs(min)));


                ws.addWebServiceListener(new WebService.WebServiceListener() {

                    @Override
                    public void onWebServiceReceive(String method, int id,
                            String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            int state = json.getInt("state");

                            // Only state 1 counts as registered, and it then logs in with the same
                            // email and password. A state other than 1, -1, -2 and -3 produces no
                            // message.
                            if (state == 1) {
                                doLogin();
                            } else if (state == -1) {
                                Toast.makeText(Reg.this, R.string.code_error, Toast.LENGTH_LONG).show();
                            } else if (state == -2) {
                                Toast.makeText(Reg.this, R.string.user_is_exits, Toast.LENGTH_LONG).show();
                            } else if (state == -3) {
                                Toast.makeText(Reg.this, R.string.code_timeout, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                ws.SyncGet(map);
                break;
            default:
                break;
        }
    }

    /**
     * Logs in by reading the email and password again from the form fields instead of taking them
     * as arguments. Here success is state 0, unlike the registration calls, where it is 1.
     */
    private void doLogin() {
        // Uses the same minute offset and hour:minute formatting as the Register request.
        final int gmt = (Calendar.getInstance().get(Calendar.ZONE_OFFSET)
                + Calendar.getInstance().get(Calendar.DST_OFFSET)
                ) / (60 * 1000);
        final int hour = gmt / 60;
        final int min = gmt - hour * 60;


        WebService ws = new WebService(Reg.this, 0, (String) getResources().getText(R.string.loging), "LoginByAndroid");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("Name", editText_UserName.getText().toString());
        map.put("Pass", editText_Password.getText().toString());
        map.put("LoginType", 0);
        map.put("GMT", hour + ":" + String.format("%02d", Math.abs(min)));
        map.put("LoginAPP", Application.App);
        map.put("AppID", AppData.GetInstance(Reg.this).getPushId());
        map.put("ChannelType", AppData.GetInstance(Reg.this).getPushType());

        ws.addWebServiceListener(new WebService.WebServiceListener() {

            @Override
            public void onWebServiceReceive(String method, int id, String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int state = json.getInt("state");

                    if (state == 0) {
                        AppData.GetInstance(Reg.this).setLoginName(editText_UserName.getText().toString());
                        AppData.GetInstance(Reg.this).setUserPass(editText_Password.getText().toString());
                        AppData.GetInstance(Reg.this).setLoginType(0);

                        // userInfo arrives as a JSON string nested inside the reply, so it is
                        // parsed a second time.
                        JSONObject userInfoObj = new JSONObject(json.getString("userInfo"));
                        String warnStr = userInfoObj.getString("warnStr");

                        // A missing or empty warnStr falls back to fields that are all 1. Only the
                        // first three dash-separated fields are read, as the alarm alert, sound
                        // and vibration flags, and each is true only when its field parses to 1.
                        // For example, 1-0-1 turns on alerts and vibration but not sound.
                        if (warnStr == null || warnStr.length() == 0) {
                            warnStr = "1-1-1-1-1-1-1-1-1-1-1-1-1-1";
                        }
                        String[] wArray = warnStr.split("-");
                        AppData.GetInstance(Reg.this).setAlarmAlert(Integer.parseInt(wArray[0]) == 1);
                        AppData.GetInstance(Reg.this).setAlertSound(Integer.parseInt(wArray[1]) == 1);
                        AppData.GetInstance(Reg.this).setAlertVibration(Integer.parseInt(wArray[2]) == 1);

                        int userId = userInfoObj.getInt("userID");
                        if (AppData.GetInstance(Reg.this).getUserId() != userId) {//用户Id与本地不一致时，清空本地选中的设备
                            AppData.GetInstance(Reg.this).setSelectedDevice(0);
                            AppData.GetInstance(Reg.this).setSelectedDeviceName(null);
                        }

                        // The comparison above must run before this overwrite, because it reads
                        // the previous user's stored id.
                        AppData.GetInstance(Reg.this).setUserId(userId);
                        AppData.GetInstance(Reg.this).setOUserId(userId);
                        AppData.GetInstance(Reg.this).setTimeZone(userInfoObj.getString("timeZone"));
                        // For each optional field, an absent key writes a default (no risk flag,
                        // 0, an empty string or false), so a value stored for an earlier account
                        // does not remain.
                        if (userInfoObj.has("fkurl")) {
                            AppData.GetInstance(Reg.this).setRiskUrl(userInfoObj.getString("fkurl"));
                            AppData.GetInstance(Reg.this).setHasRisk(true);
                        } else {
                            AppData.GetInstance(Reg.this).setHasRisk(false);
                        }
                        if (userInfoObj.has("new201710")) {
                            AppData.GetInstance(Reg.this).setnew201710(userInfoObj.getInt("new201710"));
                        } else {
                            AppData.GetInstance(Reg.this).setnew201710(0);
                        }
                        if (userInfoObj.has("new201803")) {
                            AppData.GetInstance(Reg.this).setnew201803(userInfoObj.getInt("new201803"));
                        } else {
                            AppData.GetInstance(Reg.this).setnew201803(0);
                        }
                        if (userInfoObj.has("key2018")) {
                            AppData.GetInstance(Reg.this).setkey2018(userInfoObj.getString("key2018"));
                        } else {
                            AppData.GetInstance(Reg.this).setkey2018("");
                        }
                        if (userInfoObj.has("isPay")) {
                            // isPay arrives as a string and counts as paid only when it equals
                            // "1".
                            AppData.GetInstance(Reg.this).setIsPay(userInfoObj.getString("isPay").equals("1"));
                        } else {
                            AppData.GetInstance(Reg.this).setIsPay(false);
                        }
                        // Finishing removes the registration screen from the back stack, so
                        // pressing back from Tips does not return here.
                        startActivity(new Intent(Reg.this, Tips.class));
                        finish();

                    } else {
                        // Any state other than 0, including a refused login right after
                        // registering, shows the username-or-password error and stays on this
                        // screen.
                        Toast.makeText(Reg.this, R.string.username_or_password_error, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ws.SyncGet(map);
    }
}
