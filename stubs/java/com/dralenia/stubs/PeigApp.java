package com.dralenia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dralenia.peig.ui.service.ApiResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the PEIG authenticator app (package com.dralenia.peig): installed in Robolectric's
 * package manager, it takes the PEIG URI that the lib starts PeigLoginActivity with, approves at the
 * URI's r3Url with its PEIG id and the personal factor its user typed (or reports its user's
 * refusal), and answers the lib's messenger with the check URL, from its own thread.
 * The user types the given factors at the logins in turn (the last one again after that); "-" refuses.
 * Its login activity holds the dralenia:// scheme; its InvokeIntentService answers with the broadcast
 * that the lib asks for.
 */
public class PeigApp {

    public static final String PACKAGE = "com.dralenia.peig";

    public static void install(String peigId, String... factors) throws Exception {
        java.util.concurrent.atomic.AtomicInteger logins = new java.util.concurrent.atomic.AtomicInteger();
        installPackage(PACKAGE);
        InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith(".PeigLoginActivity")) {
                    String factor = factors[Math.min(logins.getAndIncrement(), factors.length - 1)];
                    new Thread(() -> login(intent, peigId, factor)).start();
                }
                return null;
            }
        });
    }

    /** Installs the package (com.dralenia.peig or its snapshot), its login activity holding the dralenia:// scheme. */
    public static void installPackage(String packageName) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName login = new ComponentName(packageName, PACKAGE + ".ui.peig.activity.PeigLoginActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("dralenia");
        pm.addActivityIfNotPresent(login);
        pm.addIntentFilterForActivity(login, filter);
    }

    /** PEIG's InvokeIntentService, given the intent that started it: broadcasts the action it asks for with its message_id. */
    public static void invokeIntentService(Intent intent) {
        Intent answer = new Intent(intent.getStringExtra("action_response"));
        answer.putExtra("message_id", intent.getIntExtra("message_id", -1));
        RuntimeEnvironment.getApplication().sendBroadcast(answer, intent.getStringExtra("permission_response"));
    }

    private static void login(Intent intent, String peigId, String factor) {
        ApiResponse response = new ApiResponse();
        try {
            Uri uri = intent.getData();
            String approval = uri.getQueryParameter("r3Url") + "?authId=" + DraleniaServer.enc(uri.getQueryParameter("authId"))
                    + "&peigId=" + DraleniaServer.enc(peigId)
                    + (!factor.equals("-") ? "&factor=" + DraleniaServer.enc(factor) : "&refused=1");
            HttpURLConnection connection = (HttpURLConnection) new URL(approval).openConnection();
            try (InputStream in = connection.getInputStream()) {
                response.setData(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            response.setData(Boolean.FALSE);
        }
        Bundle data = new Bundle();
        data.putParcelable("api_response", response);
        data.putInt("message_id", intent.getIntExtra("message_id", -1));
        Message message = Message.obtain(null, 1099);
        message.setData(data);
        try {
            ((Messenger) intent.getParcelableExtra("messenger")).send(message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
