package com.dralenia.peig.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dralenia.peig.lib.activity.KillActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The library's background parts, as MEkr's manifest registers them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void restartAndBootStartSelfInvokeServiceWhichRunsItsTask() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the RESTART broadcast of the app's launcher
        // The restart intent is kept to start the service with below.
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(SelfInvokeService.class.getName(), restarted.getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SelfInvokeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Robolectric.buildService(SelfInvokeService.class, restarted).create().startCommand(0, 1);
        // The log entries come after startCommand has returned, so the test polls for up to about
        // 2 seconds until the tag has two; the second is the task's message.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("SelfInvokeService").size() < 2; i++) Thread.sleep(20);
        assertEquals("DO SOMETHING", ShadowLog.getLogsForTag("SelfInvokeService").get(1).msg);
    }

    @Test
    public void packageReceiverToastsOnlyWhenPeigIsAdded() {
        // An added other package and a removed PEIG package both pass without a toast; only
        // PACKAGE_ADDED for com.dralenia.peig shows one, naming the action and the package.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.dralenia.peig")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dralenia.peig")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.intent.action.PACKAGE_ADDED for package com.dralenia.peig", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void killActivityStartsInAClearedTaskAndFinishes() {
        KillActivity.kill(app);
        Intent kill = shadowOf(app).getNextStartedActivity();
        // The mask keeps only the two flags, so any other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                kill.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        // Created with that intent, the activity has called finish by the end of create.
        assertTrue(Robolectric.buildActivity(KillActivity.class, kill).create().get().isFinishing());
    }
}
