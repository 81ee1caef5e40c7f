package com.dralenia.peig.lib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dralenia.peig.LibTest;
import com.dralenia.peig.lib2.enums.Authentication;
import com.dralenia.stubs.DraleniaServer;
import com.dralenia.stubs.PeigApp;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

public class PeigAPITest extends LibTest {

    @Test
    public void operationsGoThroughPeigWhenTheServerRedirectsAndKeepTheCookie() throws Exception {
        PeigApp.install("peig-1003", "2468");
        PeigAPI api = app.getPeigAPI();
        String base = server.baseUrl();

        // Content without a session is refused with Not authenticated; the authentication call
        // then stores the SESSION cookie.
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
        // The server is restarted for each method, so no session carries over. The first GET has
        // to authenticate through PEIG, and the second must give content at once with no activity
        // started.
        for (Authentication method : Authentication.values()) {
            server.stop();
            server = DraleniaServer.startPlain("stubs/server/people.csv"); // no session yet
            PeigAPI2 api = new PeigAPI2(app, method);
            api.draleniaFullOperationGet(server.baseUrl(), "/points", handler);
            assertEquals("Jan Novák: /points", ((Result) result()).getData());
            // Clearing the started activities lets the null check below see only what the second
            // call starts.
            shadowOf(app).clearNextStartedActivities();

            api.draleniaFullOperationGet(server.baseUrl(), "/points", handler);
            assertEquals("Jan Novák: /points", ((Result) result()).getData());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    /** Passes each request on to the server stand-in, but drops the connection of a request for the path unanswered. */
    private HttpServer droppingAt(String path) throws IOException {
        // Port 0 takes a free port. The body from the upstream server is copied only for other
        // paths, and close without response headers drops the request for the given path.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            if (!ex.getRequestURI().getPath().equals(path)) {
                try (InputStream in = new URL(server.baseUrl() + ex.getRequestURI()).openStream()) {
                    byte[] body = in.readAllBytes();
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                }
            }
            ex.close();
        });
        proxy.start();
        return proxy;
    }

    @Test
    public void peigApi2AnswersEachFailure() throws Exception {
        // With PEIG not installed, the operation ends as peigNotInstalled.
        new PeigAPI2(app).draleniaFullOperationGet(server.baseUrl(), "/points", handler);
        assertTrue(((Result) result()).peigNotInstalled());

        PeigApp.install("peig-1001", "1234");
        // Dropping either binder step, open or its check, must end as a network error; path names
        // the failing case in the assertion message.
        for (String path : new String[]{"/binder/open", "/binder/openCheck"}) {
            HttpServer proxy = droppingAt(path);
            new PeigAPI2(app).draleniaFullOperationGet("http://127.0.0.1:" + proxy.getAddress().getPort(), "/points", handler);
            assertTrue(path, ((Result) result()).isNetworkError());
            proxy.stop(0);
        }
    }
}
