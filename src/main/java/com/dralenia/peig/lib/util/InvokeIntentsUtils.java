/*
 * Runs blocking round trips with the peig app or this library's own activity. Each call takes a
 * fresh message id and builds an intent carrying that id and the launcher's Messenger. It starts
 * that intent from a background AsyncTask, then blocks in the launcher's waitForResponse until a
 * reply with that id arrives. The task waits on a Waiter that a Timer releases after 5 or 30
 * seconds; if by then the caller has not called cancelSendMessage, the task sends a false
 * ApiResponse through the launcher. After its wait returns, the caller disarms that fallback and
 * then cancels the task, in that order.
 */
package com.dralenia.peig.lib.util;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import com.dralenia.peig.api.IPeigLibLauncher;
import com.dralenia.peig.lib.activity.InvokeActivity;
import com.dralenia.peig.ui.service.ApiResponse;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class InvokeIntentsUtils {
    // Log
    private static final String LOG_TAG = InvokeIntentsUtils.class.getSimpleName();

    /**
     * Shared across threads so concurrent calls get distinct ids, starting at 0; the counter wraps
     * on int overflow.
     */
    private static final AtomicInteger sMessageIdGenerator = new AtomicInteger();

    /**
     * Do not allow instanciation...
     */
    protected InvokeIntentsUtils() {
    }

    /**
     * Sends the invoke intent with no extra payload and unboxes the response data as a boolean; a
     * missing peig package or the timeout fallback both yield false.
     */
    public static boolean invokeIntentAction(IPeigLibLauncher launcher) {
        ApiResponse apiResponse = invokeIntentAction(launcher, null, null, null);
        return (boolean) apiResponse.getData();
    }

    /**
     * Returns the reply matched by message id. It returns a fresh empty ApiResponse if an
     * exception is thrown before the wait completes, and data false without starting anything when
     * no target package is found.
     */
    protected static ApiResponse invokeIntentAction(final IPeigLibLauncher launcher, final String extraName, final Parcelable requestExtra, final String extraAction) {

        ApiResponse apiResponse = new ApiResponse();
        // Declare it here else it is not reasonable to declare in the thread
        // Each message iteration has it's own id
        int messageId = sMessageIdGenerator.getAndIncrement();

        try {
            // Call self
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Intents.ACTION_INVOKE);
            String targetPackage = launcher.getTargetPeigPackageName();
            if (targetPackage == null) {
                // no peig installed
                apiResponse.setData(new Boolean(false));
                return apiResponse;

            }
            // The explicit class name addresses the service inside whichever peig package was
            // resolved.
            broadcastIntent.setClassName(targetPackage, "com.dralenia.peig.service.InvokeIntentService");
            broadcastIntent.putExtra(Intents.EXTRA_MESSAGE_ID, messageId);
            // The Messenger lets the peig side reply into this process; the message id pairs that
            // reply with this call's wait.
            broadcastIntent.putExtra(Intents.EXTRA_MESSENGER, launcher.getMessengerHandler().getMessenger());
            broadcastIntent.putExtra(Intents.EXTRA_ACTION_RESPONSE, Intents.ACTION_INVOKE_CALLBACK);
            broadcastIntent.putExtra(Intents.EXTRA_PERMISSION_CALLBACK, Intents.PERMISSION_CALLBACK);
            broadcastIntent.putExtra(Intents.EXTRA_PACKAGE, launcher.getApplication().getPackageName());
            broadcastIntent.putExtra(Intents.EXTRA_TIMESTAMP, String.valueOf(System.currentTimeMillis()));

            if (extraAction != null) {
                broadcastIntent.putExtra(Intents.EXTRA_ACTION, extraAction);
            }

            // The payload is attached only when both its key and its value are non-null.
            if (extraName != null && requestExtra != null) {
                // ApiRequest or other types
                broadcastIntent.putExtra(extraName, requestExtra);
            }

            Log.d(LOG_TAG, "  #  " + broadcastIntent.getExtras());

            // The fields must be set before executeTask, because doInBackground reads them on the
            // worker thread.
            BroadcasterAsyncTask task = new BroadcasterAsyncTask();
            task.launcher = launcher;
            task.intent = broadcastIntent;
            executeTask(task);

            // Wait for response

            apiResponse = launcher.getMessengerHandler().waitForResponse(messageId);
            // Remove task from list
            task.cancelSendMessage();
            // cancelSendMessage ran just before this, so interrupting the task's wait here does
            // not send the false fallback. cancel(true) interrupts the worker and ends its wait
            // early.
            task.cancel(true);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception during invoke receiver.", e);
        }

        return apiResponse;
    }

    /**
     * Starts this library's InvokeActivity with the check-URI request code and waits up to 30
     * seconds; the response data is unboxed as a boolean.
     */
    public static boolean invokeUriScheme(final IPeigLibLauncher launcher) {

        ApiResponse apiResponse = new ApiResponse();
        // Declare it here else it is not reasonable to declare in the thread
        // Each message iteration has it's own id
        int messageId = sMessageIdGenerator.getAndIncrement();

        try {
            // Call self
            final Intent checkUriIntent = new Intent(launcher.getApplication(), InvokeActivity.class);
            checkUriIntent.addCategory(Intent.ACTION_VIEW);
            // Required because the activity is started from the Application context rather than
            // from an Activity.
            checkUriIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            checkUriIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // Here EXTRA_ACTION carries the int request code, whereas invokeIntentAction puts a
            // string under the same key.
            checkUriIntent.putExtra(Intents.EXTRA_ACTION, Intents.REQUEST_CODE_CHECK_URI);
            checkUriIntent.putExtra(Intents.EXTRA_MESSAGE_ID, messageId);
            checkUriIntent.putExtra(Intents.EXTRA_MESSENGER, launcher.getMessengerHandler().getMessenger());
            checkUriIntent.putExtra(Intents.EXTRA_TIMESTAMP, String.valueOf(System.currentTimeMillis()));

            Log.d(LOG_TAG, "  #  " + checkUriIntent.getExtras());

            UriAsyncTask task = new UriAsyncTask();
            task.launcher = launcher;
            task.intent = checkUriIntent;
            executeTask(task);

            // Wait for response

            apiResponse = launcher.getMessengerHandler().waitForResponse(messageId);
            // Remove task from list
            task.cancelSendMessage();
            task.cancel(true);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception during invoke receiver.", e);
        }

        return (boolean) apiResponse.getData();
    }

    /**
     * Targets the main peig package if it is installed, otherwise the snapshot package if that is
     * installed. If neither is installed, it still uses the main package name.
     */
    public static String invokeViaUriScheme(IPeigLibLauncher launcher, String uri) {
        String targetPackage = Intents.PEIG_PACKAGE_NAME;
        if (PackageServiceUtils.isPackageInstalled(Intents.PEIG_PACKAGE_NAME, launcher.getApplication())) {
            targetPackage = Intents.PEIG_PACKAGE_NAME;

        } else if (PackageServiceUtils.isPackageInstalled(Intents.PEIG_SNAPSHOT_PACKAGE_NAME, launcher.getApplication())) {
            targetPackage = Intents.PEIG_SNAPSHOT_PACKAGE_NAME;
        }
        return invokeViaUriScheme(launcher, uri, targetPackage);
    }

    /**
     * Opens the URI in the login activity of targetPackage and returns the reply's string data.
     */
    public static String invokeViaUriScheme(final IPeigLibLauncher launcher, final String uri, final String targetPackage) {

        ApiResponse apiResponse = new ApiResponse();
        // Declare it here else it is not reasonable to declare in the thread
        // Each message iteration has it's own id
        int messageId = sMessageIdGenerator.getAndIncrement();

        try {
            // Call self
            final Intent uriIntent = new Intent();
            uriIntent.setData(Uri.parse(uri));
            uriIntent.setAction(Intent.ACTION_VIEW);
            uriIntent.setClassName(targetPackage, "com.dralenia.peig.ui.peig.activity.PeigLoginActivity");
            uriIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uriIntent.putExtra(Intents.EXTRA_MESSAGE_ID, messageId);
            uriIntent.putExtra(Intents.EXTRA_MESSENGER, launcher.getMessengerHandler().getMessenger());
            uriIntent.putExtra(Intents.EXTRA_PACKAGE, launcher.getApplication().getPackageName());
            uriIntent.putExtra(Intents.EXTRA_TIMESTAMP, String.valueOf(System.currentTimeMillis()));

            Log.d(LOG_TAG, "  #  " + uriIntent.getExtras());

            UriAsyncTask task = new UriAsyncTask();
            task.launcher = launcher;
            task.intent = uriIntent;
            executeTask(task);

            // Wait for response
            apiResponse = launcher.getMessengerHandler().waitForResponse(messageId);
            // Remove task from list
            task.cancelSendMessage();
            task.cancel(true);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception during invoke receiver.", e);
        }

        // Boolean data, such as the false timeout fallback, maps to null; any other data is cast
        // to String.
        return (apiResponse.getData() instanceof Boolean ? null : (String) apiResponse.getData());
    }

    /**
     * From Honeycomb on, plain execute runs tasks one at a time, so one task's long timeout wait
     * would hold up every later task. The thread pool executor lets them run in parallel.
     */
    public static void executeTask(AsyncTask<String, Integer, String> task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    public static void executeVoidTask(AsyncTask<Void, Void, Void> task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    // --------------------------------------
    // Wait for response
    // --------------------------------------

    private static class Waiter {

        private Timer timer;

        /**
         * Schedules a single postComplete call after timeout milliseconds on a new Timer thread.
         */
        Waiter(int timeout) {
            timer = new Timer();
            timer.schedule(new ScheduledTask(this), timeout);
        }

        /**
         * Holding this monitor is required for notifyAll. Cancelling the timer ends its thread,
         * and notifyAll wakes every thread blocked in wait on this Waiter.
         */
        synchronized void postComplete() {
            Log.d(LOG_TAG, "Notify all...");
            timer.cancel();
            notifyAll();
        }
    }

    /**
     * Adapts the Timer callback to Waiter.postComplete.
     */
    private static class ScheduledTask extends TimerTask {

        private Waiter waiter;

        ScheduledTask(Waiter waiter) {
            this.waiter = waiter;
        }

        public void run() {
            waiter.postComplete();
        }
    }

    // --------------------------------------
    // Starting intent in AsyncTask
    // --------------------------------------

    /**
     * This starts the invoke service and sends a failed response if no answer arrives before the timeout.
     */
    private static class BroadcasterAsyncTask extends AsyncTask<String, Integer, String> {

        private IPeigLibLauncher launcher;
        private Intent intent;
        /**
         * True while the timeout fallback should still be sent; only cancelSendMessage clears it.
         */
        private boolean ableToSendMessage;

        @Override
        protected String doInBackground(String... params) {

            Log.d(LOG_TAG, "Start intent " + intent);

            ableToSendMessage = true;
            // start invoke intent, waiting for action
            launcher.getApplication().startService(intent);

            // wait for OK
            final Waiter lock = new Waiter(5000);
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }

            // timeout, sending message
            if (ableToSendMessage) {
                // The fallback reuses the started intent, which still holds the message id, so the
                // blocked caller receives a false result under EXTRA_API_RESPONSE.
                ApiResponse apiResponse = new ApiResponse();
                apiResponse.setData(new Boolean(false));
                intent.putExtra(Intents.EXTRA_API_RESPONSE, apiResponse);

                launcher.obtainAndSendMessage(intent, Intents.RESPONSE_RECEIVE);
            }

            return null;
        }

        protected void cancelSendMessage() {
            this.ableToSendMessage = false;
        }
    }

    /**
     * This starts directly an activity
     */
    private static class UriAsyncTask extends AsyncTask<String, Integer, String> {

        private IPeigLibLauncher launcher;
        private Intent intent;
        private boolean ableToSendMessage;
        /**
         * The Waiter is kept in a field here, while BroadcasterAsyncTask uses a local.
         */
        private Waiter waiter;

        @Override
        protected String doInBackground(String... params) {

            try {
                Log.d(LOG_TAG, "Start intent " + intent);

                ableToSendMessage = true;
                launcher.getApplication().startActivity(intent);

                // wait for OK
                waiter = new Waiter(30000);
                // Same wait pattern as the service task, but released after 30000 ms.
                synchronized (waiter) {
                    try {
                        Log.d(LOG_TAG, "Wait...");
                        waiter.wait();
                    } catch (InterruptedException e) {
                    }
                }

                // timeout, sending message
                if (ableToSendMessage ) {
                    // The fallback reuses the started intent so the reply keeps its message id;
                    // the waiting caller gets data false, which invokeViaUriScheme maps to null.
                    ApiResponse apiResponse = new ApiResponse();
                    apiResponse.setData(new Boolean(false));
                    intent.putExtra(Intents.EXTRA_API_RESPONSE, apiResponse);

                    launcher.obtainAndSendMessage(intent, Intents.RESPONSE_RECEIVE);
                }

            } catch (Exception e) {
                // If the activity cannot be started, the exception is printed and no fallback
                // message is sent.
                e.printStackTrace();
            }

            return null;
        }

        protected void cancelSendMessage() {
            this.ableToSendMessage = false;
        }
    }

}
