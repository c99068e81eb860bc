// Stand-in for Xiaomi MiPush's PushConfiguration: keeps whether the HMS route is open.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class PushConfiguration implements Serializable {
    private boolean openHmsPush;

    public void setOpenHmsPush(boolean open) {
        openHmsPush = open;
    }

    public boolean getOpenHmsPush() {
        return openHmsPush;
    }
}
