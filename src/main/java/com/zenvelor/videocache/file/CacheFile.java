package com.zenvelor.videocache.file;

import com.zenvelor.videocache.VideoCacheException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The cache of one url on disk: bytes are written and read at their offsets in the source, so the
 * file may hold holes; ConfigManager records which spans are filled.
 */
public class CacheFile {

    private final File file;
    private RandomAccessFile dataFile;

    public CacheFile(File file) throws VideoCacheException {
        this.file = file;
        try {
            file.getParentFile().mkdirs();
            dataFile = new RandomAccessFile(file, "rw");
        } catch (IOException e) {
            throw new VideoCacheException("Error using file " + file + " as cache", e);
        }
    }

    public File getFile() {
        return file;
    }

    /** The name without its extension, usable in a table name. */
    public String getFileName() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public synchronized void write(long offset, byte[] data, int length) throws VideoCacheException {
        try {
            dataFile.seek(offset);
            dataFile.write(data, 0, length);
        } catch (IOException e) {
            throw new VideoCacheException("Error writing " + length + " bytes at " + offset + " to " + file, e);
        }
    }

    public synchronized int read(long offset, byte[] buffer, int length) throws VideoCacheException {
        try {
            dataFile.seek(offset);
            return dataFile.read(buffer, 0, length);
        } catch (IOException e) {
            throw new VideoCacheException("Error reading " + length + " bytes at " + offset + " from " + file, e);
        }
    }

    public synchronized void close() {
        try {
            dataFile.close();
        } catch (IOException ignored) {
        }
    }
}
