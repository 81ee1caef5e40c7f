package com.dralenia.peig.lib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.dralenia.peig.LibTest;
import com.dralenia.peig.lib2.enums.Authentication;
import com.dralenia.stubs.DraleniaServer;
import com.dralenia.stubs.PeigApp;
import com.loopj.android.http.RequestParams;

import org.junit.Test;

public class PeigAPITest extends LibTest {

    @Test
    public void operationsGoThroughPeigWhenTheServerRedirectsAndKeepTheCookie() throws Exception {
        PeigApp.install("peig-1003", "2468");
        PeigAPI api = app.getPeigAPI();
        String base = server.baseUrl();

        api.draleniaContent(base, "/points", handler);
        Result content = result();
        assertFalse(content.isOK());
        assertEquals("Not authenticated", content.getData());

        api.draleniaAuthentication(base, handler);
        assertEquals("Petr Svoboda", ((Result) result()).getData());
        assertEquals("SESSION", api.getCookieStore().getCookies().get(0).getName());

        api.draleniaFullOperationGet(base, "/points", new RequestParams("year", "2026"), handler);
        assertEquals("Petr Svoboda: /points {year=2026}", ((Result) result()).getData());
        api.draleniaFullOperationPost(base, "/authenticate", new RequestParams("year", "2026"), handler);
        assertEquals("Petr Svoboda", ((Result) result()).getData());
        api.draleniaFullOperationPost(base, "/points", "{\"year\":2026}", handler);
        assertEquals("Petr Svoboda: /points", ((Result) result()).getData());
    }

    @Test
    public void peigApi2AuthenticatesEachWayThenGivesContentAtOnce() throws Exception {
        PeigApp.install("peig-1001", "1234");
        for (Authentication method : Authentication.values()) {
            server.stop();
            server = DraleniaServer.startPlain("stubs/server/people.csv"); // no session yet
            PeigAPI2 api = new PeigAPI2(app, method);
            api.draleniaFullOperationGet(server.baseUrl(), "/points", handler);
            assertEquals("Jan Novák: /points", ((Result) result()).getData());
            shadowOf(app).clearNextStartedActivities();

            api.draleniaFullOperationGet(server.baseUrl(), "/points", handler);
            assertEquals("Jan Novák: /points", ((Result) result()).getData());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
