// Stand-in for the exchange-code server behind ZrcAgent's ZRC_URL, which can't be had here.
// Run: java stubs/ZrcServer.java [codes file]. It serves POST /exchangeCode/useExchangeCode on
// 127.0.0.1:7800 and reads uid and code from the form body. The codes file (stubs/codes.properties
// by default) maps each code to what it grants: a known code answers {"code":0,"data":...} the
// first time it is used, an unknown or already used code answers code 1 with a msg.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ZrcServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "stubs/codes.properties");
        System.out.println("exchange-code server on http://127.0.0.1:7800");
    }

    public static HttpServer start(String codesFile) throws IOException {
        Properties codes = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(codesFile), UTF_8)) {
            codes.load(reader);
        }
        Set<String> used = new HashSet<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 7800), 0);
        server.createContext("/exchangeCode/useExchangeCode", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
                }
            }
            String code = form.get("code");
            String data = code == null ? null : codes.getProperty(code);
            String answer;
            if (data == null) {
                answer = "{\"code\":1,\"msg\":\"unknown code\"}";
            } else if (!used.add(code)) {
                answer = "{\"code\":1,\"msg\":\"code already used\"}";
            } else {
                answer = "{\"code\":0,\"data\":\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
            }
            System.out.println("uid " + form.get("uid") + ", code " + code + ": " + answer);
            byte[] body = answer.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
