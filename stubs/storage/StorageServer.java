// Stand-in for the save storage server, which can't be had here: a small working server on 127.0.0.1.
// Run: java stubs/storage/StorageServer.java DIR PORT
// GET /NAME serves DIR/NAME; POST takes a multipart upload and stores its file under DIR by its file name.
// Agw-Auth must be the MD5 hex digest of the query (GET) or of the whole body (POST), else 403.
package storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("storage on 127.0.0.1:" + server.getAddress().getPort() + " in " + args[0]);
    }

    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(dir, exchange);
            } catch (Exception e) {
                reply(exchange, 500, e.toString());
            }
        });
        server.start();
        return server;
    }

    static void handle(File dir, HttpExchange exchange) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Agw-Auth");
        if ("GET".equals(exchange.getRequestMethod())) {
            String query = exchange.getRequestURI().getRawQuery();
            if (!md5((query == null ? "" : query).getBytes(StandardCharsets.UTF_8)).equals(auth)) {
                reply(exchange, 403, "bad signature");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            File file = new File(dir, path);
            if (path.contains("..") || !file.isFile()) {
                reply(exchange, 404, "no such file");
                return;
            }
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        } else if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!md5(body).equals(auth)) {
                reply(exchange, 403, "bad signature");
                return;
            }
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int headEnd = text.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text);
            String tail = "\r\n" + text.substring(0, Math.max(text.indexOf("\r\n"), 0)) + "--\r\n";
            if (headEnd < 0 || !name.find() || name.start() > headEnd || !text.endsWith(tail)) {
                reply(exchange, 400, "not a multipart upload");
                return;
            }
            File file = new File(dir, new File(name.group(1)).getName());
            Files.write(file.toPath(), Arrays.copyOfRange(body, headEnd + 4, body.length - tail.length()));
            reply(exchange, 200, "stored " + file.getName());
        } else {
            reply(exchange, 405, "GET or POST");
        }
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static void reply(HttpExchange exchange, int code, String text) throws IOException {
        reply(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
