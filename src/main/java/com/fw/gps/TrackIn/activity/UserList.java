package com.fw.gps.TrackIn.activity;

public class UserList extends BActivity {
}
