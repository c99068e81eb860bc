/*
 * Stands in for the app server's upload-token call and for the upload (WOS) server. The token call
 * gives a user (the request's cookie) a token and a file id for one file of a bucket. The upload
 * server checks that token on every call, keeps what it is sent (a whole file, or the parts of a
 * sliced upload at their offsets, each checked against its sha) and serves the stored bytes back
 * on the access URL.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class UploadServer {

    /** The slice size that get_slicesize hands out. */
    private static final int SLICE_SIZE = 1 << 20;

    private static final SecureRandom RANDOM = new SecureRandom();
    /** token -> {bucket, fileId, cookie} */
    private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>();
    /** "/appId/bucket/fileId" -> bytes */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    /** A sliced upload: the file's bytes so far and the parts (offset -> part) still to come. */
    private static final class Session {
        String path;
        byte[] data;
        Map<Long, JSONObject> pending = new ConcurrentHashMap<>();
    }

    static void register() {
        for (String host : new String[]{"kfsbusiness.rentafen.com", "api.kfs.dev.rentafen.test"}) {
            StandInServer.route(host, "/weiliaoke/video/getWosToken.json", UploadServer::token);
        }
        for (String host : new String[]{"upload.example", "upload-test.example"}) {
            StandInServer.route(host, "/", UploadServer::upload);
            StandInServer.route(host, "/get_slicesize", (ex) -> StandInServer.json(ex, 200,
                    new JSONObject().put("code", 0).put("data", new JSONObject().put("slice_size", SLICE_SIZE))));
        }
    }

    /** GET ...?bucket=&filename= with the user's cookie: {"status":200,"result":{"token","fileId"}}. */
    private static void token(HttpExchange ex) throws Exception {
        Map<String, String> query = StandInServer.query(ex);
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || cookie.isEmpty()) {
            StandInServer.json(ex, 401, new JSONObject().put("status", 401).put("msg", "not logged in"));
        } else if (query.get("bucket") == null || query.get("filename") == null) {
            StandInServer.json(ex, 400, new JSONObject().put("status", 400).put("msg", "bucket and filename needed"));
        } else {
            String token = randomHex(), fileId = randomHex();
            TOKENS.put(token, new String[]{query.get("bucket"), fileId, cookie});
            StandInServer.json(ex, 200, new JSONObject().put("status", 200)
                    .put("result", new JSONObject().put("token", token).put("fileId", fileId)));
        }
    }

    /** POST /appId/bucket/fileId with a multipart form whose "op" names the call; GET serves a stored file. */
    private static void upload(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod())) {
            byte[] data = FILES.get(path);
            if (data == null) {
                error(ex, 404, -404, "no such file");
            } else {
                StandInServer.send(ex, 200, "application/octet-stream", data);
            }
            return;
        }
        String[] grant = TOKENS.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        String[] segments = path.split("/");
        if (grant == null) {
            error(ex, 401, -20, "token unknown or expired");
            return;
        }
        if (segments.length != 4 || !segments[2].equals(grant[0]) || !segments[3].equals(grant[1])) {
            error(ex, 403, -21, "the token is for another file");
            return;
        }
        Map<String, byte[]> form = multipart(ex);
        String op = text(form, "op");
        if ("upload_precheck".equals(op)) {
            precheck(ex, path, form);
        } else if ("upload".equals(op)) {
            byte[] data = form.get("file");
            if (data == null || !sha1(data, 0, data.length).equals(text(form, "sha"))) {
                error(ex, 400, -23, "the data does not match its sha");
            } else if ("1".equals(text(form, "insertOnly")) && FILES.containsKey(path)) {
                error(ex, 409, -25, "the file exists");
            } else {
                FILES.put(path, data);
                done(ex, path);
            }
        } else if ("upload_slice_data".equals(op)) {
            Session session = SESSIONS.get(String.valueOf(text(form, "session")));
            JSONObject part = session == null || !session.path.equals(path) ? null
                    : session.pending.get(Long.parseLong(text(form, "offset")));
            byte[] data = form.get("file");
            if (part == null || data == null || data.length != part.getLong("datalen")) {
                error(ex, 400, -26, "no such session or part");
            } else if (!sha1(data, 0, data.length).equals(text(form, "sha"))
                    || !part.getString("datasha").equals(text(form, "sha"))) {
                error(ex, 400, -23, "the data does not match its sha");
            } else {
                System.arraycopy(data, 0, session.data, (int) part.getLong("offset"), data.length);
                session.pending.remove(part.getLong("offset"));
                StandInServer.json(ex, 200, new JSONObject().put("code", 0).put("message", "ok"));
            }
        } else if ("upload_slice_finish".equals(op)) {
            Session session = SESSIONS.get(String.valueOf(text(form, "session")));
            if (session == null || !session.path.equals(path) || !session.pending.isEmpty()
                    || session.data.length != Long.parseLong(text(form, "filesize"))) {
                error(ex, 400, -27, "no such session, or parts missing");
            } else {
                SESSIONS.remove(text(form, "session"));
                FILES.put(path, session.data);
                done(ex, path);
            }
        } else {
            error(ex, 400, -24, "unknown op " + op);
        }
    }

    /**
     * The client's parts (offset, datalen, datasha) must cover filesize. A stored file with the same
     * parts is an all hit; otherwise the parts are asked for: in one request when slice_size is 0,
     * else one by one in a new session.
     */
    private static void precheck(HttpExchange ex, String path, Map<String, byte[]> form) throws Exception {
        long size = Long.parseLong(text(form, "filesize"));
        int sliceSize = Integer.parseInt(text(form, "slice_size"));
        JSONArray parts = new JSONArray(text(form, "uploadparts"));
        byte[] stored = FILES.get(path);
        boolean hit = stored != null && stored.length == size;
        long covered = 0;
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            if (part.getLong("offset") != covered) {
                break;
            }
            hit = hit && sha1(stored, (int) covered, (int) part.getLong("datalen")).equals(part.getString("datasha"));
            covered += part.getLong("datalen");
        }
        if (covered != size) {
            error(ex, 400, -22, "uploadparts do not cover filesize");
            return;
        }
        JSONObject data = new JSONObject().put("allhit", hit ? 1 : 0);
        if (hit) {
            data.put("access_url", accessUrl(ex, path));
        } else {
            data.put("slice_size", sliceSize).put("uploadparts", parts).put("session", "");
            if (sliceSize > 0) {
                Session session = new Session();
                session.path = path;
                session.data = new byte[(int) size];
                for (int i = 0; i < parts.length(); i++) {
                    session.pending.put(parts.getJSONObject(i).getLong("offset"), parts.getJSONObject(i));
                }
                String id = randomHex();
                SESSIONS.put(id, session);
                data.put("session", id);
            }
        }
        StandInServer.json(ex, 200, new JSONObject().put("code", 0).put("message", "ok").put("data", data));
    }

    private static void done(HttpExchange ex, String path) throws Exception {
        StandInServer.json(ex, 200, new JSONObject().put("code", 0).put("message", "ok")
                .put("data", new JSONObject().put("access_url", accessUrl(ex, path))));
    }

    private static String accessUrl(HttpExchange ex, String path) {
        return (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host") + path;
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws Exception {
        StandInServer.json(ex, status, new JSONObject().put("code", code).put("message", message));
    }

    /** The form's fields by name; ISO-8859-1 keeps every byte as one char. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> form = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head > 0 && name > 0 && name < head && part.endsWith("\r\n")) {
                form.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return form;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] data, int offset, int length) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(data, offset, length);
        return String.format("%040x", new BigInteger(1, digest.digest()));
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return String.format("%032x", new BigInteger(1, bytes));
    }
}
