package com.dortefen.certify.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/** File digests and the download task of ResourceDownloader. */
public class FileUtils2 {

    /** The file's MD5 as upper-case hex, or null when it can't be read. */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** One archive: where it comes from, where it goes, where it unpacks, and its MD5. */
    public static class DownloadTask {
        public String url;
        public File downloadDir;
        public File unzipDir;
        public String md5;
    }
}
