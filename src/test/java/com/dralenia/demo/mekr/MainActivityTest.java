package com.dralenia.demo.mekr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.dralenia.stubs.MEkrHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheFragmentAndWithoutServerReportsCommunicationError() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(activity.findViewById(R.id.main_layout));
        assertNotNull(activity.findViewById(R.id.btn_mekr));
        assertNotNull(activity.findViewById(R.id.web_view_main));
        // The toast is read only after settle, so the request started during setup has had its
        // answer.
        MEkrHost.settle();
        assertEquals("Chyba komunikace.", ShadowToast.getTextOfLatestToast());
    }
}
