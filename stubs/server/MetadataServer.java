/*
 * Stand-in for the SDK's metadata and upload server, for local runs and tests. It is not SDK code.
 *
 * Run: java stubs/server/MetadataServer.java PORT METADATA_FILE [UPLOAD_LOG]
 * Listens on 127.0.0.1:PORT only (PORT 0: a free port, printed at start).
 * Point the SDK at it with -Dsdk.server.url=http://127.0.0.1:PORT (see DebugFlags).
 *  - GET  /apps/{key}/config|summary|details : the metadata file (read anew each time; "${server}" in it becomes
 *    this server's address, so the file can name it as the upload address).
 *  - POST anything : the body (gunzipped when gzip) is printed and appended as one line to UPLOAD_LOG
 *    (default: uploads.log beside the metadata file); answers 200 {}.
 * Every request is printed, so a run shows what the SDK asked for and sent.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.zip.GZIPInputStream;

public class MetadataServer {
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java MetadataServer.java PORT METADATA_FILE [UPLOAD_LOG]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path metadata = Paths.get(args[1]);
        Path log = args.length > 2 ? Paths.get(args[2]) : metadata.toAbsolutePath().resolveSibling("uploads.log");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String self = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try {
                handle(exchange, metadata, log, self);
            } catch (Exception e) {
                System.out.println("error: " + e);
                send(exchange, 500, "{}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("metadata server on " + self + ", metadata " + metadata + ", uploads to " + log);
    }

    private static void handle(HttpExchange exchange, Path metadata, Path log, String self) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().toString();
        System.out.println(method + " " + path + " " + exchange.getRequestHeaders().entrySet());
        if (method.equals("POST") || method.equals("PUT")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 1 && (body[0] & 0xFF) == 0x1f && (body[1] & 0xFF) == 0x8b) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            String text = new String(body, StandardCharsets.UTF_8).replace('\n', ' ');
            String line = System.currentTimeMillis() + " " + path + " " + text + "\n";
            Files.write(log, line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.println("uploaded (" + body.length + " bytes): " + text);
            send(exchange, 200, "{}");
            return;
        }
        if (!method.equals("GET") || !path.startsWith("/apps/")) {
            send(exchange, 404, "{}");
            return;
        }
        String content = new String(Files.readAllBytes(metadata), StandardCharsets.UTF_8).replace("${server}", self);
        send(exchange, 200, content);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
