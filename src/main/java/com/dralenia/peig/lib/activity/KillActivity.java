package com.dralenia.peig.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Started in a new, cleared task and finishes immediately,
 * which shuts down the currently running Activities.
 */
public class KillActivity extends Activity {

	private static final String LOG_TAG = "KillActivity";
	
	public static void kill(Context ctx) {
		Intent i = new Intent(ctx, KillActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		ctx.startActivity(i);
	}
	
    /* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, ".onCreate");
		super.onCreate(savedInstanceState);
		finish();
	}
	
}
