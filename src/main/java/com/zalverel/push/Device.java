package com.zalverel.push;

import android.content.SharedPreferences;

import com.loopj.android.http.RequestParams;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.Utils;
import com.zalverel.tools.WordpressRequests;

import java.util.UUID;

/** This device, as the site knows it for push. */
public class Device {
	private static final Device instance = new Device();

	public static Device getInstance() {
		return instance;
	}

	/** Records the device at the site; true when the site took it. */
	public boolean register() {
		SharedPreferences preferences = Utils.SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
		String id = preferences.getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("device_id", id).commit();
		}
		RequestParams params = new RequestParams();
		params.put("device_id", id);
		params.put("platform", "android");
		return WordpressRequests.post(BaseApplication.getInstance(), "/api/devices", params) != null;
	}
}
