/*
 * Sends GET or POST requests through one shared asynchronous HTTP client and delivers each reply
 * to the caller's Handler as a Message holding a Result. Each draleniaFull* call stores the base
 * url, method name and handler in fields, then sends the request. The reply goes to callPeig,
 * which forwards it as is unless it carries a redirect URI. In that case it checks the package,
 * launches the URI and passes the returned check URL through handleFinished to
 * serverFinishOperationGet. Failures become one of three fixed error Results under the same
 * "result" key.
 */
package com.dralenia.peig.lib2;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dralenia.peig.api.ApiCallbackInterface;
import com.dralenia.peig.api.IPeigLib2LauncherImpl;
import com.dralenia.peig.api.IPeigLibLauncher;
import com.dralenia.peig.lib.R;
import com.dralenia.peig.lib.util.InvokeIntentsUtils;
import com.dralenia.peig.lib.util.PackageServiceUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.params.ClientPNames;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PeigAPI extends IPeigLib2LauncherImpl implements IPeigLibLauncher.OnTimeoutAuthenticateListener, IPeigLibLauncher.OnFinishAuthenticationListener {
    private final static String LOG_TAG = PeigAPI.class.getSimpleName();

    /**
     * Static, so every instance shares it. Each constructor sets circular redirects on and
     * installs its own cookie store, so the store of the most recently built instance is the one
     * in use.
     */
    protected final static AsyncHttpClient client = new AsyncHttpClient();
	
	private PeigAPI _self;
		
	protected Context context;

    protected Handler handler;
	
	/**
	 * Fixed error replies: each is a Result parsed from a JSON body with status ERROR and its own
	 * data code, and it is reused for every error message of its kind.
	 */
	private final Result stdError = new Result("{\"status\":\"ERROR\",\"data\":\"KO\"}");
	private final Result pniError = new Result("{\"status\":\"ERROR\",\"data\":\"PNI\"}");
    private final Result networkError = new Result("{\"status\":\"ERROR\",\"data\":\"NTE\"}");

	protected String packageName;

	protected MyPersistentCookieStore cookieStore;

	/**
	 * Set by callPeig from the redirect URL just before that URI is launched;
	 * serverFinishOperationGet reads its authId query parameter.
	 */
	protected Uri uri;
	
	protected String targetPackageName;
	
	/**
	 * Base address and method path of the latest operation; the finishing step reuses them to
	 * build follow-up URLs.
	 */
	protected String url;
	
	protected String methodName;

    public PeigAPI(Application context, ApiCallbackInterface callback) {
        super(context, callback);
        this.setOnFinishAuthenticationListener(this);
		this.setOnTimeoutAuthenticateListener(this);
		this.context = context;
        this.packageName = context.getApplicationContext().getPackageName();
        // May be null; callPeig then launches the redirect without naming a target package.
        this.targetPackageName = PackageServiceUtils.findTargetPackage(context);
        client.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        
        cookieStore = new MyPersistentCookieStore(context);
        
        client.setCookieStore(cookieStore);
    }

    public PeigAPI(Application context) {
        this(context, null);
    }

    public MyPersistentCookieStore getCookieStore() {
    	return cookieStore;
    }
	
	@Override
	public void onTimeout() {
	}

	@Override
	public void onFinishAuthenticate(String peigData) {
	}

	public void draleniaContent(String url, String methodName, Handler handler) {
        this.handler = handler;
		draleniaFullOperationGet(url, methodName, null, handler);
	}

	/**
	 * Same as draleniaContent, with the authenticate path read from string resources.
	 */
	public void draleniaAuthentication(String url, Handler handler) {
        this.handler = handler;
		draleniaFullOperationGet(url, context.getString(R.string.path_authenticate), null, handler);
	}
	
	/**
	 * The response callbacks read the handler, url and methodName fields when they run, not the
	 * arguments, so they deliver to whatever the latest call stored.
	 */
	public void draleniaFullOperationGet(String url, String methodName, RequestParams params, Handler handler) {
        this.handler = handler;
        this.url = url;
        this.methodName = methodName;
        serverStartOperationGet(url + methodName, params);
	}

    public void draleniaFullOperationPost(String url, String methodName, RequestParams params, Handler handler) {
        this.handler = handler;
        this.url = url;
	    this.methodName = methodName;
        serverStartOperationPost(url + methodName, params);
    }

    public void draleniaFullOperationPost(String url, String methodName, String json, Handler handler) {
        this.handler = handler;
        this.url = url;
        this.methodName = methodName;
        serverStartOperationPostWithEntity(url + methodName, json);

    }


    private void serverStartOperationGet(String uri, RequestParams params) {
        Log.v(LOG_TAG, "RequestServerGetOperation, URL: " + uri);
        // A failure or non-success status ends in the network-error message. A success body is
        // decoded with the platform default charset and handed to callPeig.
        client.get(null, AsyncHttpClient.getUrlWithQueryString(false, uri, params), null, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                Log.v(LOG_TAG, "Success, received: " + result);
                PeigAPI.this.callPeig(result, handler);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.v(LOG_TAG, "Failure, received");
                handler.sendMessage(createMessageNetworkError());
            }
        });
    }

    private void serverStartOperationGet(String uri) {
        serverStartOperationGet(uri, null);
    }

    private void serverStartOperationPost(String uri) {
	    serverStartOperationPost(uri, null);
    }

    private void serverStartOperationPost(String uri, RequestParams params) {
        Log.v(LOG_TAG, "RequestServerPostOperation, URL: " + uri);
        // setContentType fills in the parameters, so a null params still posts the Content-Type
        // pair.
        client.post(uri, setContentType(params), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                Log.v(LOG_TAG, "Success, received: " + result);
                PeigAPI.this.callPeig(result, handler);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.v(LOG_TAG, "Failure, received");
                handler.sendMessage(createMessageNetworkError());
            }
        });
    }

    private void serverStartOperationPostWithEntity(String uri, String json) {
        StringEntity stringEntity = null;
        try {
            // If the entity cannot be built, stringEntity stays null and the post is still sent.
            stringEntity = new StringEntity(json);
            stringEntity.setContentType("application/json");
        } catch (UnsupportedEncodingException e) {
        }

        client.post(context, uri, stringEntity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                PeigAPI.this.callPeig(new String(responseBody), handler);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handler.sendMessage(createMessageNetworkError());
            }
        });
    }

    /**
     * Creates the parameters when null and adds a Content-Type entry, which is sent as a request
     * parameter.
     */
    private RequestParams setContentType(RequestParams params) {
	    if(params == null) {
            params = new RequestParams();
        }
        params.add("Content-Type", "application/json");
        return params;
    }

    protected void callPeig(String response, Handler handler) {
    	if(response == null) {
    		handler.sendMessage(createMessageStdError());
    	} else {
            String redirectUrl = null;

            Result r = new Result(response);
            // The redirect URL is read only when the Result has data; otherwise it stays null.
            if(r.getData() != null && r.getUriData().getRedirectUrl() != null) {
                redirectUrl = r.getUriData().getRedirectUrl();
            }

            System.out.println("result.getUriData() = " + r.getUriData());
            System.out.println("callUrl = " + redirectUrl);

    	    // The lock is inherited. When it is already held, this reply is dropped and no message
    	    // reaches the handler. Otherwise it is held for the whole routing and released in
    	    // finally, even if the launch throws.
    	    if(!lock.isLocked()) {
    	    	lock.lock();
    	    	
    	    	try {
    	    		
    	    		if(r.containsRedirectUri()) {
    	    			// When the inherited package check fails, the caller gets the PNI error
    	    			// instead of a launch.
    	    			if(checkPeigPackageName()) {
    	    				uri = Uri.parse(redirectUrl);
    	    				if(targetPackageName == null) {
                                // The string returned by the launch is treated as the check URL; a
                                // null result becomes the standard error in handleFinished.
                                String response2 = InvokeIntentsUtils.invokeViaUriScheme(this, redirectUrl);
                                handleFinished(response2);
    	    				} else {
    	    					String response2 = InvokeIntentsUtils.invokeViaUriScheme(this, redirectUrl, targetPackageName);
                                handleFinished(response2);
    	    				}
    	    			} else {
    	    				handler.sendMessage(createMessagePniError());
    	    			}
    	    		} else if(r.isLogout()) {
    	    			handler.sendMessage(createMessage(response));
    	    		} else if(r.isOK()) {
    	    			handler.sendMessage(createMessage(response));
    	    		} else {
    	    			handler.sendMessage(createMessage(response));
    	    		}
    	    		
    	    	} finally {
    	    		lock.unlock();
    	    	}
    	    } 
    	}
    }
    
	protected void serverFinishOperationGet(String checkUrl) {
		Log.d(LOG_TAG, "checkUrl: " + checkUrl);
		// Turns URL encoding off on the static client, which affects every later request from any
		// instance.
		client.setURLEncodingEnabled(false);
		String authId = "authId=", authKey = "";
		
		if(uri != null) {
			authId += URLEncoder.encode(uri.getQueryParameter("authId"));
		}
		
		Uri checkUri = Uri.parse(checkUrl);
		
	
		if(checkUri.getQueryParameter("authKey") != null) {
			// Only the authKey query value of the check URL is carried over, URL-encoded.
			authKey += "authKey=" + URLEncoder.encode(checkUri.getQueryParameter("authKey"));
		}
		
		String finalUrl = url + context.getString(R.string.path_authenticate_check) + "?" + authKey;
		finalUrl = finalUrl.replace(context.getString(R.string.path_authenticate_check), "/" + checkUri.getLastPathSegment());
		
		Log.d(LOG_TAG, "finalUrl: " + finalUrl);
		client.get(null, checkUrl, null, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // A missing body is treated as empty, so the handler still gets a Result built
                // from an empty string.
                if(responseBody == null) {
                    responseBody = new byte[] {};
                }

                String result = new String(responseBody);

                Log.d(LOG_TAG, "onSuccess, " + result);

                sendHandlerResult(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {

                handler.sendMessage(createMessageNetworkError());
            }

        });
	}

	private void sendHandlerResult(String content) {
	    handler.sendMessage(createMessage(content));
	}

    /**
     * Wraps data in a new Result under the key "result", the same key the error builders use, so
     * receivers read every outcome the same way.
     */
    protected Message createMessage(String data) {
        Message msg = new Message();
        Bundle msgData = new Bundle();

        Result r = new Result(data);

        msgData.putParcelable("result", r);
        msg.setData(msgData);
        return msg;
    }


    /**
     * checkUrl is what the URI-scheme launch returned; null yields the standard error instead of a
     * server check.
     */
    private void handleFinished(String checkUrl) {
		if(checkUrl == null) {
			handler.sendMessage(createMessageStdError());
		} else {
			Log.d("peigFinished: ", checkUrl);
			serverFinishOperationGet(checkUrl);
		}
	}

	/**
	 * Each error builder returns a fresh Message but shares one Result instance per kind.
	 */
	protected Message createMessageStdError() {
		Message msg = new Message();
		Bundle msgData = new Bundle();
		msgData.putParcelable("result", stdError);
		msg.setData(msgData);
		return msg;
	}

	protected Message createMessagePniError() {
		Message msg = new Message();
		Bundle msgData = new Bundle();
		msgData.putParcelable("result", pniError);
		msg.setData(msgData);
		return msg;
	}

    protected Message createMessageNetworkError() {
        Message msg = new Message();
        Bundle msgData = new Bundle();
        msgData.putParcelable("result", networkError);
        msg.setData(msgData);
        return msg;
    }
	
}
