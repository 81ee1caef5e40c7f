/*
 * Replaces the asynchronous client with blocking OkHttp calls run on a new thread. It first
 * requests a status path and fetches the content directly if the reply data is "true". Otherwise
 * it fetches the open or verify path and hands that reply to the inherited callPeig. After the
 * external app returns, the overridden serverFinishOperationGet calls the check path and then
 * fetches the content. The Authentication value given at construction selects the CF, PF or
 * standard variant of all three paths.
 */
package com.dralenia.peig.lib2;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dralenia.peig.api.ApiCallbackInterface;
import com.dralenia.peig.lib.R;
import com.dralenia.peig.lib2.enums.Authentication;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PeigAPI2 extends PeigAPI implements Handler.Callback {
    private final static String LOG_TAG = PeigAPI2.class.getSimpleName();

	private PeigAPI2 _self2;
	
	/**
	 * One client for all instances, built lazily by getClient with its own in-memory cookie jar,
	 * separate from the cookie store of the inherited asynchronous client.
	 */
	protected static OkHttpClient okHttp = null;
	
	private Handler mainHandler;
	
	private Authentication method;
	
	public PeigAPI2(Application context, ApiCallbackInterface callback, Authentication method) {
		
	    super(context, callback);

	    setOnFinishAuthenticationListener(this);
		
		setOnTimeoutAuthenticateListener(this);

		_self2 = this;
		
		// Handler(Callback) binds to the constructing thread's Looper, so the constructor must run
		// on a thread that has one; handleMessage then receives its messages.
		mainHandler = new Handler(this);
		
		this.method = method;
	}
	
	public PeigAPI2(Application context, Authentication method) {
	    this(context, null, method);
	}

	public PeigAPI2(Application context) {
	    this(context, null, Authentication.Standard);
	}
	
	/**
	 * synchronized so that concurrent first calls build only one client; connect, write and read
	 * timeouts are all 60 seconds.
	 */
	private static synchronized OkHttpClient getClient() {
		
		if(okHttp == null) {
			OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
			
			clientbuilder = clientbuilder.connectTimeout(60, TimeUnit.SECONDS);
			clientbuilder = clientbuilder.writeTimeout(60, TimeUnit.SECONDS);
			clientbuilder = clientbuilder.readTimeout(60, TimeUnit.SECONDS);
			
			CookieJar cookieJar = new MyCookieJar();
			clientbuilder.cookieJar(cookieJar);
			
			okHttp = clientbuilder.build();
		}
		
		return okHttp;
	}
	
	@Override
	public void onTimeout() {
	}

	@Override
	public void onFinishAuthenticate(String peigData) {
	}
	
	
	
	/**
	 * An overload without parameters: the inherited four-argument version still uses the
	 * asynchronous client. The work runs on a new thread because execute() blocks, and
	 * Handler.sendMessage can be called from that thread.
	 */
	public void draleniaFullOperationGet(final String url, final String methodName, final Handler handler) {
		this.handler = handler;
		this.url = url;
		this.methodName = methodName;
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				
				try {
					Response responseCheck = startOperationGet(url + getPathAuthenticated(), null);
					Result r = new Result(responseCheck.body().string());
					// Only data exactly equal to "true" skips authentication; "TRUE" or null goes
					// to handleResponse.
					if(r.getData() != null && r.getData().equals("true")) {
						Response response = startOperationGet(url + methodName, null);
						// string() reads the whole body and closes it.
						String s = response.body().string();
						handler.sendMessage(createMessage(s));
					} else {
						handleResponse(responseCheck);
					}
					
				} catch (IOException e) {
                    // An IOException from either request sends the network-error message.
                    handler.sendMessage(createMessageNetworkError());
                }
				
			}
		};
		
		Thread t = new Thread(runnable);
		t.start();
		
	}
	
	private void handleResponse(Response response) {
		
		try {
			Response uriResponse = startOperationGet(url + getPathAuth(), null);
			// The body is trimmed before callPeig parses it. callPeig runs on this background
			// thread, so the URI launch and the finishing step run there too.
			String str = uriResponse.body().string().trim();
			callPeig(str, handler);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendMessage(createMessageNetworkError());
		}
	}
	
	/**
	 * Blocking GET in which each map entry becomes a request header; the caller must read or close
	 * the returned body.
	 */
	private Response startOperationGet(String methodUrl, Map<String, String> requestProperty) throws IOException {
		Log.d(LOG_TAG, "startOperationGet, " + methodUrl);
		OkHttpClient client = getClient();
		
		Request.Builder builder = new Request.Builder().url(methodUrl).get();
		
		if(requestProperty != null) {
			Iterator<String> iterator = requestProperty.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				String value = requestProperty.get(key);
				builder.addHeader(key, value);
			}
		}
		
		Request request = builder.build();
		
		Response response = client.newCall(request).execute();
		
		return response;
	}
	
	@Override
	protected void serverFinishOperationGet(String checkUrl) {
		Log.d(LOG_TAG, "checkUrl: " + checkUrl);
		
		// Example: if uri has authId "a b" and checkUrl ends "?authKey=k&id=7", the query becomes
		// "?authId=a+b&authKey=k&id=7". A null uri leaves "authId=" with an empty value.
		String authId = "authId=", authKey = "", id = "";
		if(uri != null) {
			authId += URLEncoder.encode(uri.getQueryParameter("authId"));
		}
		
		Uri checkUri = Uri.parse(checkUrl);
		
	
		if(checkUri.getQueryParameter("authKey") != null) {
			authKey += "&authKey=" + URLEncoder.encode(checkUri.getQueryParameter("authKey"));
		}
		
		if(checkUri.getQueryParameter("id") != null) {
			id += "&id=" + URLEncoder.encode(checkUri.getQueryParameter("id"));
		}
		
		String finalUrl = url + getPathAuthCheck() + "?" + authId + authKey + id;
		
		Log.d(LOG_TAG, "finalUrl: " + finalUrl);
		
		try {
			Map<String, String> requestProperty = new HashMap<String, String>();
			requestProperty.put("Content-type", "application/json");
			Response response = startOperationGet(finalUrl, requestProperty); // check
			
		 	// The check reply is read only to consume and close it; its content does not decide
		 	// whether the content request follows.
		 	response.body().string();
				
			// Uses the url and methodName stored by the last draleniaFull* call.
			Response response2 = startOperationGet(url + methodName, null); // get content
			
			String s2 = response2.body().string();
			
			handler.sendMessage(createMessage(s2));
		} catch(IOException e) {
			e.printStackTrace();
			handler.sendMessage(createMessageNetworkError());
		}
		
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		if(msg.getData() != null) {
			Result parcelable = msg.getData().getParcelable("result");
		}
		
		
		return false;
	}
	

	/**
	 * CF and PF pick their own paths; any other method, Standard included, falls back to the third
	 * path. The two methods below choose the same way.
	 */
	private String getPathAuthenticated() {
		return method == Authentication.CF ? this.context.getString(R.string.path_binder_is_verified_cf) : method == Authentication.PF ? this.context.getString(R.string.path_binder_is_verified_pf) : this.context.getString(R.string.path_binder_is_authenticated);
	}

	private String getPathAuth() {
		return method == Authentication.CF ? this.context.getString(R.string.path_binder_verify_cf) : method == Authentication.PF ? this.context.getString(R.string.path_binder_verify_pf) : this.context.getString(R.string.path_binder_open);
	}
	
	private String getPathAuthCheck() {
		return method == Authentication.CF ? this.context.getString(R.string.path_binder_verify_cf_check) : method == Authentication.PF ? this.context.getString(R.string.path_binder_verify_pf_check) : this.context.getString(R.string.path_binder_open_check);
	}
}
