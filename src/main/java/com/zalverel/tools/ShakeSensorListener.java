/*
 * Lets a shake open a dialog that sets a new site root, through one shared instance. start
 * registers for accelerometer readings only when the demo_mode_allow resource is true, and it
 * records the activity. stop unregisters it. Confirming the dialog stores the typed address in the
 * demo store, which Utils.SettingsUtils.getRootUrl prefers over the built-in root. It then clears
 * the cached site data and restarts the app. showDialog(null) relies on start having recorded an
 * activity.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ml.GTSpirit.R;
import com.zalverel.application.BaseApplication;

/**
 * Demo mode: a shake shows a dialog where the user types a site address, which becomes the root
 * URL, and the app restarts on it.
 */
public class ShakeSensorListener implements SensorEventListener {
	/**
	 * The threshold is in units of g. A phone at rest reads about 1, so a reading must pass about
	 * 26.5 m/s² to count.
	 */
	private static final float SHAKE_GRAVITY = 2.7f;
	private static final ShakeSensorListener listener = new ShakeSensorListener();
	private Activity activity;

	public static ShakeSensorListener getShakeListener() {
		return listener;
	}

	/** Listens on the activity's accelerometer while demo mode is allowed. */
	public void start(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.demo_mode_allow)) {
			this.activity = activity;
			SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void stop(Activity activity) {
		((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Dividing by Earth's gravity turns each axis into multiples of g. For example, a still
		// reading of (0, 0, 9.81) has a magnitude of 1, well under 2.7.
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_GRAVITY) {
			// Every reading over the threshold calls showDialog on the activity that start
			// recorded.
			showDialog(null);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** Shows the demo dialog on the given activity, or on the one the listener runs in. */
	public void showDialog(Activity on) {
		final Activity target = on != null ? on : activity;
		final EditText address = new EditText(target);
		// The field starts with the root in use now, which is the demo root if one is set.
		address.setText(Utils.SettingsUtils.getRootUrl());
		new AlertDialog.Builder(target).setTitle(R.string.demo_title).setView(address)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = address.getText().toString().trim();
						// An empty address keeps the current root and only shows a message.
						if (url.isEmpty()) {
							Toast.makeText(target, R.string.demo_empty, Toast.LENGTH_LONG).show();
							return;
						}
						// The address goes into the demo store rather than the site settings.
						// cleanCacheAndRestartApp clears only the settings store, so the address
						// survives the restart and turns demo mode on.
						BaseApplication.getInstance().getSharedPreferences(Utils.SettingsUtils.DEMO_PREFERENCES,
								Context.MODE_PRIVATE).edit().putString("root_url", url).commit();
						Utils.cleanCacheAndRestartApp(target);
					}
				}).setNegativeButton(R.string.btn_cancel, null).show();
	}
}
