/*
 * Stand-in for the remote configuration server (a spreadsheet's JSON feed that cannot be reached
 * here): serves a key/value file as {"feed":{"entry":[{"gsx$key":{"$t":k},"gsx$value":{"$t":v}}]}}
 * on a free loopback port. The start command and tests point AppStrings.productsSpreadsheetUrl at
 * url().
 */
package feedserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FeedServer {

    private final HttpServer server;
    private final Properties values = new Properties();

    public FeedServer(File dataFile) throws IOException {
        try (InputStream in = new FileInputStream(dataFile)) {
            values.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = feed().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The values served from now on; a test may change or remove keys. */
    public Properties values() {
        return values;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/feed";
    }

    public void stop() {
        server.stop(0);
    }

    private String feed() {
        try {
            JSONArray entries = new JSONArray();
            for (String key : values.stringPropertyNames()) {
                entries.put(new JSONObject()
                        .put("gsx$key", new JSONObject().put("$t", key))
                        .put("gsx$value", new JSONObject().put("$t", values.getProperty(key))));
            }
            return new JSONObject().put("feed", new JSONObject().put("entry", entries)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
