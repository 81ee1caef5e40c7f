/*
 * Holds the shared constants that the invoke helpers put on intents exchanged with the peig app:
 * request codes, extra keys, action names, package names and permission names. It also has two
 * small helpers, one that logs every extra of an intent and one that builds an activity intent.
 */
package com.dralenia.peig.lib.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public final class Intents
{
    private static final String LOG_TAG = Intents.class.getSimpleName();

    public static final int REQUEST_CODE_MARKET = 1000;
    public static final int REQUEST_CODE_CHECK_URI = 1010;
    public static final int REQUEST_CODE_START_URI = 1011;


    /**
     * Message code passed to obtainAndSendMessage together with the timeout fallback response
     * built in InvokeIntentsUtils.
     */
    public static final int RESPONSE_RECEIVE = 1099;

    public static final String EXTRA_MESSAGE_ID = "message_id";

    // Messenger
    public static final String EXTRA_MESSENGER = "messenger";

    public static final String EXTRA_PACKAGE = "package";

    public static final String EXTRA_API_REQUEST  = "api_request";
    public static final String EXTRA_API_RESPONSE = "api_response";

    public static final String EXTRA_TIMESTAMP = "timestamp";

    public static final String EXTRA_ACTION  = "action";
    public static final String EXTRA_ACTION_RESPONSE = "action_response";
    public static final String EXTRA_PERMISSION_CALLBACK = "permission_response";

    public static final String EXTRA_CHECKED_URI = "checked_uri";

    /**
     * ACTION_INVOKE is set on the intent started in the peig package. ACTION_INVOKE_CALLBACK
     * differs from it by the ".lib" segment and is sent as the value of EXTRA_ACTION_RESPONSE.
     */
    public static final String ACTION_INVOKE = "com.dralenia.peig.intent.action.INVOKE";
    public static final String ACTION_INVOKE_CALLBACK = "com.dralenia.peig.lib.intent.action.INVOKE";

    public static final String SELF_PACKAGE_NAME = "com.dralenia.peig.lib";

    public static final String ACTION_RESTART = SELF_PACKAGE_NAME + ".intent.action.RESTART";
    public static final String PEIG_PACKAGE_NAME = "com.dralenia.peig";
    /**
     * Fallback package name, used only when the main peig package is not installed.
     */
    public static final String PEIG_SNAPSHOT_PACKAGE_NAME = PEIG_PACKAGE_NAME + ".snapshot";

    public static final String PERMISSION_API = PEIG_PACKAGE_NAME + ".permission.SECURE";
    /**
     * Sent as the value of EXTRA_PERMISSION_CALLBACK on invoke intents.
     */
    public static final String PERMISSION_CALLBACK = SELF_PACKAGE_NAME + ".permission.SECURE";

    /**
     * Logs each extra as "[key=value]" at error level between start and end markers; a null
     * intent, or one without extras, logs nothing.
     */
    public static void dumpIntent(Intent i){
        if (i == null) {
            return;
        }
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            // get the set of all key values
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Log.e(LOG_TAG,"Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                Log.e(LOG_TAG,"["+key+"=" + bundle.get(key)+"]");
            }
            Log.e(LOG_TAG,"Dumping Intent end");
        }
    }

    // --------------------------------------
    // Intents
    // --------------------------------------

    public static Intent getClearTopActivity(Context context, Class activity) {
        Intent intent = new Intent(context, activity);
        // CLEAR_TOP finishes any activities above an existing instance of the target in its task,
        // and NO_ANIMATION suppresses the transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }
}
