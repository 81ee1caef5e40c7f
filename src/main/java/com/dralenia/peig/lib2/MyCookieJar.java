/*
 * Keeps cookies in memory for an OkHttp client. A cookie from a response replaces any stored
 * cookie with the same name, domain and path. Every request gets all unexpired cookies, whatever
 * its URL.
 */
package com.dralenia.peig.lib2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class MyCookieJar implements CookieJar {
    private List<Cookie> cookies;

    public MyCookieJar() {
        super();
        cookies = new ArrayList<Cookie>();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> valid = new ArrayList<Cookie>();
        long now = System.currentTimeMillis();
        // Expired cookies are skipped here but stay in the list.
        for (Cookie x : cookies)
            if (x.expiresAt() > now)
                valid.add(x);
        return valid;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> newcookies) {
        for (Cookie x : newcookies) {
            // Removal runs before the add, so only one cookie per name, domain and path remains.
            for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
                Cookie old = it.next();
                if (old.name().equals(x.name()) && old.domain().equals(x.domain()) && old.path().equals(x.path()))
                    it.remove();
            }
            cookies.add(x);
        }
    }
}
