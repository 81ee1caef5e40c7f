/*
 * Tests the HTTP2 client against a local nghttpd process that serves a temporary directory holding
 * one index.html. Each test calls _connect with a URL, then _write on stream 0 to send a request
 * and get back a stream number. It drains that stream with _read through readAll, then checks the
 * :status header with _get. A negative result from _connect or _write means failure. Teardown
 * deletes the client and stops the process, so no test reuses another's server.
 */
package com.telrolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The binding through the native library of stubs/http2, against Debian's nghttpd. */
public class HTTP2Test {

    private Path www;
    private Process nghttpd;
    /**
     * JUnit 4 makes a new test instance per test method, so each test gets a fresh client.
     */
    private final HTTP2 http2 = new HTTP2();

    @Before
    public void files() throws Exception {
        www = Files.createTempDirectory("www");
        Files.writeString(www.resolve("index.html"), "<h1>Hello over HTTP/2</h1>");
    }

    @After
    public void stop() {
        http2.delete();
        // Stays null when a test fails before starting a server.
        if (nghttpd != null) nghttpd.destroy();
    }

    private static int freePort() throws java.io.IOException {
        // Port 0 lets the OS pick a free port; closing the socket frees it again for nghttpd, or
        // leaves it closed for the connection-refused case in errors.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Starts nghttpd on a free port with the given options and waits until it listens. */
    private int nghttpd(String... options) throws Exception {
        int port = freePort();
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of("nghttpd", "-d", www.toString()));
        command.addAll(java.util.List.of(options));
        // Puts the port right after "-d dir", ahead of the options, so the key and certificate
        // given as options land after the port as nghttpd's positional arguments.
        command.add(3, String.valueOf(port));
        // Discarding the output keeps the child from blocking on a full, unread pipe.
        nghttpd = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls about 5 seconds (100 tries, 50 ms apart) until a TCP connect succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                return port;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("nghttpd did not start");
    }

    private byte[] readAll(int stream) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The small buffer forces several reads: the 26-byte page arrives as 7, 7, 7 and 5 bytes,
        // then 0.
        byte[] buffer = new byte[7];
        int n;
        while ((n = http2._read(stream, buffer)) > 0) body.write(buffer, 0, n);
        // Separates a clean end of stream (0) from an error (negative) that also ends the loop.
        assertEquals(0, n);
        return body.toByteArray();
    }

    @Test
    public void getReturnsTheServedFile() throws Exception {
        int port = nghttpd("--no-tls");
        assertEquals(0, http2._connect("http://localhost:" + port + "/index.html"));
        int stream = http2._write(0, new byte[0]);
        assertTrue(stream > 0);
        assertArrayEquals(Files.readAllBytes(www.resolve("index.html")), readAll(stream));
        assertEquals("200", http2._get(":status"));
        assertEquals(0, http2._disconnect());
    }

    @Test
    public void errors() throws Exception {
        assertTrue(http2._connect("http://no-such-host.invalid/") < 0);
        assertTrue(http2._connect("http://localhost:" + freePort() + "/") < 0);
        assertTrue(http2._write(0, new byte[0]) < 0);

        int port = nghttpd("--no-tls", "--echo-upload");
        assertEquals(0, http2._connect("http://localhost:" + port + "/"));
        // Changes the path of the next request on the same connection.
        http2._set(":path", "/missing.html");
        readAll(http2._write(0, new byte[0]));
        assertEquals("404", http2._get(":status"));
        byte[] upload = "points=4".getBytes(StandardCharsets.UTF_8);
        // With --echo-upload nghttpd sends the request body back, so the body must round-trip
        // unchanged.
        assertArrayEquals(upload, readAll(http2._write(0, upload)));
        assertEquals("200", http2._get(":status"));
    }

    @Test
    public void tlsWithTheCertificateThatSslCertFileNames() throws Exception {
        // SSL_CERT_FILE must be set; the test overwrites that file with a fresh self-signed
        // certificate, relying on the client to read its trusted certificates from there.
        Path cert = Path.of(System.getenv("SSL_CERT_FILE")), key = www.resolve("key.pem");
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost", "-keyout", key.toString(),
                "-out", cert.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, openssl.waitFor());
        int port = nghttpd(key.toString(), cert.toString());
        assertTrue(http2._connect("https://127.0.0.1:" + port + "/index.html") < 0); // not the certificate's name
        assertEquals(0, http2._connect("https://localhost:" + port + "/index.html"));
        assertArrayEquals(Files.readAllBytes(www.resolve("index.html")), readAll(http2._write(0, new byte[0])));
        assertEquals("200", http2._get(":status"));
    }
}
