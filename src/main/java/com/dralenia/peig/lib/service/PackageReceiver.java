/*
 * Watches package add, change, remove and replace broadcasts through one shared receiver instance
 * and shows a toast when one specific package is added. register(Context) stores the context in a
 * static field before registering one filter per action.
 */
package com.dralenia.peig.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

public class PackageReceiver extends BroadcastReceiver {

	public static final String LOG_TAG = PackageReceiver.class.getSimpleName();
	private static Context context;
	private static final PackageReceiver pr = new PackageReceiver();

	@Override
	public void onReceive(Context context, Intent intent) {
		 
		String action = intent.getAction();
		String data = intent.getDataString();
		Log.d(LOG_TAG, ".receive broadcast, action=" + action);
		 
	    Log.d(LOG_TAG, ".intent=" + intent);
	    Log.d(LOG_TAG, ".intent.data=" + data);
	    
	    String pkg = "";
	    // Package broadcasts carry data such as package:com.example.app; removing the prefix
	    // leaves the bare name, otherwise pkg stays empty.
	    if (data.startsWith("package:")) {
	    	pkg = data.substring("package:".length());
	    }
	    
	    if (Intent.ACTION_PACKAGE_ADDED.equals(action) && pkg.equals("com.dralenia.peig")) {
	    	Toast.makeText(context, action + " for package " + pkg, Toast.LENGTH_LONG).show();
	    }
	    
	}
	
	private static final void register(Context ctx, String action) {
		Log.d(LOG_TAG, ".register filter " + action);
		IntentFilter filter = new IntentFilter(action);
		filter.addDataScheme("package");
		
		// Registers through the stored static context rather than ctx, so the public overload must
		// set it first.
		context.registerReceiver(pr, filter);
	}
	 
	public static final void register(Context ctx) {
		context = ctx;
		register(context, Intent.ACTION_PACKAGE_ADDED);
		register(context, Intent.ACTION_PACKAGE_CHANGED);
		register(context, Intent.ACTION_PACKAGE_REMOVED);
		register(context, Intent.ACTION_PACKAGE_REPLACED);
	}
	
	public static void unregister(Context context) {
		// Removes the shared instance, registered once per action, in a single call.
		context.unregisterReceiver(pr);
	}
}
