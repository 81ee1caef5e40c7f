package com.dralenia.peig.api;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.dralenia.peig.lib.activity.InvokeActivity;
import com.dralenia.peig.lib.service.MessengerHandler;
import com.dralenia.peig.lib.service.PackageReceiver;
import com.dralenia.peig.lib.util.Intents;
import com.dralenia.peig.lib.util.InvokeIntentsUtils;
import com.dralenia.peig.lib.util.PackageServiceUtils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The launcher to invoke PEIG - common methods.
 */
public abstract class IPeigLibLauncher {

    private OnFinishAuthenticationListener onFinishAuthenticationListener = null;
    private OnTimeoutAuthenticateListener onTimeoutAuthenticateListener = null;
    private Application context;
    private ApiCallbackInterface callback;
    /**
     * Held for the length of one PEIG invocation. A second call while it is held, even from the
     * same thread, is turned away at once instead of waiting.
     */
    protected final ReentrantLock lock = new ReentrantLock();
    /**
     * The launcher constructed last. Each constructor overwrites it, so getInstance() follows the
     * newest one.
     */
    private static IPeigLibLauncher instance;
    private MessengerHandler mMessengerHandler;
    private Object lockObject;

    /**
     * Every construction registers the package receiver and broadcasts the RESTART action, so
     * building a second launcher repeats both.
     */
    protected IPeigLibLauncher(Application context, ApiCallbackInterface callback) {
        this.context = context;
        this.callback = callback;
        instance = this;
        mMessengerHandler = new MessengerHandler(context);
        PackageReceiver.register(context);
        context.sendBroadcast(new Intent("com.dralenia.peig.lib.intent.action.RESTART"));
    }

    /**
     * @param onFinishAuthenticationListener OnFinishAuthenticationListener
     */
    public void setOnFinishAuthenticationListener(OnFinishAuthenticationListener onFinishAuthenticationListener) {
        this.onFinishAuthenticationListener = onFinishAuthenticationListener;
    }

    public OnFinishAuthenticationListener getOnFinishAuthenticationListener() {
        return onFinishAuthenticationListener;
    }

    public OnTimeoutAuthenticateListener getOnTimeoutAuthenticateListener() {
        return onTimeoutAuthenticateListener;
    }

    /**
     * Set listener on timeout event for login operation.
     *
     * @param onTimeoutAuthenticateListener OnTimeoutAuthenticateListener
     */
    public void setOnTimeoutAuthenticateListener(OnTimeoutAuthenticateListener
                                                         onTimeoutAuthenticateListener) {
        this.onTimeoutAuthenticateListener = onTimeoutAuthenticateListener;
    }

    public MessengerHandler getMessengerHandler() {
        return mMessengerHandler;
    }

    /**
     * Set APK managment callback
     *
     * @param callback ApiCallbackInterface callbackInterface
     */
    public void setCallback(ApiCallbackInterface callback) {
        this.callback = callback;
    }

    /**
     * Handled at once on the calling thread through handleMessage, not queued. The message data is
     * the intent's extras, null when the intent has none.
     */
    public void obtainAndSendMessage(Intent request, int what) {
        Bundle bundle = request.getExtras();
        Message msg = getMessengerHandler().getHandler().obtainMessage(what);
        msg.setData(bundle);
        getMessengerHandler().handleMessage(msg);
    }

