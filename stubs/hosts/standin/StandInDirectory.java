// Stand-in for the LFL Directory (https://directory.example/directory/list.php), a server that
// can't be had here. It serves schema lfl-directory-v2 from a JSON data file over HTTPS on this
// machine, filtering by q and paging by limit and offset. The JVM reaches it through
// jdk.net.hosts.file (stubs/hosts/hosts) and trusts the self-signed certificate made at start.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInDirectory {
    private static final char[] PASSWORD = "standin".toCharArray();
    private final HttpsServer server;

    private StandInDirectory(HttpsServer server) { this.server = server; }

    /** Serves the instances array of the data file on 127.0.0.1:443 until stop. */
    public static StandInDirectory start(Path data) throws Exception {
        // One certificate a JVM, made at the first start: the JVM trusts it from then on.
        String made = System.getProperty("javax.net.ssl.trustStore");
        File store = made != null && made.contains("standin-directory") ? new File(made) : null;
        if (store == null) {
            store = File.createTempFile("standin-directory", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "directory", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=directory.example", "-ext", "SAN=dns:directory.example", "-validity", "30",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(store)) { keys.load(input, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/directory/list.php", exchange -> {
            byte[] body;
            int status = 200;
            try {
                body = list(data, exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            } catch (Exception error) {
                status = 500;
                body = "{\"ok\":false}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return new StandInDirectory(server);
    }

    static String list(Path data, URI uri) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int limit = Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("limit", "100"))));
        int offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
        JSONArray rows = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8))
                .getJSONArray("instances");
        JSONArray matching = new JSONArray();
        for (int index = 0; index < rows.length(); index++)
            if (rows.getJSONObject(index).optString("domain").toLowerCase(Locale.ROOT).contains(q))
                matching.put(rows.getJSONObject(index));
        JSONArray page = new JSONArray();
        for (int index = offset; index < Math.min(matching.length(), offset + limit); index++)
            page.put(matching.get(index));
        return new JSONObject().put("ok", true).put("schema", "lfl-directory-v2").put("instances", page)
                .put("query", new JSONObject().put("q", q).put("limit", limit).put("offset", offset))
                .put("has_more", offset + limit < matching.length()).toString();
    }

    public void stop() { server.stop(0); }
}
