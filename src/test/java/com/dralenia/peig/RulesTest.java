/*
 * Checks, without a server, the parsing and helper rules that the library's network jobs depend
 * on. These cover how PapiResult and Result read the status, data, exception and redirect keys of
 * a reply, and how ApiCallbackEnum maps names. They also cover how QR strings are built, how the
 * cookie jar merges and expires cookies, how URL decoding treats broken escapes, and that
 * preferences round-trip and are wiped.
 */
package com.dralenia.peig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dralenia.peig.api.ApiCallbackEnum;
import com.dralenia.peig.api.PapiResult;
import com.dralenia.peig.lib.util.Preferences;
import com.dralenia.peig.lib.util.R2StringUtil;
import com.dralenia.peig.lib.util.URLDecoder;
import com.dralenia.peig.lib2.MyCookieJar;
import com.dralenia.peig.lib2.Result;
import com.dralenia.peig.lib2.Result2;

import java.util.Arrays;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the library's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a reply holding all four keys; the values are put in unescaped, so callers pass only
     * text without quotes or backslashes.
     */
    private static String json(String status, String data, String exception) {
        return "{\"status\":\"" + status + "\",\"data\":\"" + data + "\",\"exception\":\"" + exception + "\",\"redirect\":\"\"}";
    }

    @Test
    public void papiResultParsing() {
        // The factor status is read from the exception text together with the status: an OK reply
        // counts as factor-OK even with statusLF = KO, while a KO reply with KO or LLF does not.
        PapiResult ok = new PapiResult(json("OK", "Jan", "statusLF = KO"));
        assertTrue(ok.isOK() && ok.isFactorOK());
        assertFalse(new PapiResult(json("KO", "", "statusLF = KO")).isFactorOK());
        assertFalse(new PapiResult(json("KO", "", "statusLF = LLF")).isFactorOK());
        // NAU marks a refusal by the user and the approval message sits in data; PNI and NTE in
        // the data of an ERROR reply mean PEIG not installed and network error.
        assertTrue(new PapiResult(json("KO", "", "statusLF = NAU")).notAcceptedByUser());
        assertTrue(new PapiResult(json("KO", "You are not approved", "")).notApproved());
        assertTrue(new PapiResult("{\"status\":\"ERROR\",\"data\":\"PNI\"}").peigNotInstalled());
        assertTrue(new PapiResult("{\"status\":\"ERROR\",\"data\":\"NTE\"}").isNetworkError());
        // reading stops at the first missing key: no exception, so the redirect after it is not read
        PapiResult missing = new PapiResult("{\"status\":\"KO\",\"data\":\"\",\"redirect\":\"/login\"}");
        assertFalse(missing.doRedirect());
        assertFalse(new PapiResult("{\"status\":\"OK\",\"data\":\"Jan\"}").isOK()); // a reply that lacks a key is no valid result
    }

    @Test
    public void resultParsing() {
        // data may be an object: its refreshTimeout, peigDetectionTimeout and redirectUrl become
        // the UriData, and a non-empty redirect makes doRedirect true.
        Result withRedirect = new Result("{\"status\":\"OK\",\"data\":{\"refreshTimeout\":2,\"push\":true,"
                + "\"redirectUrl\":\"dralenia://callback?authId=1\",\"qrCodePicture\":\"\",\"peigDetectionTimeout\":5},\"redirect\":\"/next\"}");
        assertTrue(withRedirect.containsRedirectUri() && withRedirect.doRedirect());
        assertEquals(2, withRedirect.getUriData().getRefreshTimeout());
        assertEquals(5, withRedirect.getUriData().getPeigDetectionTimeout());
        // getContent gives back text that Result2 parses to the same UriData.
        assertEquals(5, new Result2(withRedirect.getContent()).getUriData().getPeigDetectionTimeout());
        assertEquals("dralenia://callback?authId=1", withRedirect.getUriData().getRedirectUrl());
        // A plain string in data is no redirect URI.
        assertFalse(new Result(json("OK", "Jan", "")).containsRedirectUri());
        assertTrue(new Result("{\"status\":\"LOGOUT\"}").isLogout());
        assertFalse(new Result(json("KO", "", "statusLF = KO")).isFactorOK());
        assertTrue(new Result("{\"status\":\"ERROR\",\"data\":\"NTE\"}").isNetworkError());
        // An ERROR reply with no data key counts as neither not-installed nor network error, for
        // Result and Result2 alike.
        Result noData = new Result("{\"status\":\"ERROR\"}");
        assertFalse(noData.peigNotInstalled() || noData.isNetworkError());
        assertFalse(new Result2("{\"status\":\"ERROR\"}").peigNotInstalled());

        // Single-quoted JSON parses too, and a data array becomes PeigInstanceData values with a
        // nested PeigTypeData, whose ostype ANDROID equals OS_ANDROID.
        Result peigs = new Result("{'status':'OK','data':[{'peigId':'peig-1001','peigIdName':'Jan','peigIdColor':'red',"
                + "'peigIsActive':true,'peigType':{'manufacturer':'X','model':'Y','deviceType':'PHONE','buildVersion':'1',"
                + "'buildNumber':'2','ostype':'ANDROID'},'loggedIn':true,'peigTypePictureAdmin':'','peigDeviceTypeColor':'',"
                + "'peigRealColor':''}]}");
        Result.PeigInstanceData peig = peigs.getPeigData().getValues()[0];
        assertEquals("peig-1001", peig.getPeigId());
        assertTrue(peig.isPeigActive() && peig.isLoggedIn());
        assertEquals(Result.PeigTypeData.OS_ANDROID, peig.getPeigType().getOstype());
    }

    @Test
    public void apiCallbackEnumCreate() {
        // create ignores case, and unknown names and null both give UNKNOWN instead of throwing.
        assertEquals(ApiCallbackEnum.URI_IS_REGISTERED, ApiCallbackEnum.create("uri_is_registered"));
        assertEquals(ApiCallbackEnum.UNKNOWN, ApiCallbackEnum.create("NO_SUCH_VALUE"));
        assertEquals(ApiCallbackEnum.UNKNOWN, ApiCallbackEnum.create(null));
    }

    @Test
    public void createQRStringKeepsTheR3HostAndEncodes() {
        // Traced: authId "a b&c" is form-encoded as a+b%26c. Only the scheme and host of the
        // server URL are kept, /AIM/services/R3 is appended, and the whole r3Url is then encoded.
        assertEquals("dralenia://callback?authId=a+b%26c&r3Url=https%3A%2F%2Feid.example%2FAIM%2Fservices%2FR3",
                R2StringUtil.createQRString("a b&c", "https://eid.example/approve-online/authenticateRemote?", null, null));
        assertEquals("dralenia://callback?authId=1&r3Url=http%3A%2F%2F127.0.0.1%3A8080%2FAIM%2Fservices%2FR3&bindingId=b%2F1&bindingKey=k",
                R2StringUtil.createQRString("1", "http://127.0.0.1:8080/x/y?z", "b/1", "k"));
        assertEquals("dralenia://callback?authId=1", R2StringUtil.createQRString("1", null, null, null));
        assertEquals("dralenia://callback?authId=1&r3Url=https%3A%2F%2Feid.example%2FAIM%2Fservices%2FR3",
                R2StringUtil.createQRString("1", "https://eid.example/approve-online", null, null));
    }

    @Test
    public void cookieJarKeepsTheNewestOfACookieAndDropsExpiredOnes() {
        // Saving SESSION again replaces the older cookie instead of adding a second one, and LANG
        // with Max-Age=0 expires, so loadForRequest drops it.
        MyCookieJar jar = new MyCookieJar();
        HttpUrl url = HttpUrl.get("http://127.0.0.1/");
        jar.saveFromResponse(url, Arrays.asList(Cookie.parse(url, "SESSION=1; Path=/"), Cookie.parse(url, "LANG=cs")));
        jar.saveFromResponse(url, Arrays.asList(Cookie.parse(url, "SESSION=2; Path=/")));
        assertEquals("[LANG=cs; path=/, SESSION=2; path=/]", jar.loadForRequest(url).toString());
        jar.saveFromResponse(url, Arrays.asList(Cookie.parse(url, "LANG=cs; Max-Age=0")));
        assertEquals("[SESSION=2; path=/]", jar.loadForRequest(url).toString());
    }

    @Test
    public void urlDecoderDecodesRunsPlusAndKeepsBrokenEscapes() {
        // %XX runs decode as UTF-8 bytes, two per č or ě, and + becomes a space; a % with bad or
        // too few hex digits is kept as it is.
        assertEquals("čau světe", URLDecoder.decode("%C4%8Dau+sv%C4%9Bte"));
        assertEquals("100%zz", URLDecoder.decode("100%zz"));
        assertEquals("a%4", URLDecoder.decode("a%4"));
    }

    @Test
    public void preferencesRoundTrip() {
        // Each type is written and read under its own key; after wipeData a string reads as null
        // and a boolean as false.
        Context context = RuntimeEnvironment.getApplication();
        Preferences.writeToSettings(context, "name", "Jan");
        Preferences.writeToSettings(context, "points", 4);
        Preferences.writeToSettings(context, "proofed", true);
        assertEquals("Jan", Preferences.readStringFromSettings(context, "name"));
        assertEquals(4, Preferences.readIntFromSettings(context, "points"));
        assertTrue(Preferences.readBooleanFromSettings(context, "proofed"));
        Preferences.wipeData(context);
        assertNull(Preferences.readStringFromSettings(context, "name"));
        assertFalse(Preferences.readBooleanFromSettings(context, "proofed"));
    }
}
