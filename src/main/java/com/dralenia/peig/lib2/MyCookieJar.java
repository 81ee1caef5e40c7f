package com.dralenia.peig.lib2;

import java.util.ArrayList;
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
    public List<Cookie> loadForRequest(HttpUrl url) {
        return cookies != null ? cookies : new ArrayList<Cookie>();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> newcookies) {
        for (Cookie x : newcookies)
            cookies.add(x);
    }
}