    /**
     * Runs PEIG via URI scheme and passes its result to the
     * finish listener.
     *
     * @param uriString the URI String
     * @param obtainFromQRCode appends the QR code flag to the URI
     * @return always null
     */
    public Object startAuth(String uriString ,boolean obtainFromQRCode) {
        if(obtainFromQRCode){
            uriString = uriString + "&eqr=1";
        }
        // A call made while an invocation is in progress returns null without running PEIG or
        // notifying the finish listener.
        if (lock.isLocked()) {
            return null;
        }
        lock.lock();
        try {
            // If PEIG is absent, only checkRegisteredAction runs and it reports through the
            // callback. The finish listener is not called.
            if (checkPeigPackageName()) {
                String ret =  InvokeIntentsUtils.invokeViaUriScheme(this, uriString);
                if (onFinishAuthenticationListener != null) {
                    onFinishAuthenticationListener.onFinishAuthenticate(ret);
                }
            } else {
                checkRegisteredAction();
            }
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Aux method to unlock the lock if it is held
     */
    private void finalizeAuth() {
        if (lock.isLocked()) {
            lock.unlock();
        }
    }

    /**
     * Check if PEIG is installed on host android device,
     * then save TRUE or FALSE value to callback
     *
     * @return BOOLEAN TRUE or FALSE
     */
    public boolean checkPeigPackageName() {
        // The release package is checked first and the snapshot only when the release is absent.
        // The boolean is the same whichever one is found.
        boolean isInstalled = PackageServiceUtils.isPackageInstalled("com.dralenia.peig", context);

        if(!isInstalled){
            isInstalled = PackageServiceUtils.isPackageInstalled("com.dralenia.peig.snapshot", context);
        }
        // The callback is optional. When set, it gets exactly one installed or not-installed event
        // per call.
        if (callback != null) if (isInstalled) {
            callback.onActionFinished(ApiCallbackEnum.PEIG_IS_INSTALLED);
        } else {
            callback.onActionFinished(ApiCallbackEnum.PEIG_NOT_INSTALLED);
        }
        return isInstalled;
    }

    /**
     * Get package name of installed PEIG, PEIG-snapshot preferred
     *
     * @return package name or null if none is installed
     */
    public String getTargetPeigPackageName() {
        // The snapshot wins when both are installed, which is the reverse of the order in
        // checkPeigPackageName.
        if (PackageServiceUtils.isPackageInstalled("com.dralenia.peig.snapshot", context)) {
            return "com.dralenia.peig.snapshot";
        } else if (PackageServiceUtils.isPackageInstalled("com.dralenia.peig", context)) {
            return "com.dralenia.peig";
        }
        return null;
    }

    /**
     * Check if PEIG-snapshot is installed on host android device,
     * then save TRUE or FALSE value to callback
     *
     * @return BOOLEAN TRUE or FALSE
     */
    private boolean checkPeigSnapshotPackageName() {
        boolean isInstalled = PackageServiceUtils.isPackageInstalled("com.dralenia.peig.snapshot", context);
        if (callback != null) if (isInstalled) {
            callback.onActionFinished(ApiCallbackEnum.PEIG_IS_INSTALLED);
        } else {
            callback.onActionFinished(ApiCallbackEnum.PEIG_NOT_INSTALLED);
        }
        return isInstalled;
    }

    /**
     * Start InvokeActivity to check the registered URI scheme
     *
     * @return always TRUE
     */
    public boolean checkRegisteredScheme() {
        // The outcome of the check arrives later through InvokeActivity. Returning true only means
        // the activity was started.
        Intent intent = new Intent(context, InvokeActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Required because context is an Application, not an Activity. Starting an activity from
        // it without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("action", Intents.REQUEST_CODE_CHECK_URI);
        context.startActivity(intent);
        return true;
    }

    /**
     * Check if intent action is registered,
     * then save TRUE or FALSE value in callback
     *
     * @return TRUE if the action is registered
     */
    public boolean checkRegisteredAction() {
        // The callback, when set, receives one registered or not-registered event.
        boolean b = InvokeIntentsUtils.invokeIntentAction(this);
        if (callback != null) if (b) {
            callback.onActionFinished(ApiCallbackEnum.ACTION_IS_REGISTERED);
        } else {
            callback.onActionFinished(ApiCallbackEnum.ACTION_NOT_REGISTERED);
        }
        return b;
    }

    /**
     * Redirect to PLAY Store to install PEIG application
     */
    private void handlePackageOnMarket() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=com.dralenia.peig"));
        context.startActivity(i);
    }

    public Application getApplication() {
        return context;
    }

    public ApiCallbackInterface getCallback() {
        return callback;
    }

    public static IPeigLibLauncher getInstance() {
        return instance;
    }

    /**
     * Listener on finish of startAuth() method result
     */
    public interface OnFinishAuthenticationListener {

        public void onFinishAuthenticate(String result);
    }

    /**
     * Listener on timeout login operation
     */
    public interface OnTimeoutAuthenticateListener {

        public void onTimeout();
    }
}
