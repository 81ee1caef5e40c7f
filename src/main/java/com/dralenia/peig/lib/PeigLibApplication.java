/*
 * Abstract application base that logs its creation, then runs the platform's normal startup.
 */
package com.dralenia.peig.lib;

import android.app.Application;
import android.util.Log;

public abstract class PeigLibApplication extends Application {
	
    private static final String LOG_TAG = PeigLibApplication.class.getSimpleName();

	
	@Override
 	public void onCreate() {
		Log.d(LOG_TAG, ".onCreate");
		super.onCreate();
	}
	
}
