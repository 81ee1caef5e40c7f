package com.dralenia.peig.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralenia.peig.LibTest;
import com.dralenia.stubs.PeigApp;
import com.loopj.android.http.RequestParams;

import org.junit.Test;

public class PapiTest extends LibTest {

    @Test
    public void getAndPostGoThroughPeigToThePapiResult() throws Exception {
        PeigApp.install("peig-1001", "1234");
        RequestParams params = new RequestParams("agenda", "ekr");

        // The reply of each call reaches the handler, and result() waits for it on the main
        // looper.
        app.getPapi().draleniaFullOperationGet(server.baseUrl(), "/authenticateRemote", params, handler);
        PapiResult get = result();
        assertTrue(get.isOK());
        assertEquals("Jan Novák", get.getData());

        // The POST sends the same params and must reach the same identity.
        app.getPapi().draleniaFullOperationPost(server.baseUrl(), "/identityLinkRemoteWithInitLF", params, handler);
        assertEquals("Jan Novák", ((PapiResult) result()).getData());
    }
}
