/*
 * Shows one selected tracking device on a map beside the phone's own position, polls the server
 * for the device's latest fix and redraws the marker, info popup, address, distance and connecting
 * line. In onResume a ticker thread posts a message to mhandler every second; when the cutdown
 * counter reaches zero it calls GetData, whose GetTracking reply arrives in onWebServiceReceive
 * with webtype 0, fills the shared Location and posts to refreshhandler, which updates the map on
 * the UI thread. location_type, set by the person, device and both checkboxes, decides whether the
 * camera follows the phone, follows the device or frames both. The same screen also creates and
 * clears share links, switches the LBS and WiFi flags through UpdateDetails, and opens navigation
 * and the related device screens.
 */
package com.fw.gps.TrackIn.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.TrackIn.R;
import com.fw.gps.TrackIn.service.Alert;
import com.fw.gps.TrackIn.service.BLEService;
import com.fw.gps.model.Location;
import com.fw.gps.util.AD;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.SIMTIPS;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;
import com.fw.gps.view.MakeSureDialog;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.FPolygon;
import com.fw.map.IFMapView;
import com.fw.map.Pop;
import com.fw.map.utils.LocationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the bottom bar, back, refresh, navigation and
 * person/device checkboxes. It also receives web replies for GetData, sendCommand, SaveShareURL,
 * ClearShareURL and GetAddress, routed by webtype, and handles taps on its single device marker.
 */
public class DeviceTracking extends BActivity implements OnClickListener,WebService.WebServiceListener,FMarker.OnMarkerClickListener{
	
	private LinearLayout ll_cancle,ll_share, ll_address,ll_share1,ll_share2;
	private ImageButton ib_show;
	private RelativeLayout rl_hidden,rl_explain,rl_share;
	private ImageView iv_share1, iv_share2;

	/**
	 * Stays 0 until onResume copies the selected device from AppData; GetData and both share
	 * requests send this value, while getDetails, updateDetails and sendCommand read AppData
	 * directly.
	 */
	private int deviceId = 0;
	private FMapView mapView = null;

	/**
	 * Seconds between GetTracking polls, given one mhandler tick per second. Example: after a
	 * fetch cutdown is 5, ticks take it to 4, 3, 2, 1 and then 0, so the fifth tick fetches again
	 * and resets it to 5.
	 */
	private int cutdowntime = 5;
	private int cutdown = cutdowntime;
	
	/**
	 * isFirstRequest is true until refreshhandler handles its first reply and makes it show the
	 * popup and apply zoom 16 once; isFirstLoc lets only the first phone fix received while
	 * resumed frame both points.
	 */
	boolean isFirstRequest = false;
	boolean isFirstLoc = false;

	/**
	 * Ticker thread created fresh in each onResume and interrupted in onPause, which ends its loop
	 * through the InterruptedException thrown out of sleep.
	 */
	private Thread getThread = null;
	/**
	 * Written only by the person, device and both checkbox handlers; the map-status listener keeps
	 * the camera pinned to the followed point for values 1 and 2.
	 */
	private int location_type = 0;//0 none 1 person 2 device 3 dp .
	
	/**
	 * location_person comes from the map's my-location callback; location_device is the last
	 * GetTracking fix converted by FMapView.getYWLatLon in refreshhandler. Distance, lines and
	 * framing need both to be non-null.
	 */
	private FLatLon location_person,location_device;
	/**
	 * Blue device-to-phone line drawn by the no-argument drawLine only while cb_dp is checked; it
	 * is created on first need and removed and nulled once cb_dp is unchecked.
	 */
	FPolygon polygonOverlay;
	
	private CheckBox cb_person,cb_device,cb_dp;
	
	private TextView textView_timeout;
	private TextView tv_name;
	private LinearLayout ll_me;
	private ImageView iv_me;
	private TextView tv_address,tv_distance,tv_distance1;
	/**
	 * Last point handed to GetAddress; a later call with exactly the same lat and lon reuses
	 * tempAddress instead of asking again.
	 */
	private FLatLon locationAddress;
	
	/**
	 * The one device marker, created on the first refresh with overlay id "marker_" plus deviceId
	 * and then moved and restyled on each reply.
	 */
	FMarker marker;
	/**
	 * Filled from each GetTracking reply; its distance field keeps growing across polls while the
	 * activity lives, giving the mileage shown in the popup.
	 */
	private Location location;
	/**
	 * Popup contents reused for every refresh and attached to the marker through setPopText.
	 */
	Pop pop;
	
	EditText ed_share;
	
	Dialog dialog;
	
	String shareUrl;
	
	/**
	 * Loaded by getDetails and sent back unchanged by updateDetails, so a switch change on this
	 * screen resubmits the rest of the device details as last read.
	 */
	String DeviceName,ICCID,SimNo,ContactNo,DriverName,PlateNo;
	private int icon;
	/**
	 * Each is 0 or 1 and drives the grey or green switch image; both stay 0 until getDetails
	 * succeeds.
	 */
	int showLBS,showWIFI;
	ImageView cb_lbs,cb_wifi;
	
	/**
	 * Device model, found in onCreate and used to choose the command screen and sent with the CR
	 * command.
	 */
	int model;
	
	/**
	 * Chooses which of two title strings prefixes the shared link; ll_share1 sets it false and
	 * ll_share2 sets it true.
	 */
	Boolean SHARE = false;


	private int REQUEST_PERMISSION = 1;

	/**
	 * Created on the main thread, so each tick runs on the UI thread. Ticks come from getThread
	 * every second, and from onResume and the refresh button after they set cutdown to 1, which
	 * makes that tick fetch at once: 1 drops to 0, GetData runs and cutdown returns to 5.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				
				cutdown--;
				if (cutdown <= 0) {
					GetData();
					cutdown = cutdowntime;
				}
				// The "#n" marker in the countdown text is replaced by the seconds left, so the
				// label reads the reset value right after a fetch.
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Passed as the third WebService argument only for the first GetTracking call after creation
	 * or after the refresh button; GetData clears it after each call.
	 */
	private boolean firstLoad = true;

	/**
	 * Webtypes that route share replies in onWebServiceReceive; they must differ from 0 for
	 * tracking, 101 for commands and 200 for addresses.
	 */
	private final int _SaveShareURL = 3;
	private final int _ClearShareURL = 4;

	/**
	 * While true, GetAddress shows the loading text, empties the marker address and ignores the
	 * cached point; the refresh button sets it again.
	 */
	private boolean getAddressFistLoad = true;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		isFirstRequest=true;
		isFirstLoc=true;
		setContentView(R.layout.activity_device_tracking);
		
		ll_address = (LinearLayout) findViewById(R.id.ll_address);
		ll_share = (LinearLayout) findViewById(R.id.ll_share);
		ll_cancle = (LinearLayout) findViewById(R.id.ll_cancle);
		ib_show = (ImageButton) findViewById(R.id.ib_show);
		ed_share = (EditText) findViewById(R.id.ed_share);
		iv_share1 = (ImageView) findViewById(R.id.iv_share1);
		iv_share2 = (ImageView) findViewById(R.id.iv_share2);
		ll_share1 = (LinearLayout) findViewById(R.id.ll_share1);
		ll_share2 = (LinearLayout) findViewById(R.id.ll_share2);
		rl_hidden = (RelativeLayout) findViewById(R.id.rl_hidden);
		rl_explain = (RelativeLayout) findViewById(R.id.rl_explain);
		rl_share = (RelativeLayout) findViewById(R.id.rl_share);
		cb_lbs = (ImageView) findViewById(R.id.cb_lbs);
		cb_wifi = (ImageView) findViewById(R.id.cb_wifi);
		
