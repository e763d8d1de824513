/*
 * Stand-in for the servers that the SDK talks to, which cannot be had here: the config store,
 * the geolookup, the API's session/new and the S3 bucket of the log uploads. JDK only, on
 * 127.0.0.1, one line printed per request served.
 *
 *   java stubs/BackendStub.java PORT DATA_DIR UPLOAD_DIR
 *
 * DATA_DIR holds <key>.cloud.yaml (each app's config, served gzipped), apps.tsv (key, appId) and
 * geo.tsv (caller address, city, ISO country code). Uploads are stored under UPLOAD_DIR.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class BackendStub {

    private static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]*)\"");

    private static Path data;
    private static Path uploads;

    public static void main(String[] args) throws IOException {
        data = Path.of(args[1]);
        uploads = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", BackendStub::serve);
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.endsWith(".cloud.yaml.gz")) {
                Path yaml = data.resolve(path.substring(1, path.length() - ".gz".length()));
                if (!Files.isRegularFile(yaml)) {
                    answer(exchange, 404, "GET " + path + " (no config)", new byte[0]);
                    return;
                }
                ByteArrayOutputStream gzip = new ByteArrayOutputStream();
                try (OutputStream out = new GZIPOutputStream(gzip)) {
                    out.write(Files.readAllBytes(yaml));
                }
                answer(exchange, 200, "GET " + path, gzip.toByteArray());
            } else if (method.equals("POST") && path.equals("/lookup/")) {
                String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
                String[] place = table("geo.tsv").get(caller);
                String geo = place == null ? "{}" : String.format(
                        "{\"City\":{\"Names\":{\"en\":\"%s\"}},\"Country\":{\"IsoCode\":\"%s\"}}", place[1], place[2]);
                answer(exchange, 200, "POST /lookup/ from " + caller + ": " + geo, utf8(geo));
            } else if (method.equals("POST") && path.equals("/session/new")) {
                String json = new String(body, StandardCharsets.UTF_8);
                String key = null;
                // the session's own key is its last "key" field; custom values come before it
                for (Matcher m = KEY.matcher(json); m.find(); ) {
                    key = m.group(1);
                }
                String[] app = table("apps.tsv").get(key);
                String reply = app == null ? "{\"error\":\"unknown key\"}" : String.format(
                        "{\"appId\":\"%s\",\"id\":\"%s\",\"token\":\"%s\"}", app[1], hex(16), hex(32));
                answer(exchange, 200, "POST /session/new " + json + " -> " + reply, utf8(reply));
            } else if (method.equals("PUT") && path.startsWith("/emergenttmplogs/")) {
                // The body is written to disk, but the x-amz-meta- headers gathered below are only
                // printed, unlike S3, which stores user metadata with the object and returns it on
                // later reads.
                Path file = uploads.resolve(path.substring(1));
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                Map<String, String> meta = new TreeMap<>();
                exchange.getRequestHeaders().forEach((name, values) -> {
                    if (name.toLowerCase().startsWith("x-amz-meta-")) {
                        meta.put(name.toLowerCase(), String.join(",", values));
                    }
                });
                // A Content-MD5 request header, if present, is not checked here, unlike S3, which
                // rejects a PUT whose body does not match it.
                String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
                exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
                answer(exchange, 200, "PUT " + path + " " + body.length + " bytes " + meta, new byte[0]);
            } else {
                answer(exchange, 404, method + " " + path + " (not served)", new byte[0]);
            }
        } catch (Exception e) {
            System.out.println("failed: " + e);
        }
    }

    private static void answer(HttpExchange exchange, int code, String line, byte[] body) throws IOException {
        System.out.println(code + " " + line);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** A tab-separated file of DATA_DIR, by its first column. */
    private static Map<String, String[]> table(String name) throws IOException {
        Map<String, String[]> rows = new TreeMap<>();
        for (String line : Files.readAllLines(data.resolve(name))) {
            String[] row = line.split("\t");
            rows.put(row[0], row);
        }
        return rows;
    }

    private static String hex(int digits) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, digits);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
