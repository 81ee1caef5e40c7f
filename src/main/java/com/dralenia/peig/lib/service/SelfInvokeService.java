/*
 * Sticky service that runs InternalRunnable on its own thread. The thread is created in onCreate
 * and started by the first onStartCommand; isRunning blocks further starts until onDestroy clears
 * it. START_STICKY asks the system to recreate the service after it is killed. The runnable only
 * logs, and no client can bind because onBind returns null.
 */
package com.dralenia.peig.lib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SelfInvokeService extends Service {

	private static final String LOG_TAG = SelfInvokeService.class.getSimpleName();
	private boolean isRunning;
    private Context context;
    private Thread backgroundThread;
    private InternalRunnable myTask = new InternalRunnable();
    
    
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Einmal anlegen
     */
    public void onCreate() {
        this.context = this;
        this.isRunning = false;
        this.backgroundThread = new Thread(myTask);
    }

    public void onDestroy() {
        this.isRunning = false;
    }

    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(!this.isRunning) {
            Log.d(LOG_TAG, "onStartCommand: " + intent);
            this.isRunning = true;
            
            myTask.intent = intent;
            
            this.backgroundThread.start();
        }
        return START_STICKY;
    }

    private class InternalRunnable implements Runnable {
    	
    	private Intent intent;

		@Override
        public void run() {
            Log.d(LOG_TAG, "DO SOMETHING");
        }
    }
}
