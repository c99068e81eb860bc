package com.rentafen.weiliaoke;

import android.content.Context;

import com.rentafen.utils.StorageShared;

/**
 * The launcher icon's badge: keeps the count shown and sends the badge broadcast.
 */
public class Badge {

    private static final Badge instance = new Badge();
    private Context context;

    public static Badge getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setBadgeCount(int count) {
        StorageShared.getInstance(context).putString("iconShowNum", "" + count);
        MainApplication.setBadge(context, count);
    }
}
