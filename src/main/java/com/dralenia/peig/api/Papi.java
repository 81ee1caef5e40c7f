/*
 * Runs the PEIG login round trip over HTTP and reports the outcome to a caller's Handler as a
 * PapiResult under the bundle key "result". A GET or POST to the service must answer with JSON
 * whose "data" field is a PEIG URL. callPeig hands that URL to the installed PEIG app, and the
 * string PEIG returns is fetched with a second GET whose body becomes the result. Each failure
 * along the way is turned into one of three prebuilt error results instead. The handler field is
 * shared by all these steps and replaced by each public entry call, so replies go to the handler
 * of the most recent call.
 */
package com.dralenia.peig.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dralenia.peig.lib.util.InvokeIntentsUtils;
import com.dralenia.peig.lib.util.PackageServiceUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callable operation PEIG on computer device.
 */
public class Papi extends IPeigLibLauncher implements IPeigLibLauncher.OnTimeoutAuthenticateListener {

    private static final String LOG_TAG = Papi.class.getSimpleName();
    private String packageName;
    /**
     * The same Application that is passed to the superclass, kept here as a Context.
     */
    private Context context;
    /**
     * Package of the PEIG build to address, resolved once in the constructor; when it is null,
     * callPeig invokes the URI scheme without naming a package.
     */
    private String targetPackageName;
    /**
     * Set by each public entry method; all response callbacks and onTimeout post to it, so it has
     * to be set before any reply arrives.
     */
    private Handler handler = null;
    private final AsyncHttpClient client = new AsyncHttpClient() ;
    /**
     * Each error result is parsed once and reused for every message. Its JSON lacks the exception
     * and redirect keys, so PapiResult ends with status ERROR and data KO, PNI or NTE, which is
     * what isNetworkError and peigNotInstalled test.
     */
    private final PapiResult stdError = new PapiResult("{\"status\":\"ERROR\",\"data\":\""+ Constants.RESULT_KO +"\"}") ;
    private final PapiResult pniError = new PapiResult("{\"status\":\"ERROR\",\"data\":\""+ Constants.RESULT_PNI +"\"}") ;
    private final PapiResult networkError = new PapiResult("{\"status\":\"ERROR\",\"data\":\""+ Constants.RESULT_NTE +"\"}") ;

    /**
     * Passes no callback to the superclass, so install checks report nothing until setCallback is
     * called. Registers itself as the timeout listener, so a timeout reaches the handler as the
     * standard error.
     */
    public Papi(Application context) {
        super(context, null);
        this.context = context;
        this.packageName = context.getApplicationContext().getPackageName();
        this.targetPackageName = PackageServiceUtils.findTargetPackage(context);
        setOnTimeoutAuthenticateListener(this);
        // Lets the underlying client follow redirects that lead back to a URL it has already
        // visited.
        getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
    }

    @Override
    public void onTimeout() {
        Log.d(LOG_TAG, ".onTimeout");
        handler.sendMessage(createMessageStdError()) ;
    }

    /**
     * Gets underlying HttpClient instance.
     *
     * @return instance of HttpClient
     */
    public HttpClient getHttpClient() {
        return client.getHttpClient();
    }

    /**
     *
     * @return instance of Loopj AsyncHttpClient
     */
    public AsyncHttpClient getAsyncClient() {
        return client;
    }

    /**
     * Start PEIG authentication
     *
     * @param serviceUrl - authentication service URL (web URL)
     * @param handler - callback handler
     */
    public void draleniaAuthentication(String serviceUrl, Handler handler) {
        // The fixed login path is appended directly, so a service URL ending in /app is requested
        // as /app/authenticateRemote, with no parameters.
        this.handler = handler;
        serverStartOperationGet(serviceUrl + Constants.DEFAULT_LOGIN_METHOD);
    }

    /**
     * Start GET request
     *
     * @param serviceUrl
     *            URL methods are relative to
     * @param function
     *            relative URL to the server
     * @param data
     *            request parameters
     * @param handler
     *            callback handler
     */
    public void draleniaFullOperationGet(String serviceUrl, String function, RequestParams data, Handler handler) {
        // function is appended to serviceUrl with no separator added, so one of the two must carry
        // the slash.
        this.handler = handler;
        serverStartOperationGet(serviceUrl + function, data);
    }

    /**
     * Start POST request
     *
     * @param serviceUrl
     *            URL methods are relative to
     * @param function
     *            relative URL to the server
     * @param data
     *            request parameters
     * @param handler
     *            callback handler
     */
    public void draleniaFullOperationPost(String serviceUrl, String function, RequestParams data, Handler handler) {
        this.handler = handler;
        serverStartOperationPost(serviceUrl + function, data);
    }

