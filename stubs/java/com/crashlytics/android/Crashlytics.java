// Stand-in for the Crashlytics crash-reporting library, which is not served: it logs what the
// app reports instead of sending it.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	public static void logException(Throwable e) {
		Log.e("Crashlytics", "reported exception", e);
	}
}
