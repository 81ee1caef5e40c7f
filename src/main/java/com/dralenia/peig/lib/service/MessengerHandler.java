/*
 * Runs a Looper on its own HandlerThread and matches asynchronous responses to waiting callers by
 * message id. Messages sent to the exposed Messenger or through sendMessage are handled on that
 * thread by handleRecMessage. It files each RESPONSE_RECEIVE ApiResponse in mResponseStack under
 * its message_id and wakes all waiters. Callers block in waitForResponse or
 * sendMessageAndWaitForResponse on the same lock until their id appears, then remove the entry.
 * cancelWaitForResponse unblocks a waiter by filing an error response.
 */
package com.dralenia.peig.lib.service;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.util.SparseArray;

import com.dralenia.peig.ui.service.APIRemoteException;
import com.dralenia.peig.ui.service.ApiResponse;
import com.dralenia.peig.lib.util.Intents;

import java.util.concurrent.atomic.AtomicInteger;

public class MessengerHandler implements Handler.Callback {

	private static final String LOG_TAG = "MessengerHandler";
	
	/** Handler to access UI thread for Tasks */
	public static final Handler handler = new Handler();
	
	private Application mApplication;
	private final SparseArray<ApiResponse> mResponseStack;
	/**
	 * Source of the ids written into arg1 by the send methods; getAndIncrement gives each caller a
	 * distinct id across threads, starting at 0.
	 */
	private final AtomicInteger mMessageIdGenerator;
	private final Worker mWorker;
	private final Messenger mMessenger;
	
	public MessengerHandler(Application application) {
		mApplication = application;
		mResponseStack = new SparseArray<ApiResponse>();
		mMessageIdGenerator = new AtomicInteger();
		mWorker = new Worker(application.getPackageName());
		mWorker.start();
		// Blocks until the worker thread has created its Looper and then builds the Handler, so
		// the Messenger below wraps a non-null Handler.
		mWorker.waitUntilReady();
		mMessenger = new Messenger(mWorker.getHandler());
	}
	
	public Messenger getMessenger() {
		return mMessenger;
	}
	
	/**
	 * This returns a Handler running on own Thread.
	 */
	public Handler getHandler() {
		return mWorker.getHandler();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		handleRecMessage(msg);
		return true;
	}

	private void handleRecMessage(Message msg) {
		Log.d(LOG_TAG, String.format(".handle received message, msg.what=%s, data=%s", msg.what, msg.getData()));
		int messageId = -1;
		ApiResponse apiResponse = new ApiResponse();
		
		try {
			Bundle bundle = msg.getData();
			// Without this class loader the Bundle could not unparcel the ApiResponse.
			bundle.setClassLoader(ApiResponse.class.getClassLoader());
			
			switch (msg.what) {
			case Intents.RESPONSE_RECEIVE:
				if (bundle.containsKey("api_response")) {
					apiResponse = bundle.getParcelable("api_response");
					messageId = bundle.getInt("message_id");
				}
				break;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception during message handling", e);
			//return the error
			apiResponse.setException(new APIRemoteException(e));
		}
		finally {
			// Nothing is stored unless a RESPONSE_RECEIVE message carried api_response and a
			// message_id of zero or more, so only such responses wake waiters.
			if (messageId >= 0)
				synchronized(mResponseStack) {
					mResponseStack.put(messageId, apiResponse);
					mResponseStack.notifyAll();
				}
		}
	}
	
    public ApiResponse sendMessageAndWaitForResponse(Message msg) {
    	Log.d(LOG_TAG, String.format(".send and wait for message, msg.what=%s, data=%s", msg.what, msg.getData()));
    	//get id
    	msg.arg1 = mMessageIdGenerator.getAndIncrement();
    	Integer messageId = msg.arg1;
    	//send
    	mWorker.getHandler().sendMessage(msg);
    	
    	//wait for response
		ApiResponse response = null;
		try {
			synchronized (mResponseStack) {
				// notifyAll wakes every waiter for any stored id, so each one re-checks its own id
				// and waits again if it is absent; interrupts are swallowed, so only an entry
				// under its id ends the loop.
				while(true) {
					response = mResponseStack.get(messageId);
					if (response != null)
						break;
					
					try {
						mResponseStack.wait();
					} catch (InterruptedException e) {
						//ignore...
					}
				}
				mResponseStack.remove(messageId);
			}
		} catch (Exception e) {
		}
		//return response
		return response;
    }
    
    public void sendMessage(Message msg) {
    	Log.d(LOG_TAG, String.format(".send message, msg.what=%s, data=%s", msg.what, msg.getData()));
    	//get id
    	msg.arg1 = mMessageIdGenerator.getAndIncrement();
    	//send
    	mWorker.getHandler().sendMessage(msg);
    }
	
    /**
     * HandlerThread whose run publishes its Looper under the thread's own lock; getLooper waits on
     * that lock until run has set it.
     */
    class Worker extends HandlerThread {
		
		private Handler mHandler;
		private Looper mLooper;
		
		public Worker(String name) {
			super(name);
		}
		
		public synchronized void waitUntilReady() {
			mHandler = new Handler(getLooper(), MessengerHandler.this);
		}

		@Override
		public void run() {
			Looper.prepare();
			
			synchronized (this) {
				mLooper = Looper.myLooper();
				notifyAll();
			}
			
			Looper.loop();
		}

		@Override
		public Looper getLooper() {
			synchronized (this) {
				while (mLooper == null) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			
			return mLooper;
		}

		public Handler getHandler() {
			return mHandler;
		}
	}

	public ApiResponse waitForResponse(int messageId) {
		Log.d(LOG_TAG, String.format(".wait for message, msg.id=%s", messageId));
		ApiResponse response = null;
		synchronized (mResponseStack) {
			while(true) {
				response = mResponseStack.get(messageId);
				if (response != null)
					break;
				
				try {
					mResponseStack.wait();
				} catch (InterruptedException e) {
					//ignore...
				}
			}
			mResponseStack.remove(messageId);
			return response;
		}
	}
	
	/**
	 * Negative ids are ignored; otherwise a response carrying an APIRemoteException is filed under
	 * the id, so the blocked waiter returns it instead of waiting forever.
	 */
	public void cancelWaitForResponse(int messageId) {
		if (messageId >= 0) {
			ApiResponse apiResponse = new ApiResponse();
			apiResponse.setException(new APIRemoteException("Starting request cancelled."));
			synchronized(mResponseStack) {
				mResponseStack.put(messageId, apiResponse);
				mResponseStack.notifyAll();
			}
		}		
	}
    
}
