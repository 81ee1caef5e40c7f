package com.dralenia.peig.lib.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.dralenia.peig.api.ApiCallbackEnum;
import com.dralenia.peig.api.IPeigLibLauncher;
import com.dralenia.peig.lib.util.Intents;
import com.dralenia.peig.ui.service.ApiResponse;

/**
 * Helper Activity that invokes the DRALENIA app through its URI scheme
 * and reports whether the scheme is registered.
 */
public class InvokeActivity extends Activity {
	
	private static final String EXTRA_TASK_RUNNING = "extra_task_running";
	private static final String LOG_TAG = InvokeActivity.class.getSimpleName();
	
	/** Handler to access UI thread for Tasks */
	private static final Handler handler = new Handler();
	
	/** running Task reference */
	private InvokeTask task;
	
	/** calling Activity, if any */
	private Activity activity;
	
	/** track task execution */
	private boolean taskRunning = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, ".onCreate");
		super.onCreate(savedInstanceState);
		activity = this;
		if (savedInstanceState != null)
			taskRunning = savedInstanceState.getBoolean(EXTRA_TASK_RUNNING);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		//check if task is running due to Theme switch
		//only run task initially
		if (!taskRunning && getIntent().getExtras() != null) {
			taskRunning = true;
			task = new InvokeTask();
			task.context = InvokeActivity.this;
			task.bundle = getIntent().getExtras();
			
			// From Honeycomb on, execute runs AsyncTasks one at a time on a shared serial
			// executor; the thread pool lets this task start without queuing behind others.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			else
				task.execute((Void[]) null);
		}
	}
	
    /* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(LOG_TAG, "onActivityResult, requestCode " + requestCode);
		Intents.dumpIntent(data);
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result for the check request counts as registered, whatever resultCode is, because
		// getting a result at all means an Activity resolved the URI.
		if (requestCode == Intents.REQUEST_CODE_CHECK_URI) {
			//this only checks if the app is registered
            getIntent().putExtra("checked_uri", true);
            if (IPeigLibLauncher.getInstance().getCallback() != null)
                IPeigLibLauncher.getInstance().getCallback().onActionFinished(ApiCallbackEnum.URI_IS_REGISTERED);
            sendMessage(true);
            finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The flag is written only once a task exists; otherwise onCreate keeps the default false.
		if (task != null) {
			outState.putBoolean(EXTRA_TASK_RUNNING, taskRunning);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(EXTRA_TASK_RUNNING)) {
			taskRunning = savedInstanceState.getBoolean(EXTRA_TASK_RUNNING);
			savedInstanceState.remove(EXTRA_TASK_RUNNING);
		}
	}

    /**
     * Posts to the main-thread handler so the Toast and finish run on the UI thread when called
     * from a background thread; it also clears taskRunning.
     */
    private void makeToastAndFinish(final int resId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				taskRunning = false;
				Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}
	
	private void sendMessage(Boolean obj) {
		Intent intent = new Intent();
		ApiResponse apiResponse = new ApiResponse();
		apiResponse.setData(obj);
		intent.putExtra("api_response", apiResponse);
		// message_id is echoed back so the receiver can match the answer to its waiting request;
		// without one it is -1, which MessengerHandler does not store because it keeps only ids of
		// zero or more.
		final int msgId = getIntent().getIntExtra("message_id", -1);
		intent.putExtra("message_id", msgId);
		final Message msg = Message.obtain();
		msg.what = Intents.RESPONSE_RECEIVE;
		// The bundle carries api_response and message_id, the keys
		// MessengerHandler.handleRecMessage reads for RESPONSE_RECEIVE.
		msg.setData(intent.getExtras());
		//get messenger
		final Messenger messenger = getIntent().getExtras().getParcelable("messenger");
		if (messenger == null) return; // checkRegisteredScheme waits for no answer
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Send message " + msg.what + "/" + msgId + " via Messenger failed.", e);
		}
	}
	
	class InvokeTask extends AsyncTask<Void, Void, Void> {
		
		Context context;
		Bundle bundle;
		boolean running = true;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Only REQUEST_CODE_CHECK_URI does work; a missing or other action just ends the task.
			if (bundle.containsKey("action") ) {
				int action = bundle.getInt("action", 0);
				switch (action) {
					case Intents.REQUEST_CODE_CHECK_URI:
						try {
							String packageName = getApplication().getPackageName();
							String suffix = "?invoke=" + packageName;
							String scheme = "dralenia://callback" + suffix;
							Intent i = new Intent();
				    		i.setAction(Intent.ACTION_VIEW);
				    		i.setData(Uri.parse(scheme));
				    		// For a resolved URI the answer arrives later in onActivityResult, not
				    		// here.
				    		startActivityForResult(i, Intents.REQUEST_CODE_CHECK_URI);
						} catch (ActivityNotFoundException e) {
							//uri für diese Anwendung nicht yet registriert
                            if (IPeigLibLauncher.getInstance().getCallback() != null)
                                IPeigLibLauncher.getInstance().getCallback().onActionFinished(ApiCallbackEnum.URI_NOT_REGISTERED);
                            sendMessage(false);
                            finish();
						}	
						break;
					default:
						break;
				}
			}
			
			running = false;
			return null;
		}
	}
}
