package com.dralenia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.dralenia.demo.mekr.MEkrApplication;
import com.dralenia.demo.mekr.MainActivity;
import com.dralenia.demo.mekr.R;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the Android host that starts MEkr: Robolectric boots MEkrApplication and
 * MainActivity (with MainFragment), then this prints what the screen shows after the start
 * and after each tap given on the command line (main_layout, btn_mekr, or a dialog button's text).
 * Before the start it starts the server stand-in on the people file and installs the PEIG stand-in
 * with the phone's PEIG id and the factors its user types in turn ("-" refuses):
 * --people FILE --peig-id ID --factor F[,F...] --no-peig --no-server.
 */
@RunWith(RobolectricTestRunner.class)
public class MEkrHost {

    public static void main(String[] args) {
        System.setProperty("mekr.taps", String.join(" ", args));
        org.junit.runner.Result result = JUnitCore.runClasses(MEkrHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String people = "stubs/server/people.csv", peigId = "peig-1001", factor = "1234";
        boolean peig = true, server = true;
        java.util.List<String> taps = new java.util.ArrayList<>();
        String[] args = System.getProperty("mekr.taps", "").trim().split("\\s+");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--people": people = args[++i]; break;
                case "--peig-id": peigId = args[++i]; break;
                case "--factor": factor = args[++i]; break;
                case "--no-peig": peig = false; break;
                case "--no-server": server = false; break;
                case "": break;
                default: taps.add(args[i]);
            }
        }
        DraleniaServer servers = server ? DraleniaServer.startTls(people) : null;
        if (peig) PeigApp.install(peigId, factor.split(","));
        try {
            Activity activity = Robolectric.setupActivity(MainActivity.class);
            settle();
            System.out.println("== start\n" + screen(activity));
            for (String tap : taps) {
                tap(activity, tap);
                settle();
                System.out.println("== tap " + tap + "\n" + screen(activity));
            }
        } finally {
            if (servers != null) servers.stop();
        }
    }

    /** Taps a view by its id name, or the button of the open dialog with that text. */
    public static void tap(Activity activity, String what) {
        int id = activity.getResources().getIdentifier(what, "id", activity.getPackageName());
        if (id != 0) {
            activity.findViewById(id).performClick();
            return;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog == null ? null : dialog.getButton(which);
            if (button != null && what.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("nothing to tap: " + what);
    }

    /** Runs the main looper until no action runs, no request is under way and nothing is queued (bounded). */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MEkrApplication.getPapi().getAsyncClient().getThreadPool();
        int quiet = 0;
        for (int i = 0; i < 600 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = MEkrApplication.isActionRunning() || pool.getActiveCount() > 0;
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** What the screen shows: the button, the WebView, the latest toast, an open dialog and intents to other apps. */
    public static String screen(Activity activity) {
        StringBuilder s = new StringBuilder();
        s.append("btn_mekr: ").append(activity.findViewById(R.id.btn_mekr).isEnabled() ? "enabled" : "disabled").append('\n');
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_view_main));
        String page = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                : web.getLastLoadData() != null ? web.getLastLoadData().data : "";
        s.append("web_view_main: ").append(page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('\n');
        s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            s.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" | ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                s.append("intent: ").append(intent.getAction()).append(' ').append(intent.getDataString()).append('\n');
            }
        }
        return s.toString();
    }
}
