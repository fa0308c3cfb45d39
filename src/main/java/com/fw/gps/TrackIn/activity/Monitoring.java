/*
 * Shows the signed-in user's tracked devices and the phone's own position on a map, and refreshes
 * device data from a web service on a countdown. A background thread posts to mhandler once a
 * second. mhandler counts cutdown down and calls GetData when it reaches zero. The type-0 reply is
 * parsed in onWebServiceReceive into listDevice and then passed to mhandler1, which compares it
 * with dictDevice and creates or updates markers in dictMarker. location_type decides what the
 * camera follows, and the map-status and own-location callbacks keep it centred on that target.
 * Choosing a device goes through viewDevice, which stores the choice in AppData and asks for an
 * address; the answer comes back either as a type-1 web service reply or from the map's own
 * geocoder.
 */
package com.fw.gps.TrackIn.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.TrackIn.R;
import com.fw.gps.TrackIn.service.Alert;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.IFMapView.OnFMapLoadedListener;
import com.fw.map.IFMapView.OnFMapStatusChangedListener;
import com.fw.map.IFMapView.OnFMyLocationListener;
import com.fw.map.IFMapView.OnGeocodeListener;
import com.fw.map.IFMapView.OnPopClickListener;
import com.fw.map.Pop;
import com.fw.map.utils.LocationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity listens to every WebService it creates, telling replies apart by type (0 for
 * monitor data, 1 for addresses), and it also receives clicks from every device marker.
 */
public class Monitoring extends BActivity implements WebService.WebServiceListener, FMarker.OnMarkerClickListener
{

	private FMapView mapView = null;
	/**
	 * Device snapshot from the latest monitor reply. It is rebuilt on every type-0 reply and
	 * indexed by selectedDeviceIndex when cycling through devices.
	 */
	private List<Location> listDevice;
	/**
	 * Last drawn Location per device id. mhandler1 compares it with listDevice to decide which
	 * markers to redraw, and it carries the accumulated distance forward.
	 */
	private HashMap<Integer, Location> dictDevice;
	/**
	 * One marker per device id. Each marker is created once and then updated in place on later
	 * refreshes.
	 */
	private HashMap<Integer, FMarker> dictMarker;
	/**
	 * Stays true until the first device batch has been drawn, and is set again after a user
	 * switch, so the camera zooms or frames all points only once.
	 */
	boolean isFirstRequest = false;
	boolean isFirstLoc = false;
	/**
	 * Id of the user whose devices are shown; onResume compares it with AppData to detect an
	 * account switch.
	 */
	int userId;
	private ImageView iv_me;
	private TextView tv_address, tv_timeout, tv_distance, tv_distance1;
	private RelativeLayout rl_address, rl_hidden;
	private LinearLayout ll_me, ll_address;
	private ImageButton btn_device, ib_show;
	private CheckBox cb_person;
	private TextView tv_name;
	/**
	 * Position whose address was last requested, so GetAddress can skip a repeat lookup for
	 * identical coordinates.
	 */
	private FLatLon locationAddress;
	private FLatLon location_device, location_person;
	/**
	 * Number of ticks between refreshes; cutdown counts down once per message that mhandler
	 * handles.
	 */
	private int cutdowntime = 15;
	private int cutdown = cutdowntime;
	/**
	 * Tick thread started in onResume and interrupted in onPause.
	 */
	private Thread getThread = null;
	/**
	 * -1 means no device has been chosen with the cycle button, so the next press starts from
	 * AppData's selected device.
	 */
	private int selectedDeviceIndex = -1;
	private int location_type = 0; //0=全部，1=个人，2=设备
	/**
	 * Marker whose pop is open. Each refresh shows its pop again, and it receives the looked-up
	 * address.
	 */
	private FMarker selectedMarker;
	/**
	 * Stays false until the map fragment reports it has loaded; GetData sends no request before
	 * then.
	 */
	private boolean isMapLoad = false;
	private int REQUEST_PERMISSION = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both flags start true so that the first own fix and the first device batch frame the
		// map.
		isFirstLoc = true;
		isFirstRequest = true;
		listDevice = new LinkedList<Location>();
		dictDevice = new HashMap<Integer, Location>();
		dictMarker = new HashMap<Integer, FMarker>();

