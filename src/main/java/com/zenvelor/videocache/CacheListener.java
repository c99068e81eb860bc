package com.zenvelor.videocache;

import java.io.File;

/**
 * Told how much of a url the proxy has cached, in percent of its length.
 */
public interface CacheListener {

    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
