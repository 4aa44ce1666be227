/*
 * Stand-in for the two maker-lookup services that MainActivity.getMobileName calls over https:
 * the quoted-string service and the IEEE registry query. One small HTTPS server answers both from
 * Debian's ieee-data OUI list by the first three octets of the MAC. It serves on 127.0.0.1:443
 * with the certificate that stubs/lan.sh makes; the JVM's hosts file points both names here.
 */
package makerlookup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MakerLookupServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final Map<String, String> makers = new HashMap<>();
    private HttpsServer server;

    public MakerLookupServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("/usr/share/ieee-data/oui.csv"))) {
            List<String> fields = fields(line);
            if (fields.size() > 2) {
                makers.put(fields.get(1), fields.get(2));
            }
        }
    }

    public MakerLookupServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/lan/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/GetMacManufacturer.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, quoted(oui(exchange, "mac")));
            }
        });
        server.createContext("/RST/standards-ra-web/rest/assignments/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, registry(oui(exchange, "text")));
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The quoted-string service: the maker is the third quoted string; no quoted string at all
     * when the maker is unknown.
     */
    protected String quoted(String oui) throws IOException {
        String maker = makers.get(oui);
        return maker == null ? "{}" : "{\"code\":0,\"manufacturer\":" + new JsonPrimitive(maker) + "}";
    }

    /**
     * The registry query: data.hits[].organizationName, no hits when the maker is unknown.
     */
    protected String registry(String oui) throws IOException {
        JsonArray hits = new JsonArray();
        if (makers.containsKey(oui)) {
            JsonObject hit = new JsonObject();
            hit.addProperty("organizationName", makers.get(oui));
            hits.add(hit);
        }
        JsonObject data = new JsonObject();
        data.add("hits", hits);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply.toString();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The first six hex digits of the MAC in the query parameter, in upper case.
     */
    private static String oui(HttpExchange exchange, String name) {
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                String hex = pair.substring(name.length() + 1).replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
                return hex.substring(0, Math.min(6, hex.length()));
            }
        }
        return "";
    }

    /**
     * The fields of a CSV line; a quoted field may hold commas and doubled quotes.
     */
    private static List<String> fields(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                field.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }
}
