/*
 * Stands in for the web container's update host. It serves each workspace as published, starting
 * from the app's own copy in src/main/assets: GET <workspace>/index is the index of its files
 * (home, version, md5 and size of each file, manifest), encrypted with the private half of the
 * key pair whose public half the app holds (common.utils.Rsa); GET <workspace>/<file> is a file.
 * PUT <workspace>/<file> publishes a changed file and raises the version.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public final class KolkieServer {

    static final String HOST = "pages.example";
    static final String PREFIX = "/kolkie/";
    /** The private half of the index key (PKCS#8, Base64). */
    private static final String PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDZcGz4+uTyUnQqUtaat6kTmz0bWZJg3vPXDqscJSKry8UjM2nA1vhFlPlIrZYI6HyV8pTuq7oOy5DNEeOOwz0aNQ2I8oegtx7OFtjN9HDczx0R0QHqm8JPKOgZ/JcPnekT/RdKaSWL0pUrZHgV9zPavARq8SF4GCa1p5TTMzKsZI4RAwH507vTE+4wDXduilCwalnZ5tto1Ek2+DQLqHQjoPA/x9YVjTTc/Awh4K4KUDUMEwGALZpafsqirj98A+ki3QRnjOg3TWQ19lJDMQ/+lVbeJRkt0n+sX/ao/Mn5xv+w8ziSsHYI+dfFmZiQlIlK4fE4xCwPgUA83FPoBQ69AgMBAAECggEABEnd8wTbHkwR26IsdpA6mYxQBqRRXq+UXnCSX44m8n2kytExMTBm5KkacpHD5LNAfnedSDN4X7bUSWB53RS3iuGy0uQ6WGk2273icvYdghQOq3g0bLi7kB1LLfSyqQhGXX0k0rROB9rfKM7aOdAD7zjn8GZcReFaEBlOS40WCdrc44JPwC/Hop6gnUthbaZx2zidB5tDDmWOwU3lNB+ccf4+REOZaMZzxYPvehqwnBTfE+w2ERREhsd4Z2AhXqDrUvzjDCbPU6bXXLtoko6jyHiWOsgmizJtxZDQ4j2HEn2ZG+UbMfyHxD5ubcWBK9yV0S/ueIlTTTeOXcZvY3XBsQKBgQDt7+8CLp99i354vGBgZHYYCJK/Lgkc3XXoNsDjyCarsZ5/7MWdwpLRBBGZ+IG8gwtMh6dyOMI3dxkq4WxBG90E1qhHbiUAkucIIRYP90h1/Snd9xxizxFcuA1Ci9+br5xmi96byk90mukDGJvK/MpHVsmVZozn3gUOTuatDPhArQKBgQDp8iIGqPOMWVLVaFJ0AK4bcWZu6Fi8aru/UWNUSXw5UJ3kVRTvSLC0fovPprjM94T62E3rey1Xfa5OZvSSiLIQ/liLt6n+KWzX2aM2/29CfmJOO0eg9goTZE3+Sji7FdSGQ+J4fNfR/dAh3Bd6jbcTvJdP9fjHnAygDCLO9zX4UQKBgEXsyVTe1shSgmyBD+HEJGCTxGyi3tK40rnXvYAzhgnXPTljIABo+jSq+XFCcv4vlNZ811zeCVW7jo3niaTox19wpiu31vAAPB1Le+xdQ9JJAFDXGmR/bh7NiDgSWzipt1D7sgQexJMEI45hYQeamue0PbHGXYqW2O2Hios40IxRAoGBAIbaBNUT9HeVUZMkNEsbzUCSaHpLwkKxv5Fzh68hQNME7k6c4JlhrEIOo+bJcsLrdqLlplyzvxosnxogbKA+3W3APygicYHJPS1bDaL5MJgCpAX2U76rtHkjG3YWMIde+Qd///518C3igWPTK1GAeOSOlCYKYiIliH2FIVdt1pVRAoGACKlDh+0FXKA5Zb26RGlAcCaKVD4V3HhPAKuRRt9vIaQOcQSGhaUXSELHd++8qm8zWexxip0u0Cmv6YVbh55UVhP9KxgTrzw2hbo+8mbk6hJ3PjOYVhMtWWmNKzy8+2zKJO5ylH5q+Bh6ser13tUombhag1McCe/PcyJMT5ZY2Xw=";

    /** workspace -> name -> bytes; the version under the name "" */
    private static final Map<String, Map<String, byte[]>> WORKSPACES = new ConcurrentHashMap<>();

    static void register() {
        StandInServer.route(HOST, PREFIX, KolkieServer::handle);
    }

    private static void handle(HttpExchange ex) throws Exception {
        String[] path = ex.getRequestURI().getPath().substring(PREFIX.length()).split("/", 2);
        Map<String, byte[]> files = workspace(path[0]);
        if (files == null || path.length < 2 || path[1].isEmpty() || path[1].contains("..")) {
            StandInServer.send(ex, 404, "text/plain", "no such workspace or file".getBytes(StandardCharsets.UTF_8));
        } else if ("PUT".equals(ex.getRequestMethod())) {
            synchronized (files) {
                files.put(path[1], ex.getRequestBody().readAllBytes());
                String[] version = new String(files.get(""), StandardCharsets.UTF_8).split("\\.");
                version[version.length - 1] = String.valueOf(Integer.parseInt(version[version.length - 1]) + 1);
                files.put("", String.join(".", version).getBytes(StandardCharsets.UTF_8));
            }
            StandInServer.send(ex, 204, "text/plain", new byte[0]);
        } else if ("index".equals(path[1])) {
            StandInServer.send(ex, 200, "text/plain", encryptIndex(index(path[0], files)));
        } else if (files.containsKey(path[1])) {
            StandInServer.send(ex, 200, "application/octet-stream", files.get(path[1]));
        } else {
            StandInServer.send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The workspace's files as the app ships them, version 1.0.0. */
    private static Map<String, byte[]> workspace(String name) {
        return WORKSPACES.computeIfAbsent(name, n -> {
            File dir = new File("src/main/assets", n);
            if (n.isEmpty() || !dir.isDirectory()) {
                return null;
            }
            Map<String, byte[]> files = new TreeMap<>();
            try {
                for (File file : dir.listFiles()) {
                    if (file.isFile() && !file.getName().equals("index")) {
                        files.put(file.getName(), Files.readAllBytes(file.toPath()));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            files.put("", "1.0.0".getBytes(StandardCharsets.UTF_8));
            return files;
        });
    }

    static JSONObject index(String workspace, Map<String, byte[]> files) throws Exception {
        synchronized (files) {
            JSONObject res = new JSONObject();
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                if (!file.getKey().isEmpty()) {
                    String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file.getValue())));
                    res.put(file.getKey(), new JSONObject().put("md5", md5).put("size", file.getValue().length));
                }
            }
            return new JSONObject().put("home", "index.html")
                    .put("version", new String(files.get(""), StandardCharsets.UTF_8)).put("res", res)
                    .put("manifest", "https://" + HOST + PREFIX + workspace);
        }
    }

    /** Base64 of RSA/PKCS1 blocks of at most 245 bytes of the index's UTF-8 text each. */
    static byte[] encryptIndex(JSONObject index) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] plain = index.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < plain.length; i += 245) {
            out.write(cipher.doFinal(plain, i, Math.min(245, plain.length - i)));
        }
        return Base64.getEncoder().encode(out.toByteArray());
    }

    /** Writes the app's own index of a workspace: src/main/assets/<workspace>/index. */
    public static void main(String[] args) throws Exception {
        Files.write(new File("src/main/assets/" + args[0], "index").toPath(), encryptIndex(index(args[0], workspace(args[0]))));
    }
}
