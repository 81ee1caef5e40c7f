/*
 * Returns the value of the first cookie in the store whose name exactly matches cookieName, or
 * null.
 */
package com.dralenia.peig.lib2;

import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.List;

public class CookieStoreHelper {
    public static String get(CookieStore cookies, String cookieName) {
         List<Cookie> cookieList = cookies.getCookies();
         String retCookie = null;

         for (Cookie cookie : cookieList) {
             // The loop stops at the first match, so when two cookies share a name, the earlier
             // one in the store's list wins.
             if (cookie.getName().equals(cookieName)) {
                 retCookie = cookie.getValue();
                 break;
             }
         }

         return retCookie;
    }
}
