/*
 * S3 stand-in: a small in-memory replacement for the Amazon S3 server, for running and testing
 * AdmS3 on a machine that cannot reach AWS. It is not Amazon's code. It keeps buckets, objects and
 * bucket policies in memory and answers the path-style requests AdmS3 sends; it checks no
 * signature, ACL or policy. Start it with: java stubs/s3/S3StandIn.java 9000
 */
package s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class S3StandIn {

    private final Map<String, Map<String, byte[]>> buckets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> policies = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts serving on 127.0.0.1; port 0 takes a free port. */
    public S3StandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        S3StandIn standIn = new S3StandIn(Integer.parseInt(args[0]));
        System.out.println("S3 stand-in on http://127.0.0.1:" + standIn.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(1);
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            String query = exchange.getRequestURI().getRawQuery();
            boolean policy = query != null && ("&" + query + "&").matches(".*&policy(=[^&]*)?&.*");
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, byte[]> objects = buckets.get(bucket);
            if (method.equals("PUT") && key.isEmpty() && !policy) {
                buckets.putIfAbsent(bucket, new ConcurrentHashMap<>());
                send(exchange, 200, null);
            } else if (objects == null) {
                error(exchange, "NoSuchBucket", path);
            } else if (policy && method.equals("PUT")) {
                // Any body is stored as the policy without parsing, unlike S3, which rejects a
                // document that is not a valid policy with MalformedPolicy.
                policies.put(bucket, body);
                send(exchange, 204, null);
            } else if (policy) {
                byte[] text = policies.get(bucket);
                if (text == null) {
                    error(exchange, "NoSuchBucketPolicy", path);
                } else {
                    send(exchange, 200, text);
                }
            } else if (method.equals("PUT")) {
                String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
                byte[] data = sha != null && sha.startsWith("STREAMING-") ? decodeChunks(body) : body;
                objects.put(key, data);
                exchange.getResponseHeaders().set("ETag", etag(data));
                String sse = exchange.getRequestHeaders().getFirst("x-amz-server-side-encryption");
                if (sse != null) {
                    exchange.getResponseHeaders().set("x-amz-server-side-encryption", sse);
                }
                send(exchange, 200, null);
            } else if (method.equals("DELETE")) {
                objects.remove(key);
                send(exchange, 204, null);
            } else {
                byte[] data = objects.get(key);
                if (data == null) {
                    error(exchange, "NoSuchKey", path);
                } else {
                    exchange.getResponseHeaders().set("ETag", etag(data));
                    send(exchange, 200, data);
                }
            }
        }
    }

    /** Decodes an aws-chunked body: "hex-size;chunk-signature=..." CRLF, data, CRLF, until size 0. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int end = pos;
            while (body[end] != '\r') {
                end++;
            }
            String header = new String(body, pos, end - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(body, end + 2, size);
            pos = end + 2 + size + 2;
        }
    }

    private static String etag(byte[] data) {
        try {
            return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, String code, String resource) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, 404, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + code + "</Message><Resource>/" + resource + "</Resource></Error>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** A null or empty body is sent as Content-Length 0. */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            exchange.getResponseBody().write(body);
        }
    }
}
