/*
 * Starts SelfInvokeService for every broadcast this receiver gets, whatever its action; the
 * broadcasts that arrive depend on how the receiver is registered.
 */
package com.dralenia.peig.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootUpReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = BootUpReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, SelfInvokeService.class);
        Log.d(LOG_TAG, "start service: " + serviceIntent);
        context.startService(serviceIntent);	
	}
}
