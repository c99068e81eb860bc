/*
 * Stands in for the IM file server that message images and audio are uploaded to. A logged-in
 * user (the X-Gmacs-User header) POSTs a file's bytes to /upload/image or /upload/audio; the server
 * keeps them and answers the file's URL, on which it serves them back.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class ImServer {

    private static final String HOST = "im.example";
    /** "/file/<n>/<name>" -> bytes */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    static void register() {
        StandInServer.route(HOST, "/upload/", ImServer::upload);
        StandInServer.route(HOST, "/file/", ImServer::file);
    }

    private static void upload(HttpExchange ex) throws Exception {
        String kind = ex.getRequestURI().getPath().substring("/upload/".length());
        String user = ex.getRequestHeaders().getFirst("X-Gmacs-User");
        String name = StandInServer.query(ex).get("name");
        byte[] data = ex.getRequestBody().readAllBytes();
        if (user == null || user.isEmpty() || user.startsWith("null:")) {
            StandInServer.json(ex, 401, new JSONObject().put("code", 40101).put("message", "not logged in"));
        } else if (!kind.equals("image") && !kind.equals("audio")) {
            StandInServer.json(ex, 404, new JSONObject().put("code", 40400).put("message", "no such upload " + kind));
        } else if (data.length == 0 || name == null || name.isEmpty()) {
            StandInServer.json(ex, 400, new JSONObject().put("code", 40001).put("message", "empty file"));
        } else {
            String path = "/file/" + NEXT.getAndIncrement() + "/" + name;
            FILES.put(path, data);
            StandInServer.json(ex, 200, new JSONObject().put("code", 0).put("message", "ok")
                    .put("url", "https://" + HOST + path));
        }
    }

    private static void file(HttpExchange ex) throws Exception {
        byte[] data = FILES.get(ex.getRequestURI().getPath());
        if (data == null) {
            StandInServer.json(ex, 404, new JSONObject().put("code", 40400).put("message", "no such file"));
        } else {
            StandInServer.send(ex, 200, "application/octet-stream", data);
        }
    }
}
