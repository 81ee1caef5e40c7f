package com.dralenia.peig.lib.util;

import java.io.UnsupportedEncodingException;

public class URLDecoder {
/**
 * Decodes the passed in {@code String} using the encoding {@code
 * UTF-8}
 * 
 * @param string the encoded string
 * @return the decoded version, or the passed in string if decoding is not possible
 */
    public static String decode(String string) {
        try {
            return decode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        return string;
    }

    /**
     * Decodes the passed in {@code String} using the specified encoding.
     * 
     * @param string the encoded string
     * @param enc the name of the encoding to use
     * @return the decoded version
     * @throws UnsupportedEncodingException if the specified encoding is not
     *         supported
     */
    public static String decode(String string, String enc)
            throws UnsupportedEncodingException {
        byte buf[] = null;

        string = string.replace('+', ' ');
        int i = 0, x = 0, mark = 0, length = string.length();
        StringBuilder result = new StringBuilder(length);

        while ((mark = string.indexOf('%', x)) >= 0) {
            result.append(string.substring(x, mark));
            x = mark;

            // find the end of the run of %xx escapes
            while (mark + 2 < length && string.charAt(mark) == '%' ) {
                mark += 3;
            }

            if (buf==null || buf.length<(mark - x) / 3) buf = new byte[(mark - x) / 3];
            i=0;

            while (x < mark) {
                try {
                   buf[i] = (byte) Integer.parseInt(string.substring(x + 1, x + 3), 16);
                   i++;
                   x += 3;
                } catch (NumberFormatException e) {
                      break;
                }
            }
            
            result.append(new String(buf, 0, i, enc));
            
            if (x < length && string.charAt(x) == '%') {
               result.append('%');
               x++;
            }
        }

        if (x < string.length()) {
           result.append(string.substring(x));
        }        
        
        return result.toString();
    }
}
