/*
 * Tests NetUtils GET and POST, IOUtils file writers and IOUtils.isEmpty against an echo server
 * that is rebuilt for every test.
 */
package com.bribeno.rc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String url;

    /** /echo answers "method|X-Test header|body"; any other path is a 404. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, and url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("X-Test") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getAndPostSendHeadersAndBody() {
        Map<String, String> heads = new HashMap<String, String>();
        heads.put("X-Test", "v");
        // The assertions expect each NetUtils response to end with the platform line separator,
        // even when the echoed body is empty.
        String nl = System.getProperty("line.separator");

        assertEquals("GET|v|" + nl, NetUtils.get(url + "/echo", heads));
        // The Cyrillic and check-mark body checks that the request and response both round-trip as
        // UTF-8.
        assertEquals("POST|v|код ✓" + nl, NetUtils.post(url + "/echo", heads, "код ✓"));
        // A 404 must come back as an empty string, not as an exception.
        assertEquals("", NetUtils.post(url + "/missing", heads, "x"));
    }

    @Test
    public void urlToFileAndAssetToFileWriteTheBytes() throws Exception {
        File fromUrl = tmp.newFile();
        File fromAsset = tmp.newFile();

        IOUtils.urlToFile(url + "/echo", fromUrl);
        IOUtils.assetToFile(RuntimeEnvironment.getApplication(), "rewards.txt", fromAsset);

        // urlToFile sends no X-Test header, so the echo shows "null". The file gets the bytes
        // exactly, with no line separator added.
        assertEquals("GET|null|", new String(Files.readAllBytes(fromUrl.toPath()), StandardCharsets.UTF_8));
        // The asset's bytes are copied unchanged, including its trailing newline.
        assertEquals("reward list\n", new String(Files.readAllBytes(fromAsset.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void isEmpty() {
        // Both null and the empty string count as empty.
        assertTrue(IOUtils.isEmpty(null));
        assertTrue(IOUtils.isEmpty(""));
        assertFalse(IOUtils.isEmpty("a"));
    }
}
