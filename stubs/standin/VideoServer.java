/*
 * Stands in for the CDN that serves the videos the app plays (cdn.example): it keeps the file put
 * to a path (PUT), serves it back whole or from a byte range (GET with Range, HEAD), and forgets it
 * on DELETE.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VideoServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** path -> bytes */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    static void register() {
        StandInServer.route("cdn.example", "/", VideoServer::handle);
    }

    private static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if ("PUT".equals(method)) {
            FILES.put(path, ex.getRequestBody().readAllBytes());
            StandInServer.send(ex, 201, "text/plain", new byte[0]);
            return;
        }
        if ("DELETE".equals(method)) {
            StandInServer.send(ex, FILES.remove(path) == null ? 404 : 204, "text/plain", new byte[0]);
            return;
        }
        byte[] data = FILES.get(path);
        if (data == null) {
            StandInServer.send(ex, 404, "text/plain", ("no file " + path).getBytes());
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        int status = 200;
        int start = 0;
        int end = data.length;
        if (m != null && m.matches()) {
            start = Integer.parseInt(m.group(1));
            end = m.group(2).isEmpty() ? data.length : Math.min(data.length, Integer.parseInt(m.group(2)) + 1);
            if (start >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                StandInServer.send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + data.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        if ("HEAD".equals(method)) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(end - start));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        StandInServer.send(ex, status, "video/mp4", Arrays.copyOfRange(data, start, end));
    }
}
