/*
 * STAND-IN for the app's upload server (GalloperApiService, base URL https://api.example/), which
 * can't be had here. Plain JDK, no framework. It takes the multipart/form-data POST that
 * UploadRideWorker sends, checks that the part "file" is gzip of a JSON ride export
 * (RideExportPayload's keys), stores it under the given folder and answers as UploadResponseDto
 * reads it; refusals answer 4xx as UploadErrorDto reads them. The README names it.
 *
 * Run: java stubs/upload-server/uploadserver/UploadServer.java <port> <storage folder> [authorization header]
 * With the third argument, uploads whose Authorization header differs are refused with 401.
 */
package uploadserver;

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
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class UploadServer {
    /** The path GalloperApiService.uploadDataset posts to. */
    public static final String UPLOAD_PATH = "/api/v1/datasets/upload";

    private static final String[] EXPORT_KEYS = {
        "schema_version", "ride_uuid", "created_at_ms", "started_at_ms", "ended_at_ms", "duration_sec",
        "breed", "rider_level", "initial_ground", "sample_count", "motion_values", "ground_changes", "gait_marks",
    };
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_PART = Pattern.compile(
            "Content-Disposition:\\s*form-data;\\s*name=\"file\";\\s*filename=\"([A-Za-z0-9._-]+)\\.json\\.gz\"",
            Pattern.CASE_INSENSITIVE);

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("Upload server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the loopback address; port 0 picks a free one. */
    public static HttpServer start(int port, Path storage, String authorization) throws IOException {
        Files.createDirectories(storage);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(UPLOAD_PATH, exchange -> {
            try {
                handle(exchange, storage, authorization);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path storage, String authorization) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            error(exchange, 405, "only POST is accepted");
            return;
        }
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "not authorized");
            return;
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundary.find()) {
            error(exchange, 400, "expected multipart/form-data");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // Every part starts after a delimiter; the body's first one has no leading CRLF.
        byte[] padded = new byte[body.length + 2];
        padded[0] = '\r';
        padded[1] = '\n';
        System.arraycopy(body, 0, padded, 2, body.length);
        for (int at = indexOf(padded, delimiter, 0); at >= 0; ) {
            int headersStart = at + delimiter.length + 2;
            int next = indexOf(padded, delimiter, headersStart);
            int headersEnd = indexOf(padded, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            Matcher file = FILE_PART.matcher(new String(padded, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8));
            if (file.find()) {
                store(exchange, storage, file.group(1), Arrays.copyOfRange(padded, headersEnd + 4, next));
                return;
            }
            at = next;
        }
        error(exchange, 400, "no part \"file\" named <ride uuid>.json.gz");
    }

    private static void store(HttpExchange exchange, Path storage, String rideUuid, byte[] gzip) throws IOException {
        String json;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException notGzip) {
            error(exchange, 400, "file is not gzip");
            return;
        }
        boolean export = json.startsWith("{") && json.endsWith("}")
                && json.contains("\"ride_uuid\":\"" + rideUuid + "\"");
        for (String key : EXPORT_KEYS) {
            export &= json.contains("\"" + key + "\":");
        }
        if (!export) {
            error(exchange, 400, "file is not a JSON ride export of " + rideUuid);
            return;
        }
        Files.write(storage.resolve(rideUuid + ".json.gz"), gzip);
        respond(exchange, 200, "{\"status\":\"stored\",\"id\":\"" + rideUuid + "\",\"size\":" + gzip.length + "}");
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        respond(exchange, code, "{\"error\":\"" + message.replace("\"", "\\\"") + "\"}");
    }

    private static void respond(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
