package com.dralenia.peig.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dralenia.peig.LibTest;
import com.dralenia.peig.lib.activity.InvokeActivity;
import com.dralenia.peig.lib.util.Intents;
import com.dralenia.peig.lib.util.InvokeIntentsUtils;
import com.dralenia.stubs.PeigApp;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class IPeigLibLauncherTest extends LibTest {

    /**
     * CopyOnWriteArrayList lets listener calls from other threads be added while the test thread
     * reads the lists.
     */
    private final List<ApiCallbackEnum> callbacks = new CopyOnWriteArrayList<>();
    private final List<String> finished = new CopyOnWriteArrayList<>();
    private Papi papi;
    private Activity invoke;

    @Before
    public void listen() {
        // The listeners are set before each test, so the lists hold only that test's events.
        papi = app.getPapi();
        papi.setCallback(callbacks::add);
        papi.setOnFinishAuthenticationListener(finished::add);
    }

    /** Does the host's part and runs the main looper until done (bounded). */
    private static void until(BooleanSupplier done, Runnable host) throws InterruptedException {
        // Up to 400 rounds with a 25 ms sleep each, about 10 seconds plus looper work; done is
        // checked before each round, so a condition already met costs nothing.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            host.run();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Runs a call that waits for an answer on another thread, doing the host's part meanwhile. */
    private static <T> T waiting(Supplier<T> call, Runnable host) throws Exception {
        // The call runs on a new thread so the test thread stays free to turn the main looper and
        // do the host's part the call waits on; task.get passes a failure on wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(call::get);
        new Thread(task).start();
        until(task::isDone, host);
        return task.get();
    }

    /** The host creates the InvokeActivity that the lib started and gives it the result of PEIG's activity. */
    private void createStartedInvokeActivity() {
        // Only an intent for InvokeActivity builds a new activity; otherwise the last one built
        // stays in invoke, so its pending request can still be answered.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(InvokeActivity.class.getName())) {
            invoke = Robolectric.buildActivity(InvokeActivity.class, intent).setup().get();
        }
        ShadowActivity.IntentForResult forResult = invoke == null ? null : shadowOf(invoke).getNextStartedActivityForResult();
        if (forResult != null) {
            // Any activity started for result is answered with RESULT_OK and an empty Intent.
            shadowOf(invoke).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent());
        }
    }

    @Test
    public void packageChecksPreferTheSnapshot() throws Exception {
        // Without PEIG both checks fail. With the release package it is found, and once the
        // snapshot package is installed too, the snapshot is the one targeted.
        assertFalse(papi.checkPeigPackageName());
        assertNull(papi.getTargetPeigPackageName());
        PeigApp.installPackage("com.dralenia.peig");
        assertTrue(papi.checkPeigPackageName());
        assertEquals("com.dralenia.peig", papi.getTargetPeigPackageName());
        PeigApp.installPackage("com.dralenia.peig.snapshot");
        assertEquals("com.dralenia.peig.snapshot", papi.getTargetPeigPackageName());
        assertEquals(Arrays.asList(ApiCallbackEnum.PEIG_NOT_INSTALLED, ApiCallbackEnum.PEIG_IS_INSTALLED), callbacks);
    }

    @Test
    public void startAuthGivesPeigsAnswerToTheListener() throws Exception {
        // With no PEIG, startAuth reports not installed and an unregistered action.
        papi.startAuth("dralenia://callback?authId=1", false);
        assertEquals(Arrays.asList(ApiCallbackEnum.PEIG_NOT_INSTALLED, ApiCallbackEnum.ACTION_NOT_REGISTERED), callbacks);

        PeigApp.install("peig-1001", "1234");
        String uri;
        try (InputStream in = new URL(server.baseUrl() + "/authenticateRemote").openStream()) {
            uri = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("data");
        }
        papi.startAuth(uri, true);
        assertEquals(uri + "&eqr=1", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(finished.get(0).startsWith(server.baseUrl() + "/authenticateRemoteCheck?authId="));
    }

    @Test
    public void registeredSchemeIsCheckedThroughInvokeActivity() throws Exception {
        // checkActivities(true) makes Robolectric refuse activities that no installed package
        // resolves, so the scheme check can fail while PEIG is absent.
        shadowOf(app).checkActivities(true);
        papi.checkRegisteredScheme();
        // Before install, the asynchronous check and the blocking invokeUriScheme both see the
        // scheme unregistered; after install both see it registered.
        until(() -> callbacks.size() == 1, this::createStartedInvokeActivity);
        assertFalse(waiting(() -> InvokeIntentsUtils.invokeUriScheme(papi), this::createStartedInvokeActivity));

        PeigApp.install("peig-1001", "1234");
        papi.checkRegisteredScheme();
        // Two callbacks are already in the list, so a third means the new check has answered.
        until(() -> callbacks.size() == 3, this::createStartedInvokeActivity);
        assertTrue(waiting(() -> InvokeIntentsUtils.invokeUriScheme(papi), this::createStartedInvokeActivity));
        assertEquals(Arrays.asList(ApiCallbackEnum.URI_NOT_REGISTERED, ApiCallbackEnum.URI_NOT_REGISTERED,
                ApiCallbackEnum.URI_IS_REGISTERED, ApiCallbackEnum.URI_IS_REGISTERED), callbacks);
    }

    @Test
    public void invokeActivityRecreatedWhileInvokingDoesNotInvokeAgain() throws Exception {
        // REQUEST_CODE_CHECK_URI as EXTRA_ACTION makes the activity invoke PEIG on its own; the
        // test waits until it has started that activity for result.
        Intent intent = new Intent(app, InvokeActivity.class).putExtra(Intents.EXTRA_ACTION, Intents.REQUEST_CODE_CHECK_URI);
        ActivityController<InvokeActivity> controller = Robolectric.buildActivity(InvokeActivity.class, intent).setup();
        until(() -> shadowOf(controller.get()).getNextStartedActivityForResult() != null, () -> { });
        controller.recreate(); // a configuration change while PEIG is being invoked
        // The pause gives a repeated invocation by the recreated activity time to show up; peek
        // reads without removing it.
        Thread.sleep(1000);
        assertNull(shadowOf(controller.get()).peekNextStartedActivityForResult());
    }

    @Test
    public void registeredActionIsAnsweredByPeigsInvokeService() throws Exception {
        PeigApp.install("peig-1001", "1234");
        assertTrue(waiting(papi::checkRegisteredAction, () -> {
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent().getPackageName().equals(PeigApp.PACKAGE)) {
                PeigApp.invokeIntentService(service);
            }
        }));
        assertFalse(waiting(papi::checkRegisteredAction, () -> { }));
        // Only the last two callbacks are compared, so entries added earlier in the test do not
        // matter.
        assertEquals(Arrays.asList(ApiCallbackEnum.ACTION_IS_REGISTERED, ApiCallbackEnum.ACTION_NOT_REGISTERED),
                callbacks.subList(callbacks.size() - 2, callbacks.size()));
    }
}
