package com.dralenia.demo.mekr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dralenia.stubs.DraleniaServer;
import com.dralenia.stubs.MEkrHost;
import com.dralenia.stubs.PeigApp;

/** The identity check and the points record through MainActivity, with the server and PEIG stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private DraleniaServer server;

    @After
    public void stopServer() {
        // The field is null when startTls threw before it was set, so the teardown does not bury
        // the real failure under a NullPointerException.
        if (server != null) server.stop();
    }

    private MainActivity start(String peigId, String... factors) throws Exception {
        server = DraleniaServer.startTls("stubs/server/people.csv");
        PeigApp.install(peigId, factors);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MEkrHost.settle();
        return activity;
    }

    /**
     * A tap alone only queues work; settling right after makes each call of this helper one
     * complete step.
     */
    private static void tap(MainActivity activity, String what) {
        MEkrHost.tap(activity, what);
        MEkrHost.settle();
    }

    /**
     * String.valueOf turns the CharSequence title, or a null one, into a string that assertEquals
     * can compare.
     */
    private static String dialogTitle() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Reads the HTML last loaded into the web view through loadDataWithBaseURL, which is where the
     * driver's record shows up in these tests.
     */
    private static String page(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view_main)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void verifiedIdentityIsProofedSavedAndKeptOverRestart() throws Exception {
        MainActivity activity = start("peig-1001", "1234");
        assertTrue(activity.findViewById(R.id.btn_mekr).isEnabled());
        // The flag is also written to preferences under PREF_PROOFED, which is what outlives the
        // process.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Constants.PREF_PROOFED, false));

        // Clearing the static flag by reflection and calling onCreate again shows that isProofed
        // is restored from the saved preference.
        Field proofed = MEkrApplication.class.getDeclaredField("proofed");
        proofed.setAccessible(true);
        proofed.set(null, false); // a new process of the app
        MEkrApplication.instance.onCreate();
        assertTrue(MEkrApplication.isProofed());
    }

    @Test
    public void btnMekrLinksTheIdentityOnceAndShowsTheDriversRecord() throws Exception {
        MainActivity activity = start("peig-1003", "2468");
        tap(activity, "btn_mekr");
        // The first link asks for consent in a dialog titled for identity transfer; tapping
        // Povolit allows it, and the record with 11 points is then loaded.
        assertEquals("Přenos identity", dialogTitle());
        tap(activity, "Povolit");
        assertTrue(page(activity).contains("Petr Svoboda") && page(activity).contains("Body: 11"));

        // A second tap opens no new consent dialog, yet the page still holds the same record.
        tap(activity, "btn_mekr");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(page(activity).contains("Body: 11"));
    }

    @Test
    public void identityCheckFailures() throws Exception {
        // No PEIG is installed here, so the check at start ends in the not-installed toast and a
        // market intent for the PEIG package.
        server = DraleniaServer.startTls("stubs/server/people.csv");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MEkrHost.settle();
        assertEquals(activity.getString(R.string.peig_not_installed), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.dralenia.peig", shadowOf(activity).getNextStartedActivity().getDataString());

        // Installing afterwards and tapping the layout retries the check; for peig-1002 it ends in
        // the not-verified dialog and proofed stays false.
        PeigApp.install("peig-1002", "5678");
        tap(activity, "main_layout");
        assertEquals("Váš mobilní telefon nebyl ověřen!", dialogTitle());
        assertFalse(MEkrApplication.isProofed());
    }

    @Test
    public void agendaLoginFailures() throws Exception {
        MEkrApplication.setProofed(true); // proofed earlier: the start goes straight to the agenda
        // The factors are used by the attempts below in turn; the start meets 0000 and shows the
        // wrong-factor toast.
        MainActivity activity = start("peig-1002", "0000", "-", "5678");
        assertEquals("Chybně zadaný osobní faktor!", ShadowToast.getTextOfLatestToast());
        // The next attempt ends as refused by the user.
        tap(activity, "btn_mekr");
        assertEquals("Odmítnuto uživatelem.", ShadowToast.getTextOfLatestToast());
        tap(activity, "btn_mekr");
        // Cancelling the consent dialog with Zrušit gives the toast that the function cannot be
        // used without the identity transfer.
        tap(activity, "Zrušit");
        assertEquals("Pokud neschválíte přenos identity, nemůžete tuto funkci používat.", ShadowToast.getTextOfLatestToast());
        tap(activity, "btn_mekr");
        // Allowing it reaches the server, which does not verify peig-1002, so the flag set true
        // above ends false.
        tap(activity, "Povolit");
        assertEquals("Váš mobilní telefon nebyl ověřen!", dialogTitle());
        assertFalse(MEkrApplication.isProofed());

        // With the flag set again and the server stopped, dismissing the dialog and tapping once
        // more can only end in the communication-error toast.
        MEkrApplication.setProofed(true);
        server.stop();
        tap(activity, "Cancel");
        tap(activity, "btn_mekr");
        assertEquals("Chyba komunikace.", ShadowToast.getTextOfLatestToast());
    }

    /** The fragment goes (as when the user leaves or rotates the screen), with no turn of the main looper. */
    private static void removeFragment(MainActivity activity) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.main_fragment)).commit();
        // executePendingTransactions removes the fragment at once, before any settle, so the
        // replies still queued arrive with no fragment to show them.
        fragments.executePendingTransactions();
    }

    @Test
    public void repliesArrivingAfterTheFragmentIsGoneKeepTheirStateAndShowNothing() throws Exception {
        server = DraleniaServer.startTls("stubs/server/people.csv");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MEkrHost.settle();
        PeigApp.install("peig-1001", "1234");
        MEkrHost.tap(activity, "main_layout");
        removeFragment(activity);
        MEkrHost.settle(); // the identity check answers
        // The check's result is kept in the proofed flag even though no fragment was left to show
        // it.
        assertTrue(MEkrApplication.isProofed());

        // A fresh activity goes to the agenda because proofed holds; the test passes if the agenda
        // page arriving after the fragment's removal throws nothing.
        activity = Robolectric.setupActivity(MainActivity.class);
        MEkrHost.settle();
        tap(activity, "Povolit");
        MEkrHost.tap(activity, "btn_mekr");
        removeFragment(activity);
        MEkrHost.settle(); // the agenda page arrives
    }
}
