/*
 * Exercises NetUtils and IOUtils against a loopback HTTP server that is started fresh before each
 * test and stopped after it. The echo handler reflects the request back, so each assertion can
 * check the method, the header and the body that NetUtils actually sent. The HTTPS test builds its
 * own TLS context from a keystore generated at run time, and the last tests cover file writing and
 * empty-string checks.
 */
package com.bribeno.rc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
    /**
     * The JUnit rule gives each test its own directory and deletes it once the test finishes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String url;

    /** /echo answers "method|X-Test header|body"; any other path is a 404. */
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // When X-Test is absent, getFirst returns null and the concatenation prints it as
            // "null", which the urlToFile assertion relies on.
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
        // A zero delay stops the server at once, so the next setUp binds a new one.
        server.stop(0);
    }

    @Test
    public void getAndPostSendHeadersAndBody() {
        Map<String, String> heads = new HashMap<String, String>();
        heads.put("X-Test", "v");
        // The get and post assertions expect the returned text to end with the platform line
        // separator.
        String nl = System.getProperty("line.separator");

        assertEquals("GET|v|" + nl, NetUtils.get(url + "/echo", heads));
        // The non-ASCII body checks that post sends UTF-8 and reads it back unchanged.
        assertEquals("POST|v|код ✓" + nl, NetUtils.post(url + "/echo", heads, "код ✓"));
        // No context is registered for /missing, so the server answers 404, and the expected
        // result is an empty string.
        assertEquals("", NetUtils.post(url + "/missing", heads, "x"));
    }

    /** A chunked HTTPS answer has no Content-Length, so getContentLength() is -1. */
    @Test
    public void httpsGetReadsABodyWithoutContentLength() throws Exception {
        File store = new File(tmp.getRoot(), "tls.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storepass", "secret", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the client accepts the server's
        // self-signed certificate.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // This replaces the JVM-wide default factory for every later HttpsURLConnection.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/chunked", exchange -> {
            // A length of 0 makes the server use chunked transfer encoding.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        https.start();
        try {
            assertEquals("ok" + System.getProperty("line.separator"), NetUtils.get(
                    "https://127.0.0.1:" + https.getAddress().getPort() + "/chunked", new HashMap<String, String>()));
        } finally {
            // Running this in finally stops the server even when the assertion fails.
            https.stop(0);
        }
    }

    @Test
    public void urlToFileAndAssetToFileWriteTheBytes() throws Exception {
        File fromUrl = tmp.newFile();
        File fromAsset = tmp.newFile();

        IOUtils.urlToFile(url + "/echo", fromUrl);
        IOUtils.assetToFile(RuntimeEnvironment.getApplication(), "rewards.txt", fromAsset);

        // urlToFile sends no X-Test header, and, unlike get, the file gets no trailing line
        // separator.
        assertEquals("GET|null|", new String(Files.readAllBytes(fromUrl.toPath()), StandardCharsets.UTF_8));
        assertEquals("reward list\n", new String(Files.readAllBytes(fromAsset.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void isEmpty() {
        // null and "" both count as empty.
        assertTrue(IOUtils.isEmpty(null));
        assertTrue(IOUtils.isEmpty(""));
        assertFalse(IOUtils.isEmpty("a"));
    }
}