		setContentView(R.layout.activity_monitoring);
		findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{

				// Setting firstLoad makes the next request pass true to WebService. With cutdown
				// at 1, the message sent now brings it to 0 and fetches at once instead of waiting
				// out the countdown.
				firstLoad = true;
				getAddressFistLoad = true;
				cutdown = 1;
				mhandler.sendEmptyMessage(0);
			}

		});
		tv_timeout = (TextView) findViewById(R.id.textView_timeout);
		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		ll_address = (LinearLayout) findViewById(R.id.ll_address);
		ib_show = (ImageButton) findViewById(R.id.ib_show);
		rl_hidden = (RelativeLayout) findViewById(R.id.rl_hidden);
		ib_show.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

				// ib_show and rl_hidden switch the address panel between expanded and collapsed.
				ll_address.setVisibility(View.VISIBLE);
				ib_show.setVisibility(View.GONE);

			}
		});
		rl_hidden.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

				ib_show.setVisibility(View.VISIBLE);
				ll_address.setVisibility(View.GONE);
			}
		});

		rl_address.setVisibility(View.GONE);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_name = (TextView) findViewById(R.id.tv_name);
		ll_me = (LinearLayout) findViewById(R.id.ll_me);
		iv_me = (ImageView) findViewById(R.id.iv_me);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		tv_distance1 = (TextView) findViewById(R.id.tv_distance1);
		tv_address.setText("");
		// The map is a fragment placed into the R.id.mapView container, and all its callbacks are
		// registered here.
		mapView = FMapView.newInstance();
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.mapView, mapView);
		transaction.commit();
		mapView.setMyLocationEnabled(true);
		mapView.setOnFMapLoadedListener(new OnFMapLoadedListener()
		{

			@Override
			public void OnFMapLoaded()
			{

				// No data is requested until the map has loaded; cutdown=1 makes this message
				// trigger GetData immediately.
				isMapLoad = true;
				cutdown = 1;
				mhandler.sendEmptyMessage(0);
			}
		});
		mapView.setOnFMapStatusChangedListener(new OnFMapStatusChangedListener()
		{

			@Override
			public void OnFMapStatusChanged(FMapStatus ms)
			{

				// While following the person (1) or the device (2), any map movement that leaves
				// the centre more than 0.00001 degrees from the target on either axis is snapped
				// back. In mode 0 the user can pan freely.
				FLatLon loc = null;
				if (location_type == 1)
					loc = location_person;
				else if (location_type == 2)
					loc = location_device;

				if (loc != null)
				{
					if (Math.abs(loc.getWGS84Lat() - ms.getCenter().getWGS84Lat()) > 0.00001 || Math.abs(loc.getWGS84Lon() - ms.getCenter().getWGS84Lon()) > 0.00001)
					{
						FMapStatus fms = new FMapStatus();
						fms.setCenter(loc);
						mapView.setMapStatus(fms);
					}
				}
			}

		});
		mapView.setOnFMyLocationListener(new OnFMyLocationListener()
		{

			@Override
			public void onReceiveLocation(FLatLon loc)
			{

				// Ignores null fixes and fixes within 1e-8 degrees of 0,0 on both axes; the range
				// test also covers the exact-zero test.
				if (loc == null || (loc.getWGS84Lat() == 0 && loc.getWGS84Lon() == 0) || (loc.getWGS84Lat() < 0.00000001 && loc.getWGS84Lon() < 0.00000001 && loc.getWGS84Lat() > -0.00000001 && loc.getWGS84Lon() > -0.00000001))
				{
					return;
				}

					location_person = loc;
					// start is true only between onResume and onPause, so fixes received in the
					// background update location_person but never move the camera.
					if (start)
					{
						// In mode 0, the first valid fix frames devices and person together. In
						// mode 1, every fix re-centres. isFirstLoc is cleared either way, so the
						// framing happens once.
						if (location_type == 0 && isFirstLoc)
						{
							showAllPoint(2);
						} else if (location_type == 1)
						{
							FMapStatus fms = new FMapStatus();
							fms.setCenter(location_person);
							mapView.setMapStatus(fms);
						}
						isFirstLoc = false;
						setDistance();
					}
			}
		});
		mapView.setOnPopClickListener(new OnPopClickListener()
		{

			@Override
			public void OnPopClick(FMarker arg0)
			{

				// Tapping the pop clears the selection so that later refreshes stop showing it
				// again.
				selectedMarker = null;
				rl_address.setVisibility(View.GONE);
			}
		});
		mapView.setOnGeocodeListener(new OnGeocodeListener()
		{

			@Override
			public void OnGeocode(String address)
			{

				// Address from the map's geocoder, used outside zh/cn locales. An empty result
				// hides the panel, and tempAddress is kept so GetAddress can reuse it for the same
				// location.
				if (address.length() > 0)
				{
					tempAddress = address;
					if (selectedMarker != null)
						selectedMarker.setAddress(address);
					tv_address.setText(address);
				} else
				{
					rl_address.setVisibility(View.GONE);
				}
			}
		});

		findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

				// Zooms in one level, disables zoom-in once the maximum level is reached, and
				// always re-enables zoom-out. The zoom-out button below mirrors this at the
				// minimum.
				mapView.setZoom(mapView.getMapStatus().getZoom() + 1);
				if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel())
					findViewById(R.id.button_zoomin).setEnabled(false);
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

				mapView.setZoom(mapView.getMapStatus().getZoom() - 1);
				if (mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel())
					findViewById(R.id.button_zoomout).setEnabled(false);
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});

		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1)
			{

				// Keeps the current map type and passes 2 when checked, 1 when unchecked.
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked())
					mapView.setMapType(mapView.getMapType(), 2);
				else
					mapView.setMapType(mapView.getMapType(), 1);
			}
		});

		cb_person = (CheckBox) findViewById(R.id.cb_person);
		btn_device = (ImageButton) findViewById(R.id.btn_device);
		cb_person.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

				// Checking switches to mode 1: it clears any device selection and its pop, then
				// centres at zoom 16 if a fix is known. Unchecking only returns to mode 0 and does
				// not move the camera.
				if (cb_person.isChecked())
				{
					selectedDeviceIndex = -1;
					selectedMarker = null;
					btn_device.setImageResource(R.mipmap.ic_home_switch_nor);
					rl_address.setVisibility(View.GONE);
					mapView.hiddenPop();
					if (location_person != null)
					{
						FMapStatus fms = new FMapStatus();
						fms.setCenter(location_person);
						fms.setZoom(16);
						mapView.setMapStatus(fms);
					}
					location_type = 1;

				} else
				{
					location_type = 0;
				}
			}
		});

		btn_device.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

				// Does nothing until at least one device has loaded.
				if (listDevice.size() == 0)
					return;

				cb_person.setChecked(false);

				location_type = 2;

				// First press: starts at the index of AppData's selected device and falls back to
				// 0 if that device is not in the list. For example, with ids [5,9,12] and 9
				// selected, the index becomes 1. Only this branch sets zoom 16.
				if (selectedDeviceIndex < 0)
				{
					selectedDeviceIndex = 0;
					while (selectedDeviceIndex < listDevice.size() && listDevice.get(selectedDeviceIndex).deviceid != AppData.GetInstance(Monitoring.this).getSelectedDevice())
					{
						selectedDeviceIndex++;
					}
					if (selectedDeviceIndex >= listDevice.size())
					{
						selectedDeviceIndex = 0;
					}

					viewDevice(listDevice.get(selectedDeviceIndex).deviceid);

					if (location_device != null)
					{
						FMapStatus fms = new FMapStatus();
						fms.setCenter(location_device);
						fms.setZoom(16);
						mapView.setMapStatus(fms);
					}
					btn_device.setImageResource(R.drawable.ic_home_switch);

				} else
				{
					// Later presses cycle through the list without changing zoom. For example,
					// with 3 devices, index 2 wraps to 0.
					selectedDeviceIndex = (selectedDeviceIndex + 1) % listDevice.size();
					viewDevice(listDevice.get(selectedDeviceIndex).deviceid);
					if (location_device != null)
					{
						FMapStatus fms = new FMapStatus();
						fms.setCenter(location_device);
						mapView.setMapStatus(fms);
					}

					btn_device.setImageResource(R.mipmap.ic_home_switch);
				}
			}
		});
		findViewById(R.id.btn_dp).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

				// Show-all button: clears the selection, returns to mode 0 and frames every marker
				// plus the person.
				cb_person.setChecked(false);
				btn_device.setImageResource(R.mipmap.ic_home_switch_nor);
				rl_address.setVisibility(View.GONE);
				mapView.hiddenPop();
				selectedMarker = null;
				location_type = 0;
				showAllPoint(3);
			}
		});

		findViewById(R.id.ib_user).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

				Intent intent = new Intent(Monitoring.this, UserList.class);
				startActivity(intent);
			}
		});

		// The Alert service is started only when no push id is stored, as a foreground service on
		// Android 8 and later. dialog() stops it under the same condition.
		if (AppData.GetInstance(this).getPushId().length() == 0)
		{
			Intent it = new Intent();
			it.setClass(this, Alert.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				startForegroundService(it);
			else
			startService(it);
		}

		mayRequestPermissions();

	}

	//////////////////////////////////////////权限申请
	
	private void mayRequestPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return; // 6.0才用动态权限
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            //这里的意思是：如果每一个权限都授权了，下面的代码就不会执行，如果有某个权限没有授权缺回执行后面的代码吧
                return; // 拥有权限，直接返回
        }

        // If any of the five is missing, all five are requested together under REQUEST_PERMISSION.
        requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.VIBRATE},
                REQUEST_PERMISSION);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        }
    }

	/**
	 * Frames every marker position plus the person's fix. With two or more points it fits them
	 * all. With exactly one point, it centres at zoom 16 only when that point is the person's fix;
	 * a lone marker with no fix leaves the map unchanged. type is only logged to identify the
	 * caller (1 first batch, 2 first fix, 3 button).
	 */
	private void showAllPoint(int type)
	{

		List<FLatLon> listPoint = new LinkedList<FLatLon>();
		for (Entry<Integer, FMarker> entry : dictMarker.entrySet())
		{
			listPoint.add(entry.getValue().getPostion());
		}
		if (location_person != null)
			listPoint.add(location_person);
		if (listPoint.size() > 1)
		{
			mapView.showAll(listPoint);
		} else if (location_person != null)
		{
			FMapStatus fms = new FMapStatus();
			fms.setZoom(16);
			fms.setCenter(listPoint.get(0));
			mapView.setMapStatus(fms);
		}
		Log.i("showAllPoint", type + "," + listPoint.size());
	}

	/**
	 * Runs on the main thread. Every message, whether from the tick thread, refresh, map load or
	 * onResume, takes one from cutdown. At zero or below it fetches and resets to cutdowntime. For
	 * example, cutdown 1 becomes 0, GetData runs and the label shows 15 via the #n placeholder.
	 */
	private Handler mhandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{

			try
			{
				super.handleMessage(msg);
				cutdown--;
				if (cutdown <= 0)
				{
					GetData();
					cutdown = cutdowntime;
				}
				tv_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
			} catch (Exception e)
			{

				e.printStackTrace();
			}
		}
	};
	/**
	 * Passed to the WebService constructor on the next request. It is true for the first request
	 * and again after a refresh press.
	 */
	private boolean firstLoad = true;

	private void GetData()
	{

		// A tick before the map loads still resets the countdown in mhandler, which is why
		// OnFMapLoaded forces an immediate fetch.
		if(isMapLoad == false)
			return;
		// Type-0 request sent with user id, time zone, map coordinate type and locale. The reply
		// arrives in onWebServiceReceive with type 0.
		WebService webService = new WebService(this, 0, firstLoad, "GetMonitorByUserID", true);
		HashMap<String, Object> PropertyArray = new HashMap<String, Object>();
		PropertyArray.put("UserID", AppData.GetInstance(this).getUserId());
		PropertyArray.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		PropertyArray.put("MapType", FMapView.getYWCoorType());
		PropertyArray.put("Language", Locale.getDefault().toString());
		webService.addWebServiceListener(this);
		webService.SyncGet(PropertyArray);
		firstLoad = false;
	}

	/**
	 * Set by viewDevice and refresh. When true, GetAddress drops the cached location and shows the
	 * loading text.
	 */
	private boolean getAddressFistLoad = true;
	String tempAddress;

	/**
	 * Reuses tempAddress when the coordinates exactly equal the last requested ones. Otherwise a
	 * locale containing both "zh" and "cn" (such as zh_CN) asks the type-1 web service, and any
	 * other locale asks the map geocoder.
	 */
	private void GetAddress(FLatLon location)
	{

		if (getAddressFistLoad)
		{
			locationAddress = null;
			if (selectedMarker != null)
			{
				selectedMarker.setAddress("");
			}
			tv_address.setText(getResources().getString(R.string.loading));
		}

		if (locationAddress != null && locationAddress.getLat() == location.getLat() && locationAddress.getLon() == location.getLon())
		{
			if (selectedMarker != null)
			{
				selectedMarker.setAddress(tempAddress);
			}
		} else
		{
			if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn"))
			{
				WebService webService = new WebService(this, 1, false, "GetAddressByLatlng");
				HashMap<String, Object> PropertyArray = new HashMap<String, Object>();
				PropertyArray.put("Lat", String.valueOf(location.getLat()));
				PropertyArray.put("Lng", String.valueOf(location.getLon()));
				PropertyArray.put("MapType", FMapView.getYWCoorType());
				PropertyArray.put("Language", Locale.getDefault().toString());
				webService.addWebServiceListener(this);
				webService.SyncGet(PropertyArray);
			} else
			{
				mapView.getGeocode(location);
			}
		}
		// The location is stored before the answer arrives, so repeated calls for the same point
		// do not send another request.
		locationAddress = location;
		getAddressFistLoad = false;
	}

	@Override
	protected void onDestroy()
	{

		super.onDestroy();
	}

	private boolean start;
	/**
	 * Posted after each monitor parse and run on the main thread. A device is redrawn only if it
	 * is new or its status, course, lat or lng changed; unchanged devices keep their markers
	 * untouched.
	 */
	private Handler mhandler1 = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{

			try
			{
				super.handleMessage(msg);
				for (int j = 0; j < listDevice.size(); j++)
				{

					int id = listDevice.get(j).deviceid;
						if (!dictDevice.containsKey(id) || dictDevice.get(id).intStatus != listDevice.get(j).intStatus || dictDevice.get(id).course != listDevice.get(j).course || dictDevice.get(id).lat != listDevice.get(j).lat || dictDevice.get(id).lng != listDevice.get(j).lng)
						{
							FLatLon point = FMapView.getYWLatLon(listDevice.get(j).lat, listDevice.get(j).lng);

							if (dictDevice.containsKey(id))
							{
								// The total distance carries over and grows by the int-truncated
								// distance between the old and new coordinates. For example, 1200
								// plus 35.7 becomes 1235.
								listDevice.get(j).distance = dictDevice.get(id).distance;
								if (listDevice.get(j).lat != dictDevice.get(id).lat || listDevice.get(j).lng != dictDevice.get(id).lng)
								{
									int len = (int) LocationUtils.distance(listDevice.get(j).lat, listDevice.get(j).lng, dictDevice.get(id).lat, dictDevice.get(id).lng);
									listDevice.get(j).distance += len;
								}
							}

							FMarker marker = dictMarker.get(id);

							if (marker == null)
							{
								marker = new FMarker();
								marker.setOverlayId(String.valueOf(id));
								marker.setType(FOverlay.Type_Marker_Rectangle_Circle);
								marker.setOnMarkerClickListener(Monitoring.this);
								dictMarker.put(id, marker);
							}

							marker.setTitle(listDevice.get(j).name);
							marker.setPostion(point);
							// iv_me and tv_name are overwritten for every changed device, so after
							// the loop they show the last changed device in list order.
							iv_me.setImageResource(CaseData.returnArrow(listDevice.get(j).course));
							// Icons 2031 to 2033 are drawn unrotated; all others are turned to the
							// course.
							if (!(listDevice.get(j).icon >= 2031 && listDevice.get(j).icon <= 2033))
							{
								marker.setAngle(listDevice.get(j).course);
							}
							marker.setDrawable(CaseData.returnIconInt(listDevice.get(j).icon, listDevice.get(j).course, listDevice.get(j).intStatus));
	
							// location_device follows whichever device AppData has selected, so
							// mode 2 tracks its new position.
							if (AppData.GetInstance(Monitoring.this).getSelectedDevice() == listDevice.get(j).deviceid)
							{
								location_device = point;
							}
							tv_name.setText(listDevice.get(j).name);
							if (listDevice.get(j).intStatus == 1)
							{
								tv_name.setTextColor(getResources().getColor(R.color.status_move));
							} else if (listDevice.get(j).intStatus == 2)
							{
								tv_name.setTextColor(getResources().getColor(R.color.status_still));
							} else
							{
								tv_name.setTextColor(getResources().getColor(R.color.status_offline));
							}
	
							// The pop content is rebuilt from the current snapshot on every
							// update.
							Pop popText = new Pop();
							popText.setStatus(listDevice.get(j).intStatus);
							popText.setCourse(listDevice.get(j).course);
							popText.setStatus(listDevice.get(j).intStatus);
							popText.setMode(listDevice.get(j).isGPS);
							popText.setSpeed(listDevice.get(j).speed);
							popText.setTime(listDevice.get(j).time);
							popText.setTime1(listDevice.get(j).time1);
							popText.setstrStatus(listDevice.get(j).strStatus);
							popText.setName(listDevice.get(j).name);
							popText.setSn(listDevice.get(j).sn);
							popText.setWorkModel(listDevice.get(j).workModel);
							popText.setBattery(listDevice.get(j).battery);
							marker.setPopText(popText);
							mapView.setMarker(marker);
							// Stored last, so the next batch compares against this snapshot.
							dictDevice.put(listDevice.get(j).deviceid, listDevice.get(j));
						}

				}
				// Mode 2 re-centres on the selected device every batch but sets zoom 16 only on
				// the first. Mode 0 frames everything only on the first batch.
				if (location_type == 2)
				{
					if (location_device != null)
					{
						FMapStatus fms = new FMapStatus();
						fms.setCenter(location_device);
						if(isFirstRequest)
							fms.setZoom(16);
						mapView.setMapStatus(fms);
					}
				} else if (location_type == 0)
				{
					if(isFirstRequest)
						showAllPoint(1);
				}
				// Showing the pop again makes an open pop reflect the pop text that was just
				// updated.
				if (selectedMarker != null)
				{
					mapView.showPop(selectedMarker);
				}
				isFirstRequest = false;
				setDistance();
			} catch (Exception e)
			{

				e.printStackTrace();
			}

		}
	};

	@Override
	protected void onPause()
	{

		// Clearing start stops own-location camera moves. The interrupt ends the tick loop through
		// the InterruptedException thrown by sleep.
		start = false;
		if (getThread != null)
			getThread.interrupt();
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{

		super.onResume();
		// After an account switch, all caches and markers are wiped and the mode is reset, so the
		// next batch frames the map again.
		if (userId != AppData.GetInstance(this).getUserId())
		{
			userId = AppData.GetInstance(this).getUserId();
			listDevice.clear();
			dictDevice.clear();
			dictMarker.clear();
			mapView.removeAll();
			mapView.hiddenPop();
			location_type = 0;
			isFirstRequest = true;
		}
		start = true;
		// Fetches immediately, then starts a new thread that posts to mhandler every second; all
		// UI work stays on the main thread.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		getThread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{

				try
				{
					while (true)
					{
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e)
				{

					e.printStackTrace();
				}
			}
		});
		getThread.start();

		mapView.onResume();
	}

	/**
	 * 查看设备
	 */
	public void viewDevice(int deviceID)
	{

		// Looks up the device's marker and does nothing if none exists yet. Otherwise it opens the
		// pop, clears the address, stores the device's details and command settings in AppData,
		// and finally starts an address lookup.
		FMarker marker = dictMarker.get(deviceID);
		if (marker != null)
		{
			selectedMarker = marker;
			location_device = marker.getPostion();
			mapView.showPop(selectedMarker);
			tv_address.setText("");
			selectedMarker.setAddress("");
			getAddressFistLoad = true;
			// The overlay id is the device id string set in mhandler1. Without a snapshot the
			// method returns after showing the pop, so AppData and the address are left unchanged.
			Location clickItem = dictDevice.get(Integer.parseInt(marker.getOverlayId()));
			if (clickItem == null)
			{
				return;
			}
			AppData.GetInstance(this).setSelectedDevice(clickItem.deviceid);
			AppData.GetInstance(this).setSelectedDeviceName(clickItem.name);
			AppData.GetInstance(this).setSelectedDeviceIcon(clickItem.icon);
			tv_name.setText(clickItem.name);
			tv_name.setTextColor(getResources().getColor(clickItem.intStatus == 1 ? R.color.status_move : clickItem.intStatus == 2 ? R.color.status_still : R.color.status_offline));
			AppData.GetInstance(this).setIsXM(clickItem.isXm==1);

			boolean flg = false;
			// Copies command, warning code (-1 when absent), SIM expiry and baoyang from the
			// matching entry. The expiry is parsed as yyyy-MM-dd HH:mm:ss in the default time zone
			// into epoch milliseconds; a parse failure keeps the previous value, and a JSON error
			// skips only that entry.
			for (int j = 0; j < Application.GetDeviceListArray().length(); j++)
			{
				try
				{
					JSONObject item = Application.GetDeviceListArray().getJSONObject(j);
					if (AppData.GetInstance(this).getSelectedDevice() == item.getInt("id"))
					{
						flg = true;
						AppData.GetInstance(this).setCommand(item.getString("sendCommand"));
						if(item.has("warningCode"))
						{
							AppData.GetInstance(this).setSIMWarningCode(item.getInt("warningCode"));
						}
						else
						{
							AppData.GetInstance(this).setSIMWarningCode(-1);
						}
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						if(item.has("simExpireTime"))
						{
							try {
								Date dt = sdf.parse(item.getString("simExpireTime"));
								AppData.GetInstance(this).setSimExpireTime(dt.getTime());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if(item.has("baoyang"))
						{
							AppData.GetInstance(this).setBaoyang(item.getInt("baoyang")==1);
						}
						break;
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			if (!flg)
			{
				// If no entry matches, AppData gets this fixed default command string.
				AppData.GetInstance(this).setCommand("0-0-0-0-0");
			}
			GetAddress(location_device);
		}
	}

	@Override
	public void onWebServiceReceive(String name, int type, String reponse)
	{

		// listDevice is cleared before refilling. A JSONException stops parsing and skips the
		// marker update, leaving the entries parsed so far.
		if (type == 0)
		{
			try
			{
				JSONObject service = new JSONObject(reponse);
				listDevice.clear();
				JSONArray items = service.getJSONArray("devices");
				int len = items.length();
				for (int i = 0; i < len; i++)
				{
					JSONObject item = items.getJSONObject(i);
					Location location = new Location();
					location.deviceid = item.getInt("id");
					if(item.has("isXm"))
					{
						location.isXm = item.getInt("isXm");
					}
					else
					{
						location.isXm = 0;
					}
					location.name = item.getString("name");
					location.time = item.getString("positionTime");
					location.lng = Double.parseDouble(item.getString("lng"));
					location.lat = Double.parseDouble(item.getString("lat"));
					location.course = Integer.parseInt(item.getString("course"));
					location.speed = Double.parseDouble(item.getString("speed"));
					location.isGPS = item.getInt("isGPS");
					location.isStop = (item.getInt("isStop") == 1);
					location.StopTime = item.getString("stm");
					if (item.has("work"))
					{
						location.workModel = item.getString("work");
					}
					else
					{
						location.workModel = null;
					}
					if (item.has("sn"))
					{
						location.sn = item.getString("sn");
					}
					else
					{
						location.sn = null;
					}
					location.time1 = item.getString("serverTime");
					location.icon = item.getInt("icon2");
					location.battery = item.getInt("battery");
					location.strStatus = "";
					// The part of status before a dash becomes intStatus; the text after it,
					// joined to work by a comma when work is non-empty, becomes strStatus. For
					// example, "1-abc" with work "W" gives 1 and "abc,W", while "2" gives 2 and an
					// empty strStatus.
					if (item.optString("work").length() > 0)
					{
						if (item.getString("status").indexOf("-") >= 0)
						{
							String[] sArray = item.getString("status").split("-");
							location.intStatus = Integer.parseInt(sArray[0]);
							if (sArray.length > 1)
								location.strStatus = sArray[1] + "," + item.getString("work");
							else
								location.strStatus = item.getString("work");
						} else
						{
							location.intStatus = item.getInt("status");
						}
					} else
					{
						if (item.getString("status").indexOf("-") >= 0)
						{
							String[] sArray = item.getString("status").split("-");
							location.intStatus = Integer.parseInt(sArray[0]);
							if (sArray.length > 1)
								location.strStatus = sArray[1];
						} else
						{
							location.intStatus = item.getInt("status");
						}
					}
					listDevice.add(location);

				}
				mhandler1.sendEmptyMessage(0);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		} else
		{
			// A type-1 address reply is handled the same way as the geocoder result.
			if (reponse.length() > 0)
			{
				tv_address.setText(reponse);
				tempAddress = reponse;
				if (selectedMarker != null)
				{
					selectedMarker.setAddress(reponse);
				}
			} else
			{
				rl_address.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// 是否触发按键为back键
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			dialog();
			return true;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void dialog()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);

		builder.setTitle(R.string.notice);

		builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Confirming clears the cached user list and map in Application and finishes every
				// activity through finishAll.
				dialog.dismiss();
				Application.UserList = new ArrayList<>();
				Application.UserMap = new HashMap<>();
				Application.getInstance().finishAll();
				if(AppData.GetInstance(Monitoring.this).getPushId().length() == 0)
				{
					Intent it = new Intent();
	        		it.setClass(Monitoring.this, Alert.class);
	        		stopService(it);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public int dip2px(float dpValue)
	{

		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds positive results to the nearest pixel. For example, 3dp at density 1.5
		// gives 4.5+0.5, which becomes 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public int px2dip(float pxValue)
	{

		final float scale = getResources().getDisplayMetrics().density;
		// Same rounding in reverse. For example, 5px at density 1.5 gives 3.33+0.5, which becomes
		// 3.
		return (int) (pxValue / scale + 0.5f);
	}

	@Override
	public void OnMarkerClick(FMarker marker)
	{

		// Resetting the index makes the next device-button press start from this device, because
		// viewDevice stores it in AppData. The camera centres on the marker without changing zoom.
		selectedDeviceIndex = -1;
		cb_person.setChecked(false);
		location_type = 2;
		viewDevice(Integer.parseInt(marker.getOverlayId()));
		FMapStatus fms = new FMapStatus();
		fms.setCenter(marker.getPostion());
		mapView.setMapStatus(fms);
	}

	private void setDistance()
	{

		// Runs only when both positions are known and neither person axis is 0 or -1. The distance
		// is divided by 1000 before formatting. When skipped, tv_distance1 is hidden while
		// tv_distance keeps its last text.
		if (location_device != null && location_person != null && location_person.getWGS84Lat() != 0 && location_person.getWGS84Lon() != 0 && location_person.getWGS84Lat() != -1 && location_person.getWGS84Lon() != -1)
		{
			double distance = LocationUtils.distance(location_device.getWGS84Lat(), location_device.getWGS84Lon(), location_person.getWGS84Lat(), location_person.getWGS84Lon());
			tv_distance.setText(Unit.getDistanceStr(this, distance / 1000, 2));
			tv_distance1.setText(Unit.getDistanceStr(this, distance / 1000, 2));
			tv_distance1.setVisibility(View.VISIBLE);
		} else
		{
			tv_distance1.setVisibility(View.GONE);
		}
	}

}
