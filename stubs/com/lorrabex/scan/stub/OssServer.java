/*
 * Stand-in for Aliyun OSS, the object storage the app uploads pictures to, which can't be had here: a
 * small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that keeps objects in memory. PUT
 * /bucket/key stores the body when the request is signed (OSS signature version 1, HMAC-SHA1) with the
 * access key the server was made with; GET /bucket/key serves a stored object back. Errors answer with
 * OSS's XML error body. Point the app's OssService at it with the setting oss.endpoint.
 * Start: main(port [keyId keySecret]), or start(port) in tests (0 picks a free port; the port is returned), stop().
 */
package com.lorrabex.scan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssServer {

    private final String keyId;
    private final String keySecret;
    /** Stored objects by "bucket/key". */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private HttpServer httpServer;

    public OssServer(String keyId, String keySecret) {
        this.keyId = keyId;
        this.keySecret = keySecret;
    }

    /** Starts on 127.0.0.1:port (0: a free port) and returns the port. */
    public int start(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    /** The stored object's bytes, or null; name is "bucket/key". */
    public byte[] object(String name) {
        return objects.get(name);
    }

    public int objectCount() {
        return objects.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().replaceFirst("^/", "");
            String method = exchange.getRequestMethod();
            if (!name.contains("/") || name.endsWith("/")) {
                error(exchange, 400, "InvalidObjectName", "No bucket and object key in " + name);
            } else if ("PUT".equals(method)) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String refusal = checkSignature(exchange, name);
                if (refusal != null) {
                    error(exchange, 403, "SignatureDoesNotMatch", refusal);
                    return;
                }
                objects.put(name, body);
                exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
                send(exchange, 200, new byte[0]);
            } else if ("GET".equals(method)) {
                byte[] object = objects.get(name);
                if (object == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(exchange, 200, object);
            } else {
                error(exchange, 405, "MethodNotAllowed", method);
            }
        } finally {
            exchange.close();
        }
    }

    /** Null when the Authorization header is "OSS keyId:signature" over the request as OSS signs it. */
    private String checkSignature(HttpExchange exchange, String name) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String prefix = "OSS " + keyId + ":";
        if (authorization == null || !authorization.startsWith(prefix)) {
            return "Unknown or missing access key";
        }
        StringBuilder toSign = new StringBuilder(exchange.getRequestMethod()).append('\n');
        for (String header : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String value = exchange.getRequestHeaders().getFirst(header);
            toSign.append(value == null ? "" : value.trim()).append('\n');
        }
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String lower = header.getKey().toLowerCase();
            if (lower.startsWith("x-oss-")) {
                ossHeaders.put(lower, header.getValue().get(0).trim());
            }
        }
        ossHeaders.forEach((k, v) -> toSign.append(k).append(':').append(v).append('\n'));
        toSign.append('/').append(name);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(keySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
            return authorization.substring(prefix.length()).equals(expected) ? null : "The request signature does not match";
        } catch (GeneralSecurityException e) {
            return e.toString();
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>stand-in</RequestId>\n  <HostId>127.0.0.1</HostId>\n</Error>\n";
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, status, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1 && args.length != 3) {
            System.err.println("usage: OssServer PORT [ACCESS_KEY_ID ACCESS_KEY_SECRET]");
            System.exit(2);
        }
        OssServer server = args.length == 3 ? new OssServer(args[1], args[2]) : new OssServer("stand-in-key", "stand-in-secret");
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("OssServer listening on http://127.0.0.1:" + port + "/");
    }
}
