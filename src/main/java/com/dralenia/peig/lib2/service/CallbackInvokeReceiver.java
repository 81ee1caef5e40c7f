/*
 * Receives broadcasts and only logs each incoming intent at debug level, with no other action and
 * no state.
 */
package com.dralenia.peig.lib2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CallbackInvokeReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "CallbackInvokeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "receive broadcast: " + intent);
    }
}