		// Nothing has set showLBS or showWIFI yet, so both switches start grey until getDetails
		// loads the real values.
		if (showLBS == 0) {
			cb_lbs.setBackgroundResource(R.mipmap.ic_home_greyswitch);
		}else {
			cb_lbs.setBackgroundResource(R.mipmap.ic_home_greenswitch);
		}
		
		if (showWIFI == 0) {
			cb_wifi.setBackgroundResource(R.mipmap.ic_home_greyswitch);
		}else {
			cb_wifi.setBackgroundResource(R.mipmap.ic_home_greenswitch);
		}
		
		ib_show.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ll_address.setVisibility(View.VISIBLE);
				ib_show.setVisibility(View.GONE);
			}
		});
		
		rl_hidden.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ib_show.setVisibility(View.VISIBLE);
				ll_address.setVisibility(View.GONE);
			}
		});
		
		// The tap opens dialog1 with the code for the opposite state: 0 turns LBS off, 1 on, 2
		// turns WiFi off, 3 on. The flag only changes if the user confirms.
		cb_lbs.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (showLBS == 1) {
					dialog1(0);
				}else {
					dialog1(1);
				}
			}
		});
		
		cb_wifi.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (showWIFI == 1) {
					dialog1(2);
				}else {
					dialog1(3);
				}
			}
		});

		// With login type 1 and islanya equal to 1 the title bar is hidden entirely.
		if (AppData.GetInstance(this).getLoginType()==1&&AppData.GetInstance(this).getislanya()==1) {
			findViewById(R.id.rl_Title).setVisibility(View.GONE);
		}

		// Login type 0 hides the second share and explain buttons; the first pair stays wired to
		// the same actions.
		if (AppData.GetInstance(this).getLoginType()==0) {
			findViewById(R.id.button_share1).setVisibility(View.GONE);
			findViewById(R.id.button_explain1).setVisibility(View.GONE);
		}
		
		rl_explain.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rl_explain.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.button_explain1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rl_explain.setVisibility(View.VISIBLE);
			}
		});
		
		findViewById(R.id.button_explain).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rl_explain.setVisibility(View.VISIBLE);
			}
		});
		
		findViewById(R.id.rl_share).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rl_share.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.button_share).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareDialog();
			}
		});
		
		findViewById(R.id.button_share1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareDialog();
			}
		});
		
		// Asks for confirmation before ClearShareURL removes the device's share link.
		ll_cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTracking.this);   
		        builder.setMessage(R.string.sure_to_delete_share);   
		        builder.setTitle(R.string.notice);   
		        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {   
		            @Override   
		            public void onClick(DialogInterface dialog, int which) {   
		                ClearShareURL();
		            }   
		        });   
		        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {   
		            @Override   
		            public void onClick(DialogInterface dialog, int which) {   
		                dialog.dismiss();   
		            }   
		        });   
		        builder.create().show();
			}
		});
		
		// The typed value becomes the Term only when it is a whole number from 1 to 240. Example:
		// "24" calls SaveShareURL(24), while an empty field, "0" or "241" only shows the
		// invalid-input toast.
		ll_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ed_share.getText().toString().trim() != null && ed_share.getText().toString().trim().length()>0) {
					int index = Integer.valueOf(ed_share.getText().toString().trim());
					if (index > 0 && index < 241) {
						SaveShareURL(index);
					}else {
						Toast.makeText(DeviceTracking.this, R.string.command_invalid1, 3000).show();
					}
				}else {
					Toast.makeText(DeviceTracking.this, R.string.command_invalid1, 3000).show();
				}
			}
		});
		
		// ll_share1 and ll_share2 act as a pair of radio choices: each greens its own image, greys
		// the other and sets SHARE.
		ll_share1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv_share1.setBackgroundResource(R.mipmap.ic_position_green_circular);
				iv_share2.setBackgroundResource(R.mipmap.ic_position_grey_circular);
				SHARE = false;
			}
		});
		
		ll_share2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv_share1.setBackgroundResource(R.mipmap.ic_position_grey_circular);
				iv_share2.setBackgroundResource(R.mipmap.ic_position_green_circular);
				SHARE = true;
			}
		});
		
		// With islanya equal to 1 the bottom bar is shown; otherwise it is hidden and the title
		// shows the stored sensor name.
		if (AppData.GetInstance(this).getislanya()==1) {
			findViewById(R.id.ll_bottom).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.ll_bottom).setVisibility(View.GONE);
			TextView textView = findViewById(R.id.textView_Title);
			textView.setText(AppData.GetInstance(this).getsensorName());
		}
		
		
		// These views all go to onClick(View). cb_person and cb_device use click listeners, so
		// their setChecked calls from other handlers do not run that code; cb_dp uses a change
		// listener set further down.
		findViewById(R.id.rl_Tracking).setOnClickListener(this);
		findViewById(R.id.rl_Command).setOnClickListener(this);
		findViewById(R.id.rl_History).setOnClickListener(this);
		findViewById(R.id.rl_Electronic).setOnClickListener(this);
		findViewById(R.id.rl_More).setOnClickListener(this);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_refresh).setOnClickListener(this);
		findViewById(R.id.btn_nav).setOnClickListener(this);
		findViewById(R.id.btn_panoview).setOnClickListener(this);
		findViewById(R.id.cb_person).setOnClickListener(this);
		findViewById(R.id.cb_device).setOnClickListener(this);
		
		cb_person = (CheckBox)findViewById(R.id.cb_person);
		cb_device = (CheckBox)findViewById(R.id.cb_device);
		cb_dp = (CheckBox)findViewById(R.id.cb_dp);
		
		// find the model of the selected device
		// Login type 0 finds the model in the cached device list by matching id. Otherwise the
		// model is stored directly. If nothing matches, model keeps 0.
		if (AppData.GetInstance(this).getLoginType()==0) {
			for(int i=0;i<Application.GetDeviceListArray().length();i++){
				try {
					JSONObject group = Application.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(this).getSelectedDevice() == group.getInt("id")) {
						model = group.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else {
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}

		
		

		tv_address = (TextView)findViewById(R.id.tv_address);
		tv_name = (TextView)findViewById(R.id.tv_name);
		ll_me	= (LinearLayout)findViewById(R.id.ll_me);
		iv_me = (ImageView)findViewById(R.id.iv_me);
		tv_distance = (TextView)findViewById(R.id.tv_distance);
		tv_distance1 = (TextView)findViewById(R.id.tv_distance1);
		// location_type is still 0 at this point, so the extra distance label always starts
		// hidden.
		if (location_type==3) {
			tv_distance1.setVisibility(View.VISIBLE);
		}else {
			tv_distance1.setVisibility(View.GONE);
		}
		tv_address.setText(R.string.loading);
		
		// init timeout textview
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);

		// The map is a fragment placed into the mapView container; the listeners below are
		// attached to it right after the transaction is committed.
		mapView = FMapView.newInstance();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.mapView, mapView);
		transaction.commit();
		mapView.setMyLocationEnabled(true);
		// In modes 1 and 2, if the centre drifts more than 0.00001 degrees from the followed point
		// on either axis, the map is set back to it. Example: following a device at latitude 22.5
		// and dragging to 22.51 gives a gap of 0.01, so the camera snaps back.
		mapView.setOnFMapStatusChangedListener(new IFMapView.OnFMapStatusChangedListener() {
			@Override
			public void OnFMapStatusChanged(FMapStatus mapStatus) {
				if (location_type<3) {
					FLatLon location = null;
					if (location_type == 1) {
						location = location_person;
					}else if (location_type == 2) {
						location = location_device;
					}
					if (location != null) {
						if (Math.abs(location.getWGS84Lat() - mapStatus.getCenter().getWGS84Lat())>0.00001 || Math.abs(location.getWGS84Lon() - mapStatus.getCenter().getWGS84Lon())>0.00001) {
							FMapStatus ms = new FMapStatus();
							ms.setCenter(location);
							mapView.setMapStatus(ms);
						}
					}
				}
			}
		});
		mapView.setOnFMyLocationListener(new IFMapView.OnFMyLocationListener() {

			@Override
			public void onReceiveLocation(FLatLon location) {
				// Fixes that are null or whose coordinates both lie within 1e-8 of zero are
				// dropped, so location_person never takes a zero point from here.
				if (location==null||(location.getWGS84Lat()==0&&location.getWGS84Lon()==0)) {
					return;
				}else if (location.getWGS84Lat()<0.00000001&&location.getWGS84Lon()<0.00000001&&location.getWGS84Lat()>-0.00000001&&location.getWGS84Lon()>-0.00000001) {
					return;
				}
				location_person = location;
				
				// The phone point is still stored while paused, but the map is not moved or
				// redrawn until start is true again.
				if (!start) {
					return;
				}
				
				// The first fix in mode 0 or 3 frames both points; in mode 1 every fix recentres
				// on the phone; in mode 2 the camera is left to the device refresh.
				if ((location_type==0&&isFirstLoc)||(location_type==3&&isFirstLoc)) {
					showAllPoint();
				}else if(location_type==1){
					FMapStatus ms = new FMapStatus();
					ms.setCenter(location_person);
					mapView.setMapStatus(ms);
				}
				isFirstLoc = false;

				drawLine();
				setDistance();
			}
		});

		// Called for the map's own geocoder, used outside the zh/cn locale path of GetAddress. An
		// empty result is ignored, so the loading text stays.
		mapView.setOnGeocodeListener(new IFMapView.OnGeocodeListener() {
			@Override
			public void OnGeocode(String address) {
				if (address.length() > 0) {
					tv_address.setText(address);
					tempAddress = address;
					if (marker != null) {
						marker.setAddress(address);
					}
				}
			}
		});

		findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One zoom step per tap; the zoom-in button is disabled once the map reports its
				// maximum, and the opposite button is always re-enabled.
				mapView.setZoom(mapView.getMapStatus().getZoom() + 1.0f);
				if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.setZoom(mapView.getMapStatus().getZoom() - 1.0f);
				if (mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		
		((CheckBox) findViewById(R.id.cb_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			// The current map type is kept as the first argument and the second becomes 2 when the
			// box is checked and 1 when it is not.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(((CheckBox) findViewById(R.id.cb_maptype)).isChecked()){
					mapView.setMapType(mapView.getMapType(), 2);
				}else{
					mapView.setMapType(mapView.getMapType(), 1);
				}
			}
		});
		
		((CheckBox)findViewById(R.id.cb_traffic)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mapView.setTrafficEnabled(((CheckBox)findViewById(R.id.cb_traffic)).isChecked());
			}
		});
		
		((CheckBox)findViewById(R.id.cb_device)).performClick();
		// The performClick just above runs onClick for cb_device, so location_type is 2 and the
		// map follows the device by default. Without a push id the Alert service is started, in
		// foreground form from API 26 as Android requires for such starts.
		if (AppData.GetInstance(this).getPushId().length()==0) {
			Intent checkgeofenceAlertIntent = new Intent();
			checkgeofenceAlertIntent.setClass(this, Alert.class);
			if (Build.VERSION.SDK_INT>=26) {
				startForegroundService(checkgeofenceAlertIntent);
			} else {
				startService(checkgeofenceAlertIntent);
			}
		}
		
		AppData.GetInstance(this).setLogin(true);
		
		// Runtime permissions are requested, AD is initialised with the login name, and SIMTIPS is
		// shown only when the stored SIM warning code is above zero.
		mayRequestPermissions();
		(new AD(this)).init(AppData.GetInstance(this).getLoginName());
		
		if(AppData.GetInstance(this).getSIMWarningCode()>0){
			(new SIMTIPS(this)).show();
		}
		
		// Checking cb_dp clears the other two boxes, sets mode 3 and frames both points;
		// unchecking sets mode 0 and frames both again. When cb_person or cb_device is clicked
		// while cb_dp is checked, this listener runs first with mode 0, and their onClick then
		// overwrites location_type. drawLine either draws or removes the blue line.
		cb_dp.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (cb_dp.isChecked()) {
					cb_device.setChecked(false);
					cb_person.setChecked(false);
					location_type = 3;
					showAllPoint();
					tv_distance1.setVisibility(View.VISIBLE);
				}else {
					location_type = 0;
					tv_distance1.setVisibility(View.GONE);
					showAllPoint();
				}
				drawLine();
			}
		});
		// Loads the device details that set the LBS and WiFi switches, the title and the icon used
		// by refreshhandler.
		getDetails();
	}

	
	/**
	 * Runtime permissions exist only from API 23. If all five are already granted nothing is
	 * asked; otherwise all five are requested together under REQUEST_PERMISSION.
	 */
	private void mayRequestPermissions() {
		if(Build.VERSION.SDK_INT < 23) {  
            return; 
        }  
		
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED 
			&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
			&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED 
			&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
			&& checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
		requestPermissions(new String[]{		
            	Manifest.permission.ACCESS_FINE_LOCATION,
            	Manifest.permission.ACCESS_COARSE_LOCATION,
            	Manifest.permission.WRITE_EXTERNAL_STORAGE,
            	Manifest.permission.READ_PHONE_STATE,
            	Manifest.permission.VIBRATE},
        	REQUEST_PERMISSION);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if(grantResults.length == 1) {
			switch (grantResults[0]) {
			case PackageManager.PERMISSION_GRANTED:
				
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Any earlier share dialog is cancelled before a new one is built. The two radio groups act as
	 * a single list through RGListener, and the forever option is hidden. Confirm turns the choice
	 * into a Term, clear asks through MakeSureDialog before ClearShareURL, and the first button
	 * just closes.
	 */
	private void ShareDialog() {
		if(dialog != null) {
			dialog.cancel();
		}
		
		View view = getLayoutInflater().inflate(R.layout.dialog_share, null);
		 
		dialog =new Dialog(DeviceTracking.this, R.style.transparentFrameWindowStyle);        
		dialog.setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		 
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		 
		final RadioGroup rg_time_a = (RadioGroup) view.findViewById(R.id.rg_time_a); 
		final RadioGroup rg_time_b = (RadioGroup) view.findViewById(R.id.rg_time_b);
		View is_forever = view.findViewById(R.id.rbtn_forever);
		is_forever.setVisibility(View.GONE);
		RGListener listener = new RGListener(rg_time_a, rg_time_b);
		rg_time_a.setOnCheckedChangeListener(listener);
		rg_time_b.setOnCheckedChangeListener(listener);
		 
		Button btn_a = (Button) view.findViewById(R.id.btn_a);
		Button btn_b = (Button) view.findViewById(R.id.btn_b);
		
		btn_a.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		btn_b.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A choice in rg_time_b overrides rg_time_a because it is read second. Examples:
				// rbtn_h3 gives 3, rbtn_d2 gives 48, and with nothing checked term stays 0 and is
				// still sent.
				int term = 0;
		        switch (rg_time_a.getCheckedRadioButtonId()) {
		        case R.id.rbtn_h1: 
		            term=1; 
		            break;
		        case R.id.rbtn_h2: 
		            term=2; 
		            break;
		        case R.id.rbtn_h3: 
		            term=3; 
		            break;
		        case R.id.rbtn_h5: 
		            term=5; 
		            break;
		        case R.id.rbtn_h10: 
		            term=10; 
		            break;
		        default:
		            break;
		        }
		        switch (rg_time_b.getCheckedRadioButtonId()) {
		        case R.id.rbtn_d1: 
		            term=24; 
		            break;
		        case R.id.rbtn_d2: 
		            term=48; 
		            break;
		        case R.id.rbtn_d3: 
		            term=72; 
		            break;
		        case R.id.rbtn_forever: 
		            term=0; 
		            break;
		        default:
		            break;
		        }
		        
		        if (term == -1) {
		        	return;
		        }
		        SaveShareURL(term);
				dialog.cancel();
			}
		});
		
		// The share dialog closes as soon as clear is tapped, while the confirmation stays open
		// and calls ClearShareURL only on OK.
		TextView textView_clear = (TextView) view.findViewById(R.id.tv_clear);
		textView_clear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final MakeSureDialog mMakeSureDialog = new MakeSureDialog(DeviceTracking.this, R.string.clear_share_PS);
				mMakeSureDialog.show();
				mMakeSureDialog.btn_OK.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ClearShareURL();
						mMakeSureDialog.cancel();
					}
				});
				dialog.cancel();
			}
		});
		
		// Applies the full-width, wrap-height attributes set on params above before the dialog is
		// shown.
		dialog.onWindowAttributesChanged(params);
	    dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * 登录后先做一个登录  以重新获取key2018
	 */
	private void checkPassword() {
		//时区信息添加
				Calendar ca = Calendar.getInstance();
				// Example: UTC+5:30 with no DST gives 19,800,000 ms, offsetHour 5 and offsetMin
				// 330 - 300 = 30, sent as "5:30". UTC-3:30 gives offsetMin -30, sent as "-3:30".
				int mGMTOffset = ca.get(Calendar.ZONE_OFFSET);
				int mDSTOffset = ca.get(Calendar.DST_OFFSET);
				
				int wholeOffset = mGMTOffset+mDSTOffset;
				
				int offsetHour = wholeOffset/60/60/1000;
				
				
				int offsetMin = (wholeOffset/60/1000)-(offsetHour*60);
				
				String GMTOffset;
				
				// Minutes are always written as their absolute value with two digits, so 5 hours
				// 30 gives "5:30" and 2 hours 0 gives "2:00".
				GMTOffset = String.valueOf(offsetHour) + ":" + String.format(Locale.ENGLISH, "%02d", Math.abs(offsetMin));
				
				// Logs in again with the stored name, password, login type, GMT offset and push
				// settings. Its reply goes to the anonymous listener below, the only one
				// registered on this request.
				WebService sw = new WebService(this, 0, false, "LoginByAndroid");
				Map<String, Object> props = new HashMap<String, Object>();
				props.put("Name", AppData.GetInstance(this).getLoginName());
				props.put("Pass", AppData.GetInstance(this).getUserPass());
				props.put("LoginType", AppData.GetInstance(this).getLoginType());
				props.put("GMT", GMTOffset);
				props.put("LoginAPP", Application.App);
				
				props.put("AppID", AppData.GetInstance(this).getPushId());
				props.put("ChannelType", AppData.GetInstance(this).getPushType());
				
				sw.addWebServiceListener(new WebService.WebServiceListener() {
					
					@Override
					public void onWebServiceReceive(String webmethod, int webtype, String response) {
						try {
							JSONObject jobject = new JSONObject(response);
							// State 0 stores key2018 from userInfo for login type 0 or from
							// deviceInfo otherwise, and stores an empty string when the key is
							// absent. Any other state clears the cached users, key and login flag,
							// stops Alert when it was started for lack of a push id, and restarts
							// at Login in a cleared task.
							if (jobject.getInt("state") == 0) {
								JSONObject jsonObject = null;
								if (AppData.GetInstance(DeviceTracking.this).getLoginType() == 0) {
									jsonObject = new JSONObject(jobject.getString("userInfo"));
								}else {
									jsonObject = new JSONObject(jobject.getString("deviceInfo"));
								}
								
								try {
									if (jsonObject.has("key2018")) {
										AppData.GetInstance(DeviceTracking.this).setkey2018(jsonObject.getString("key2018"));
									}else {
										AppData.GetInstance(DeviceTracking.this).setkey2018("");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								
							}else {
								
								Toast.makeText(DeviceTracking.this, R.string.pwd_change_note, Toast.LENGTH_LONG).show();
								Application.UserList = new ArrayList<>();
								Application.UserMap = new HashMap<>();
								AppData.GetInstance(DeviceTracking.this).setkey2018("");
								AppData.GetInstance(DeviceTracking.this).setLogin(false);
								if (AppData.GetInstance(DeviceTracking.this).getPushId().length()==0) {
									Intent checkgeofenceAlertIntent = new Intent();
									checkgeofenceAlertIntent.setClass(DeviceTracking.this, Alert.class);
									stopService(checkgeofenceAlertIntent);
								}
								Intent it = new Intent();
								it.setClass(DeviceTracking.this, Login.class);
								it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(it);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					};
				});
				sw.SyncGet(props);
	}

		@Override
		public void onClick(View v) {
			// Dispatches every view registered with this activity. Models 150 and 152 open Setting
			// instead of CommandNew, and rl_Tracking posts to shandler, which sends the CR
			// command.
			switch (v.getId()) {
			case R.id.rl_Command:{
				if (model == 150 || model == 152) {
					Intent a = new Intent(this, Setting.class);
					startActivity(a);
				}else {
					Intent a = new Intent(this, CommandNew.class);
					startActivity(a);
				}
				
				break;
			}
				
			case R.id.rl_History:{
				Intent a = new Intent(this, DeviceHistory.class);
				startActivity(a);
				
				break;
			}
				
			case R.id.rl_Electronic:{
				Intent a = new Intent(this, DeviceZone.class);
				startActivity(a);
				break;
			}
			case R.id.rl_More:{
				Intent a = new Intent(this, More.class);
				startActivity(a);
				break;
			}
				
			case R.id.rl_Tracking:
				shandler.sendEmptyMessage(0);
				break;
			case R.id.btn_nav:
				try {
				// Without a device fix nothing happens. The geo URI uses GCJ02 coordinates only
				// when the locale contains both "zh" and "hk" and the map coordinate type is
				// "google", and WGS84 in every other case; for example
				// "geo:22.3,114.1?q=22.3,114.1". ActivityNotFoundException is caught for devices
				// with no app that handles geo URIs.
				if (location_device == null) {
					return;
				}else {
					Uri uri;
					if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("hk")) {
						if (FMapView.getYWCoorType().toLowerCase().equals("google")) {
							uri = Uri.parse("geo:" + location_device.getGCJ02Lat() + "," + location_device.getGCJ02Lon() + "?q=" + location_device.getGCJ02Lat() + "," + location_device.getGCJ02Lon());
						}else {
							uri = Uri.parse("geo:" + location_device.getWGS84Lat() + "," + location_device.getWGS84Lon() + "?q=" + location_device.getWGS84Lat() + "," + location_device.getWGS84Lon());
						}
					}else {
						uri = Uri.parse("geo:" + location_device.getWGS84Lat() + "," + location_device.getWGS84Lon() + "?q=" + location_device.getWGS84Lat() + "," + location_device.getWGS84Lon());
					}
					
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					
				}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
	            }
				break;
			case R.id.btn_panoview:
			{
				Intent it = new Intent(this,PanoViewG.class);
				startActivity(it);
			}		
				break;
			case R.id.button_refresh:
			{
				// Resets the first-load flags so the next reply shows the popup, zoom 16 and
				// loading text again. Setting cutdown to 1 makes this tick fetch immediately.
				firstLoad = true;
				isFirstRequest=true;
				getAddressFistLoad = true;
				cutdown = 1;
				mhandler.sendEmptyMessage(0);
				break;
			}
			case R.id.button_back:
				
				// Except when islanya is 1, a broadcast with Action 50 and the stored Bluetooth
				// address goes to BLEService before the screen closes.
				if (AppData.GetInstance(this).getislanya()!=1) {
					//释放连接
					Intent it = new Intent();
					it.setAction(BLEService.BLE_ACTION_NAME);
					it.putExtra("Action", 50);
					it.putExtra("Address", AppData.GetInstance(this).getBluetoothaddress());
					sendBroadcast(it);
				}
				finish();
				break;
			case R.id.cb_person:
				// Checking this box clears the other two, zooms to 16 on the phone when it is
				// known and switches to mode 1; unchecking leaves the camera free in mode 0. The
				// cb_device case below mirrors this for the device and mode 2.
				if (((CheckBox)v).isChecked()) {
					cb_device.setChecked(false);
					cb_dp.setChecked(false);
					if (location_person != null) {
						FMapStatus ms = new FMapStatus();
						ms.setZoom(16f);
						ms.setCenter(location_person);
						mapView.setMapStatus(ms);
					}
					location_type = 1;
				}else {
					location_type = 0;
					
				}
				
				break;
			case R.id.cb_device:
				if (((CheckBox)v).isChecked()) {
					cb_person.setChecked(false);
					cb_dp.setChecked(false);
					if (location_device != null) {
						FMapStatus ms = new FMapStatus();
						ms.setZoom(16f);
						ms.setCenter(location_device);
						mapView.setMapStatus(ms);
					}
					location_type = 2;
				}else {
					location_type = 0;
				}
				
				break;
			default:
				break;
			}
		}

	/**
	 * Both distance views are hidden when either point is missing or the phone's lat or lon equals
	 * 0 or -1. Otherwise the distance is divided by 1000 and formatted to 2 places, and the arrow
	 * comes from the bearing from the phone to the device.
	 */
	private void setDistance() {
		if(location_device == null || location_person == null || location_person.getWGS84Lat() == 0 || location_person.getWGS84Lon() == 0 || location_person.getWGS84Lat() == -1 || location_person.getWGS84Lon() == -1)
		{
			tv_distance1.setVisibility(View.GONE);
			ll_me.setVisibility(View.GONE);
			return;
		}
	
		double distance = LocationUtils.distance(location_device.getWGS84Lat(), location_device.getWGS84Lon(), location_person.getWGS84Lat(), location_person.getWGS84Lon());
		
		double angle = LocationUtils.bearing(location_person.getWGS84Lat(), location_person.getWGS84Lon(), location_device.getWGS84Lat(), location_device.getWGS84Lon());
		
		iv_me.setImageResource(CaseData.returnArrow((int)angle));
		tv_distance1.setText(getResources().getString(R.string.distance) +": " + Unit.getDistanceStr(this,distance/1000.0,2));		
		tv_distance.setText(Unit.getDistanceStr(this,distance/1000.0,2));
		tv_distance1.setVisibility(View.VISIBLE);
		ll_me.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Draws or refreshes the blue line only while cb_dp is checked and both points exist;
	 * otherwise it removes any existing line and nulls it, so the next draw builds a new polygon.
	 */
	public void drawLine() {
		if (cb_dp.isChecked()) {
			if(location_device == null || location_person == null)
			{
				return;
			}
			if(polygonOverlay == null)
			{
				polygonOverlay = new FPolygon();
				 polygonOverlay.setColor(Color.rgb(0, 153, 252));
				 polygonOverlay.setWitdh(5);
			}
			List<FLatLon> points = new ArrayList<FLatLon>();
			
			points.add(location_device);
			points.add(location_person);
			
			polygonOverlay.setPoints(points);
			mapView.setPolygon(polygonOverlay);
		}else {
			if (polygonOverlay != null) {
				mapView.removePolygon(polygonOverlay);
				polygonOverlay = null;
			}
		}
			
		
	}

	/**
	 * With both points known the map fits both; with one it centres on that one at zoom 16, the
	 * device taking priority; with neither it does nothing.
	 */
	private void showAllPoint() {
		if(location_person == null || location_device == null)
		{
			if (location_device != null) {
				FMapStatus ms = new FMapStatus();
				ms.setZoom(16f);
				ms.setCenter(location_device);
				mapView.setMapStatus(ms);
			}else if(location_person != null){
				FMapStatus ms = new FMapStatus();
				ms.setZoom(16f);
				ms.setCenter(location_person);
				mapView.setMapStatus(ms);
			}
			return;
		}
		
		List<FLatLon> points = new LinkedList<FLatLon>();
		points.add(location_device);
		points.add(location_person);
		
		mapView.showAll(points);
	}
	
	/**
	 * Removes the share link for deviceId with TypeID 0; the reply comes back with webtype 4 and
	 * only state 0 produces a toast.
	 */
	private void ClearShareURL() {
		WebService sw = new WebService(this, _ClearShareURL, true, "ClearShareURL");
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("DeviceID", deviceId);
		props.put("TypeID", 0);
		sw.addWebServiceListener(this);
		sw.SyncGet(props);
	}
	
	/**
	 * shareUrl is emptied before the request so it holds only the URL from this reply. Term
	 * carries either the typed 1 to 240 value or the dialog choice, with empty start and end
	 * times; the reply comes back with webtype 3.
	 */
	private void SaveShareURL(int index) {
		shareUrl = "";
		WebService sw = new WebService(this, _SaveShareURL, true, "SaveShareURL");
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("DeviceID", deviceId);
		props.put("TypeID", 0);
		props.put("StartTime", "");
		props.put("EndTime", "");
		props.put("Term", index);
		sw.addWebServiceListener(this);
		sw.SyncGet(props);
		
	}

	/**
	 * Polls GetTracking for deviceId with the time zone, map coordinate type and locale; the reply
	 * arrives with webtype 0 in onWebServiceReceive.
	 */
	private void GetData() {
		WebService sw = new WebService(this, 0, this.firstLoad, "GetTracking");
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("DeviceID", deviceId);
		
		props.put("Model", 0);
		props.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		props.put("MapType", FMapView.getYWCoorType());
		
		props.put("Language", Locale.getDefault().toString());
		
		sw.addWebServiceListener(this);
		sw.SyncGet(props);
		firstLoad = false;
	}

	private String tempAddress;
	/**
	 * Repeated calls for the exact same lat and lon only reapply tempAddress to the marker. A new
	 * point is looked up through the server's GetAddressByLatlng, webtype 200, when the locale
	 * contains both "zh" and "cn", and through the map geocoder otherwise. Either result later
	 * updates tempAddress and the label.
	 */
	private void GetAddress(FLatLon location) {
		
		if (getAddressFistLoad) {
			locationAddress = null;
			tv_address.setText(R.string.loading);
			if (marker != null) {
				marker.setAddress("");
			}
			
		}
		
		if (locationAddress != null && locationAddress.getLat() == location.getLat() && locationAddress.getLon() == location.getLon()) {
			if (marker != null) {
				marker.setAddress(tempAddress);
			}
		}else {
			if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) {
				WebService sw = new WebService(this, 200, false, "GetAddressByLatlng");
				Map<String, Object> props = new HashMap<String, Object>();
				props.put("Lat", String.valueOf(location.getLat()));
				props.put("Lng", String.valueOf(location.getLon()));
				props.put("MapType", FMapView.getYWCoorType());
				props.put("Language", Locale.getDefault().toString());
				sw.addWebServiceListener(this);
				sw.SyncGet(props);
				getAddressFistLoad = false;
			}else {
				mapView.getGeocode(location);
			}
		}
		
		// Records the point just handled so the next identical fix skips a new lookup.
		locationAddress = location;
		getAddressFistLoad = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Clearing start stops phone fixes from moving the map, and interrupting getThread ends
		// the once-a-second ticks until onResume starts a new thread.
		start = false;
		if(getThread != null)
		{
			getThread.interrupt();
		}
		
		mapView.onPause();
		super.onPause();
	}
	
	/**
	 * True only between onResume and onPause; the my-location listener reads it before moving the
	 * map.
	 */
	private boolean start;
	@Override
	protected void onResume() {
		super.onResume();
		start = true;
		
		// The device id and name are reread on every resume, so picking another device elsewhere
		// and returning tracks the new one.
		deviceId = AppData.GetInstance(this).getSelectedDevice();
		tv_name.setText(AppData.GetInstance(this).getSelectedDeviceName());
		
		// Setting cutdown to 1 makes this first tick fetch at once instead of waiting five
		// seconds.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		// tick the refresh countdown every second
		getThread  = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		});
		// Android always calls onPause before the next onResume, so the old thread has been
		// interrupted before this new one starts.
		getThread.start();
		mapView.onResume();
		
		// Every resume repeats the login to refresh key2018; a rejected login sends the user back
		// to Login.
		checkPassword();//重新获取key2018
	}
	
	/**
	 * Sends the CR command for the selected device and model with an empty SN and parameter; the
	 * reply arrives with webtype 101.
	 */
	private void sendCommand() {
	      
		WebService sw = new WebService(this, 101, this.getResources().getString(R.string.command_sending), "SendCommandByAPP");
	    Map<String, Object> props = new HashMap<String, Object>();
	    props.put("SN", "");
	    props.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
	    props.put("CommandType", "CR");
	    props.put("Model", String.valueOf(model));
	    props.put("Paramter", "");		
	      
	    sw.addWebServiceListener(this);
		sw.SyncGet(props);
	}
	
	@Override
	public void onWebServiceReceive(String webmethod, int webtype, String response) {
		JSONObject jsonObject;
		// Replies are routed by webtype: 0 is tracking, 101 a command, 3 and 4 share links, and
		// anything else an address string. Of the requests in this class that register the
		// activity, only GetAddress uses another type, 200.
		if (webtype == 0) {
			try {
				jsonObject = new JSONObject(response);
	            int state = jsonObject.getInt("state");
	            if (state == 0) {
	            	
	            	
	            	   // Mileage builds up across polls. On the first reply a new Location is
	            	   // created and nothing is added; afterwards a move adds the distance from
	            	   // the previous point, truncated to int, and an unchanged point adds
	            	   // nothing.
	            	   double lat = Double.parseDouble(jsonObject.getString("lat"));
	            	   double lng = Double.parseDouble(jsonObject.getString("lng"));
	            	   
	            	   int distance = 0;
	            	   if (location != null) {
	            		   if(lat != location.lat || lng != location.lng){
	            			   distance = (int)LocationUtils.distance(lat, lng, location.lat, location.lng);	            			   
	            		   }
					}else {
						location = new Location();
					}
	            	   
	            	location.lng = lng;
	            	location.lat = lat;
	            	
	            	if (distance > 0) {
	            		location.distance += distance;
					}
	            	
	            	location.deviceid = AppData.GetInstance(this).getSelectedDevice();
	            	location.name = AppData.GetInstance(this).getSelectedDeviceName();
	            	location.time = jsonObject.getString("positionTime");
	            	if (jsonObject.has("work")) {
	            		location.workModel = jsonObject.getString("work");
					}else {
						location.workModel = null;
					}
	            	
	            	if (jsonObject.has("sn")) {
	            		location.sn = jsonObject.getString("sn");
					}else {
						location.sn = null;
					}
	            	location.course = Integer.parseInt(jsonObject.getString("course"));
	            	location.speed = Double.parseDouble(jsonObject.getString("speed"));
	            	location.isStop = jsonObject.getInt("isStop") == 1;
	            	location.StopTime = jsonObject.getString("stm");
	            	location.isGPS  = jsonObject.getInt("isGPS");
	            	location.battery = jsonObject.getInt("battery");
	            	location.time1 = jsonObject.getString("serverTime");
	            	
	            	// An absent "work" reads as empty, as the has() check above allows.
	            	String strStatusT = jsonObject.optString("work");
	            	// "status" is either a number or "number-text", and "work" is appended after a
	            	// comma. Example: status "1-abc" with work "xyz" gives intStatus 1 and
	            	// strStatus "abc,xyz"; status "2" with no work gives intStatus 2 and an empty
	            	// strStatus.
	            	if (strStatusT.length() > 0) {
	            		location.strStatus = "," + strStatusT;
	            		location.icon = jsonObject.getInt("icon2");
	            		if (jsonObject.getString("status").indexOf("-") >= 0) {
	            			String[] strs = jsonObject.getString("status").split("-");
	            			location.intStatus = Integer.parseInt(strs[0]);
	            			// String.split drops trailing empty parts, so "1-" yields a single
	            			// element and only the work text is kept.
	            			if (strs.length > 1) {
	            				location.strStatus = strs[1] +  "," + strStatusT;
							}else {
								location.strStatus = strStatusT;
							}
	            			
						}else {
							location.intStatus = jsonObject.getInt("status");
						}
					}else {
						location.strStatus = "";
						location.icon = jsonObject.getInt("icon2");
	            		if (jsonObject.getString("status").indexOf("-") >= 0) {
	            			String[] strs = jsonObject.getString("status").split("-");
	            			location.intStatus = Integer.parseInt(strs[0]);
	            			if (strs.length > 1) {
	            				location.strStatus = strs[1];
							}
	            			
						}else {
							location.intStatus = jsonObject.getInt("status");
						}
					}
	            	
	            }else  if (state == 3001) {
	            	Intent it = new Intent();
					it.setClass(this, Login.class);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(it);
					finish();
				}
	            
	            // Posted after every reply that parses, whatever its state, so refreshhandler
	            // draws from whatever Location was stored last.
	            refreshhandler.sendEmptyMessage(0);
	            
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(webtype == 101){
			// Codes -1, -2 and -3 each show their own toast; -4 and any other reply show nothing.
			if (response.equals("-1")){
		     	 Toast.makeText(this, R.string.device_notexist, Toast.LENGTH_LONG).show();
		    } else if (response.equals("-2")){
		     	 Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
		    } else if (response.equals("-3")){
		     	 Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
		    } else if (response.equals("-4")){
		     	
		     }
		}else if (webtype == _SaveShareURL) {
			try {
				jsonObject = new JSONObject(response);
	            int state = jsonObject.getInt("state");
	            // On success "$$" in the chosen title is replaced by the device name, the URL is
	            // appended, and the text is offered through a system share chooser.
	            if (state == 0) {
	            	shareUrl = jsonObject.getString("url");
	            	String msg = getString(R.string.share_tracking_title);
	            	if (SHARE) {
	            		msg = getString(R.string.share_tracking_title1);
					}
	            	msg = msg.replace("$$", AppData.GetInstance(this).getSelectedDeviceName());

	            	Intent intent = new Intent(Intent.ACTION_SEND); 
	            	intent.setType("text/plain"); 

	            	intent.putExtra(Intent.EXTRA_TEXT, msg + shareUrl);
	            	startActivity(Intent.createChooser(intent, getString(R.string.share_tracking_description))); 
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (webtype == _ClearShareURL) {
			try {
				jsonObject = new JSONObject(response);
	            int state = jsonObject.getInt("state");
	            if (state == 0) {
	            	Toast.makeText(this, R.string.delete_success, 3000).show();
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			// Address text from GetAddressByLatlng; an empty reply leaves the current label and
			// marker address as they are.
			if (response.length() > 0) {
				tempAddress = response;
				tv_address.setText(response);
				if (marker != null) {
					marker.setAddress(response);
				}
			}
		}
	}
	
	/**
	 * Turns an rl_Tracking tap into a CR command sent from the UI thread, with any exception
	 * printed instead of propagated.
	 */
	private Handler shandler=new Handler()
    {
		public void handleMessage(Message msg) 
		{
			try {
				super.handleMessage(msg);
				sendCommand();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    };
	
    /**
     * Runs on the UI thread after each GetTracking reply. It converts the stored lat and lng into
     * map coordinates, draws a green segment when the device has moved, requests the address,
     * creates or moves the marker, fills the popup, moves the camera according to location_type,
     * and then refreshes the blue line and the distance.
     */
    private Handler refreshhandler = new Handler() {
    	public void handleMessage(Message msg) {
    			try {
    				super.handleMessage(msg);
    				FLatLon location = FMapView.getYWLatLon(DeviceTracking.this.location.lat, DeviceTracking.this.location.lng);
    				if (location_device != null) {
    					if(location_device.getLon() != location.getLon() || location_device.getLat() != location.getLat()){
        					drawLine(location_device,location);
        				}
					}
    				location_device = location;
    				GetAddress(location_device);
    				if(marker == null)
        			{
        				marker= new FMarker();
        				marker.setOverlayId("marker_"+deviceId);
        				marker.setType(FOverlay.Type_Marker_Circle);
        				marker.setOnMarkerClickListener(DeviceTracking.this);
        			}
        			marker.setPostion(location);
        			

        			// The arrow first follows the device course; setDistance below replaces it
        			// with the phone-to-device bearing when both points are known.
        			iv_me.setImageResource(CaseData.returnArrow(DeviceTracking.this.location.course));
        			//定位有方向的图标
        			if (icon < 2031 || icon > 2033) {
        				// Icons 2031 to 2033 keep the marker unrotated; every other icon value
        				// turns it to the course.
        				marker.setAngle(DeviceTracking.this.location.course);
					}
        			
        			marker.setDrawable(CaseData.returnIconInt(DeviceTracking.this.location.icon,DeviceTracking.this.location.course,DeviceTracking.this.location.intStatus));
        			
        			// The name colour follows intStatus: 1 uses status_move, 2 uses status_still,
        			// and any other value status_offline.
        			if (DeviceTracking.this.location.intStatus == 1) {
        				tv_name.setTextColor(getResources().getColor(R.color.status_move));
    				}else if (DeviceTracking.this.location.intStatus == 2) {
    					tv_name.setTextColor(getResources().getColor(R.color.status_still));
    				}else {
    					tv_name.setTextColor(getResources().getColor(R.color.status_offline));
    				}
        			
        			
        			if (pop == null) {
    					pop = new Pop();
    				}
    				
    				pop.setMileage(DeviceTracking.this.location.distance);
    				pop.setBattery(DeviceTracking.this.location.battery);
    				
    				pop.setStatus(DeviceTracking.this.location.intStatus);
    				pop.setCourse(DeviceTracking.this.location.course);
    				pop.setstrStatus(DeviceTracking.this.location.strStatus);
    				pop.setName(DeviceTracking.this.location.name);
    				pop.setStopTime(DeviceTracking.this.location.StopTime);
    				pop.setMode(DeviceTracking.this.location.isGPS);
    				pop.setSpeed(DeviceTracking.this.location.speed);
    				//最后定位时间
    				pop.setTime(DeviceTracking.this.location.time);
    				pop.setSn(DeviceTracking.this.location.sn);
    				pop.setWorkModel(DeviceTracking.this.location.workModel);
    				//存储时间
    				pop.setTime1(DeviceTracking.this.location.time1);
    				
        			marker.setPopText(pop);
        			mapView.setMarker(marker);
    				// Only the first reply after creation or a refresh opens the popup
    				// automatically; later it opens through a marker tap.
    				if (isFirstRequest) {
        				mapView.showPop(marker);
        			}
    				
        			
        			// Mode 2 recentres on the device on every reply, with zoom 16 only on the
        			// first; modes 0 and 3 frame both points once; mode 1 leaves the camera to the
        			// phone listener.
        			if (location_type ==  2) {
    					FMapStatus ms = new FMapStatus();
    					ms.setCenter(location_device);
    					if (isFirstRequest) {
    						ms.setZoom(16f);
						}
    					mapView.setMapStatus(ms);
    				} else if ((location_type == 0 && isFirstRequest) || (location_type == 3 && isFirstRequest)) {
    					showAllPoint();
    				}
        			isFirstRequest = false;

    				drawLine();
    				setDistance();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        
    	}
    };
    
    /**
     * Each call builds a new green two-point polygon from the previous device fix to the new one
     * and hands it to the map.
     */
    public void drawLine(FLatLon start, FLatLon end) {
    	FPolygon polygon = new FPolygon();
    	polygon.setColor(Color.rgb(0, 255, 51));
    	polygon.setWitdh(5);
    	List<FLatLon> points = new ArrayList<FLatLon>();
    	points.add(start);
    	points.add(end);
    	polygon.setPoints(points);
    	mapView.setPolygon(polygon);
    }
    
    @Override
	public void OnMarkerClick(FMarker marker) {
		// A marker tap reopens the device popup.
		mapView.showPop(marker);
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed; other keys keep their default handling. With islanya equal to 1,
		// Back does nothing unless login type is 1, which asks before exiting.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
			if (AppData.GetInstance(this).getislanya()!=1) {
				//释放连接
				Intent it = new Intent();
				it.setAction(BLEService.BLE_ACTION_NAME);
				it.putExtra("Action", 50);
				it.putExtra("Address", AppData.GetInstance(this).getBluetoothaddress());
				sendBroadcast(it);
				finish();
			}else{
				if (AppData.GetInstance(this).getLoginType() == 1) {
					dialog();
				}
			}
		}
		 return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Codes 0 and 1 set showLBS to 0 or 1, and 2 and 3 set showWIFI to 0 or 1, each with its own
	 * message. After confirmation updateDetails sends the change; the switch images change only
	 * once that succeeds and getDetails reloads.
	 */
	protected void dialog1(final int show) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setMessage(show == 0?getResources().getString(R.string.lbs_positioning2):show == 1?getResources().getString(R.string.lbs_positioning3): show==2?getResources().getString(R.string.wifi_positioning2):getResources().getString(R.string.wifi_positioning3));
		 builder.setTitle(R.string.notice);   
	     builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	    	 
	         @Override   
	         public void onClick(DialogInterface dialog, int which) {
	        	if (show == 0) {
	        		 showLBS = 0;
				}else if (show == 1) {
					showLBS = 1;
				}else if (show == 2) {
					showWIFI = 0;
				}else {
					showWIFI = 1;
				}
	        	updateDetails();
	        	 
	         }   
	     });   
	     builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {		  
	         @Override   
	         public void onClick(DialogInterface dialog, int which) {
	        	 dialog.dismiss();
	         }   
	     }); 
	     builder.create().show(); 
	}
	
	/**
	 * On confirm the cached users are cleared, every activity is finished through Application, and
	 * Alert is stopped when it was started for lack of a push id.
	 */
	protected void dialog() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);   
		 builder.setMessage(R.string.sure_to_exit);   
		 builder.setTitle(R.string.notice);   
	     builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {   
	         @Override   
	         public void onClick(DialogInterface dialog, int which) {   
	         dialog.dismiss();   
	        
		     Application.UserList = new ArrayList<>();
			 Application.UserMap = new HashMap<>();
	         Application.getInstance().finishAll();
	         if (AppData.GetInstance(DeviceTracking.this).getPushId().length()==0) {
	        	 Intent checkgeofenceAlertIntent = new Intent();
				checkgeofenceAlertIntent.setClass(DeviceTracking.this, Alert.class);
				stopService(checkgeofenceAlertIntent);
			}
	         
	         }   
	     });   
	     builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {   
	         @Override   
	         public void onClick(DialogInterface dialog, int which) {   
	             dialog.dismiss();   
	         }   
	     }); 
	     builder.create().show();   
	}
	
	/**
	 * Makes two radio groups behave as one list: checking in one clears the other. Clearing calls
	 * this listener again for the other group, and the changeedGroup flag makes that nested call
	 * return. Example: picking rbtn_d1 clears rg_time_a, whose callback sees the flag set and
	 * stops.
	 */
	class RGListener implements RadioGroup.OnCheckedChangeListener {
		RadioGroup groupA,groupB;
			 
		public RGListener(RadioGroup a,RadioGroup b) {
		    this.groupA = a;
		    this.groupB = b;
		}
		boolean changeedGroup;
		 
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
		    if (!changeedGroup) {
		        changeedGroup = true;
		 
		        if (group == groupA) {
		            groupB.clearCheck();
		        } else {
		            groupA.clearCheck();
		 
		        }
		        changeedGroup = false;
		 
		    }
		}
	}
	
	/**
	 * Resends every stored detail field, the icon as a string and the two flags. State 2003
	 * reports a duplicate plate, 2005 reports success and reloads through getDetails, and any
	 * other state reports failure.
	 */
	private void updateDetails() {
		WebService sw = new WebService(this, 0, true, "UpdateDetails");
    	Map<String, Object> props = new HashMap<String, Object>();
    	props.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
    	props.put("DeviceIcon",String.valueOf(icon));
    	
    	props.put("DeviceName", DeviceName);
    	props.put("ICCID", ICCID);
    	props.put("SimNo", SimNo); 
    	props.put("PlateNo", PlateNo);
    	props.put("DriverName",DriverName);
    	props.put("ContactNo",ContactNo);
    	props.put("GlLBS", showLBS);
    	props.put("GlWIFI", showWIFI);
    	sw.addWebServiceListener(new WebService.WebServiceListener() {
			
			@Override
			public void onWebServiceReceive(String webmethod, int webtype, String response) {
				try {
					JSONObject jobject = new JSONObject(response);
					int state = jobject.getInt("state");
					if (state == 2003) {
						Toast.makeText(DeviceTracking.this, R.string.carno_exists, Toast.LENGTH_LONG).show();
					}else if (state == 2005) {
						Toast.makeText(DeviceTracking.this, R.string.saveSucess, Toast.LENGTH_LONG).show();
						getDetails();
					}else {
						Toast.makeText(DeviceTracking.this, R.string.savefailed, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
    	sw.SyncGet(props);
	}
	
	/**
	 * On state 0 it shows and stores the device name, keeps the detail fields for updateDetails,
	 * sets each switch from "0" (grey, off) or any other value (green, on) and keeps the icon that
	 * controls marker rotation. Any other state shows a load error toast.
	 */
	private void getDetails(){
    	WebService sw = new WebService(this, 0, true, "GetDetails");
    	Map<String, Object> props = new HashMap<String, Object>();
    	
    	props.put("DeviceID",AppData.GetInstance(this).getSelectedDevice());
    	props.put("TimeZones", AppData.GetInstance(this).getTimeZone());
    	
    	sw.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String webmethod, int webtype,
					String response) {		
				
				try {
					JSONObject jobject = new JSONObject(response);
					int state = jobject.getInt("state");
					if (webtype == 0) {
						if (state == 0) {
		                    tv_name.setText(jobject.getString("deviceName"));
		                    AppData.GetInstance(DeviceTracking.this).setSelectedDeviceName(jobject.getString("deviceName"));
		                    DeviceName = jobject.getString("deviceName");
		                    ICCID = jobject.getString("iccid");
		                    SimNo = jobject.getString("simNo");
		                    PlateNo = jobject.getString("plateNo");
		                    DriverName = jobject.getString("driverName");
		                    ContactNo = jobject.getString("contactNo");
		                    if (jobject.getString("glLbs").equals("0")) {
		                    	showLBS = 0;
		                    	cb_lbs.setBackgroundResource(R.mipmap.ic_home_greyswitch);
							}else {
								showLBS = 1;
								cb_lbs.setBackgroundResource(R.mipmap.ic_home_greenswitch);
							}
		                    if (jobject.getString("glWifi").equals("0")) {
		                    	showWIFI = 0;
		                    	cb_wifi.setBackgroundResource(R.mipmap.ic_home_greyswitch);
							}else {
								showWIFI = 1;
								cb_wifi.setBackgroundResource(R.mipmap.ic_home_greenswitch);
							}
		                    icon = jobject.getInt("icon");
						}else {
							Toast.makeText(DeviceTracking.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
    	sw.SyncGet(props);
    }

}
