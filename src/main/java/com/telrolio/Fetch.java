package com.telrolio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Example of the HTTP2 binding: fetches the URL given on the command line over HTTP/2
 * and prints the response's status and body.
 */
public class Fetch {

    public static void main(String[] args) {
        HTTP2 http2 = new HTTP2();
        if (http2._connect(args[0]) != 0) {
            System.err.println("cannot connect to " + args[0]);
            System.exit(1);
        }
        int stream = http2._write(0, new byte[0]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = http2._read(stream, buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        System.out.println(":status " + http2._get(":status"));
        System.out.println(body.toString(StandardCharsets.UTF_8));
        http2._disconnect();
        http2.delete();
        System.exit(n < 0 ? 1 : 0);
    }
}
