/*
 * Extends the library's persistent cookie store. The addCookie override only forwards to the
 * parent, so storage behaves as in the parent class.
 */
package com.dralenia.peig.lib2;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.cookie.Cookie;

public class MyPersistentCookieStore extends PersistentCookieStore {
	
	public MyPersistentCookieStore(Context context) {
		super(context);
	}
	
	@Override
	public void addCookie(Cookie cookie) {
		super.addCookie(cookie);
	}

}
