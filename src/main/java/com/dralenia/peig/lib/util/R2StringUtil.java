package com.dralenia.peig.lib.util;

import java.net.URLEncoder;

public class R2StringUtil {
    public static final String URI_PREFIX = "dralenia://", URI_SUFFIX_WEB = "&web=1", HTTP_PREFIX = "http://",HTTPS_PREFIX="https://", R3_SUFFIX = "/AIM/services/R3"; // to niekoniecznie musi byc HTTP,mozna dodac do tej zmennnej i podmenic ifem

    public static String createQRString(String authId, String r3url, String binderId, String binderKey) {
        if (r3url != null) {
            try {
                // keep only the host part of the R3 URL
                int index = r3url.indexOf('?');
                if (index < 0) index = r3url.length();
                int indexSlash = r3url.indexOf("//");
                String host;
                String prefix = HTTP_PREFIX;
                if(index >= 0 && indexSlash >= 0) {
                    if (r3url.regionMatches(true, 0, HTTPS_PREFIX, 0, HTTPS_PREFIX.length())) {
                        prefix = HTTPS_PREFIX;
                    }
                    host = r3url.substring(indexSlash + 2, index);
                    index = host.indexOf('/');
                    if (index >= 0) host = host.substring(0, index);
                } else {
                    host = r3url;
                }
                r3url = prefix + host + R3_SUFFIX;
            } catch (Exception e) {
            }
        }
        String url = null;
        // A null authId makes URLEncoder.encode throw; the catch then leaves url null, so the
        // method returns null.
        try {
            String query = URI_PREFIX;
            query += "callback?authId=" + URLEncoder.encode(authId);
            if (r3url != null) {
                query += "&r3Url=" + URLEncoder.encode(r3url);
            }
            if (binderId !=  null) {
                query += "&bindingId=" + URLEncoder.encode(binderId);
            }
            if (binderKey != null) {
                query += "&bindingKey=" + URLEncoder.encode(binderKey);
            }
            url = query;
        } catch (Exception e) {
        }
        return url;
    }
}
