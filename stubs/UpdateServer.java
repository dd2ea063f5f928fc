/*
 * Stand-in for the update server, which this project can't have: a small working replacement
 * for /tvapi/checkupdates.php that offers the packs in a folder. The shell reaches it through the
 * JVM's proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * Run: java stubs/UpdateServer.java PORT DIR
 * DIR holds encoded packs named by version: "2" is offered as a plain update, "3.force" as a forced one.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tvapi/checkupdates.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            int keyAt = query.lastIndexOf("&key=");
            String body = query.substring(0, Math.max(keyAt, 0));
            String sign = md5((md5((exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath())
                    .getBytes(StandardCharsets.UTF_8)) + body).getBytes(StandardCharsets.UTF_8));
            String rows = "";
            if (keyAt >= 0 && query.substring(keyAt + 5).equals(sign)) {
                int current = Integer.parseInt(param(body, "currentVersion"));
                File newest = null;
                for (File pack : dir.listFiles()) {
                    if (version(pack) > current && (newest == null || version(pack) > version(newest))) {
                        newest = pack;
                    }
                }
                if (newest != null) {
                    rows = String.format("{\"version\":%d,\"url\":\"http://127.0.0.1:%d/packs/%s\",\"md5\":\"%s\",\"force\":%b}",
                            version(newest), port, newest.getName(), md5(Files.readAllBytes(newest.toPath())),
                            newest.getName().endsWith(".force"));
                }
            }
            System.out.println("checkupdates " + query + " -> " + (rows.isEmpty() ? "no rows" : rows));
            send(exchange, ("{\"rows\":[" + rows + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/packs/", exchange -> {
            File pack = new File(dir, exchange.getRequestURI().getPath().substring("/packs/".length()));
            System.out.println("download " + pack);
            send(exchange, Files.readAllBytes(pack.toPath()));
        });
        server.start();
        System.out.println("update server on 127.0.0.1:" + port + ", packs in " + dir);
    }

    private static int version(File pack) {
        return Integer.parseInt(pack.getName().replace(".force", ""));
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "0";
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, byte[] data) throws IOException {
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