    private void serverStartOperationGet(String url, RequestParams params) {
        Log.v(LOG_TAG, "RequestServerGetOperation, URL: " + url);
        // On success the body only moves on to callPeig, which continues the flow; any HTTP
        // failure goes straight to the handler as a network error.
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A null body is passed on as null, and callPeig reports it as the standard error.
                String s = responseBody == null ? null : new String(responseBody);
                Log.v(LOG_TAG, "Success, received: " + s);
                callPeig(s);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.v(LOG_TAG, "Failure, received");
                handler.sendMessage(createMessageNetworkError()) ;
            }
        });
    }

    private void serverStartOperationGet(String url) {
        serverStartOperationGet(url, null);
    }

    private void serverStartOperationPost(String url) {
        serverStartOperationPost(url, null);
    }


    /**
     * Same flow as the GET variant, but without logging.
     */
    private void serverStartOperationPost(String url, RequestParams params) {
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                callPeig(responseBody == null ? null : new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handler.sendMessage(createMessageNetworkError()) ;
            }
        });
    }

    /**
     * Reads the PEIG URL from the "data" field of the server response
     * and invokes PEIG with it.
     *
     * @param initString server response
     */
    private void callPeig(String initString) {
        if (initString == null) {
            handler.sendMessage(createMessageStdError()) ;
        } else {
            String url ;
            try {
                JSONObject initObject = new JSONObject(initString);
                // Only the "data" field is read; a missing key, or a body that is not a JSON
                // object, ends the flow here with the standard error.
                url = initObject.get("data").toString();
            } catch (JSONException je) {
                handler.sendMessage(createMessageStdError()) ;
                return;
            }

            // If another invocation holds the lock, this one is answered at once with the standard
            // error instead of waiting.
            if (lock.isLocked()) {
                handler.sendMessage(createMessageStdError()) ;
                return;
            }
            lock.lock();

            try {
                // Also reports PEIG_IS_INSTALLED or PEIG_NOT_INSTALLED to the callback when one is
                // set; if PEIG is missing, the handler gets the PNI error.
                if (checkPeigPackageName()) {

                    // The string PEIG returns is the check URL for the second request.
                    if (targetPackageName == null) {
                        String ret = InvokeIntentsUtils.invokeViaUriScheme(this, url);
                        peigFinished(ret);
                    } else {
                        String ret = InvokeIntentsUtils.invokeViaUriScheme(this, url, targetPackageName);
                        peigFinished(ret);
                    }
                } else {
                    handler.sendMessage(createMessagePniError()) ;
                }
            } finally {
                // Released in finally so that an invocation that throws does not leave the lock
                // held and make later logins fail.
                lock.unlock();
            }
        }
    }


    private void peigFinished(String checkUrl) {

        // A null return from PEIG means there is no check URL, which is reported as the standard
        // error.
        if (checkUrl == null) {
            handler.sendMessage(createMessageStdError()) ;
        } else {
            Log.d("peigFinished: ", checkUrl);
            serverFinishOperationGet(checkUrl);
        }
    }

    private void serverFinishOperationGet(String checkUrl) {

        Log.d("checkUrl: ", checkUrl);
        // URL encoding is switched off so the check URL from PEIG is requested as given, and the
        // earlier setting is put back right after the request is issued.
        boolean urlEncoding = client.isUrlEncodingEnabled();
        client.setURLEncodingEnabled(false);
        client.get(checkUrl, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // An empty body becomes a PapiResult whose four fields all stay empty, so isOK is
                // false.
                if (responseBody == null)
                    responseBody = new byte[0];
                String st = new String(responseBody);
                Message msg = new Message();
                Bundle msgData = new Bundle();
                // Unlike the error paths, this builds a fresh PapiResult from the reply text.
                msgData.putParcelable("result", new PapiResult(st));
                msg.setData(msgData);
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handler.sendMessage(createMessageNetworkError()) ;
            }
        });
        client.setURLEncodingEnabled(urlEncoding);

    }

    /**
     * Opens the store page of the main PEIG package from the caller's Activity, using a new-task
     * flag.
     */
    public void installPEIG(Activity context) {
        final String appPackageName = "com.dralenia.peig";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        context.startActivity(intent);
    }

    /**
     * The three builders differ only in which shared error result they wrap under "result", the
     * same key the handler reads for every outcome.
     */
    private Message createMessageStdError() {
        Message msg = new Message();
        Bundle msgData = new Bundle();
        msgData.putParcelable("result", stdError);
        msg.setData(msgData);
        return(msg) ;
    }

    private Message createMessagePniError() {
        Message msg = new Message();
        Bundle msgData = new Bundle();
        msgData.putParcelable("result", pniError);
        msg.setData(msgData);
        return(msg) ;
    }

    private Message createMessageNetworkError() {
        Message msg = new Message();
        Bundle msgData = new Bundle();
        msgData.putParcelable("result", networkError);
        msg.setData(msgData);
        return(msg) ;
    }
}
