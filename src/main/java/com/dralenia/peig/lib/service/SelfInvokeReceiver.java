/*
 * Answers each received broadcast with a positive result on a background AsyncTask. The task wraps
 * true in an ApiResponse and puts it on the broadcast intent under api_response. It then hands
 * that intent, with the broadcast's own extras still on it, to
 * IPeigLibLauncher.obtainAndSendMessage as a RESPONSE_RECEIVE message.
 */
package com.dralenia.peig.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.dralenia.peig.api.IPeigLibLauncher;
import com.dralenia.peig.ui.service.ApiResponse;
import com.dralenia.peig.lib.util.Intents;

public class SelfInvokeReceiver extends BroadcastReceiver {

	private static SelfInvokeReceiver sir;
	public static final String LOG_TAG = SelfInvokeReceiver.class.getSimpleName();
	private static Context context;
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d(LOG_TAG, "receive broadcast: " + intent);
		
		 ReceiverAsyncTask task = new ReceiverAsyncTask();
		 task.context = context;
		 task.intent = intent;
		 task.execute();
	}
	
	/**
	 * verify is boxed so ApiResponse holds a Boolean, the same kind of data InvokeActivity sends.
	 */
	private void sendResponse(boolean verify, Intent intent) {
        

		ApiResponse apiResponse = new ApiResponse();
		apiResponse.setData(new Boolean(verify));
		
		intent.putExtra("api_response", apiResponse);

		IPeigLibLauncher.getInstance().obtainAndSendMessage(intent, Intents.RESPONSE_RECEIVE);
	}

	private class ReceiverAsyncTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private Intent intent;

		@Override
		protected String doInBackground(String... params) {
			sendResponse(true, intent);
			
			return null;
		}
	}

}
