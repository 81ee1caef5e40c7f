/*
 * Starts SelfInvokeService on any broadcast without looking at the intent; SelfInvokeService
 * ignores further start calls while its isRunning flag is true.
 */
package com.dralenia.peig.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartServiceReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = RestartServiceReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, SelfInvokeService.class);
        Log.d(LOG_TAG, "start service: " + serviceIntent);
        context.startService(serviceIntent);
	}
}
