/*
 * Contract for a page that hosts the web bridge: it exposes its JsBridge and Fragment and opens
 * further pages by URL.
 */
package com.dortefen.xxzl.common.kolkie;

import android.support.v4.app.Fragment;

public interface PageInterface {
    String VERSION = "7.2.0-dev";
    JsBridge getBridgeEngine();

    Fragment getFragment();

    void startPage(String url);
}
