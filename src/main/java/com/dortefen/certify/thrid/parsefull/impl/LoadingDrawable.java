package com.dortefen.certify.thrid.parsefull.impl;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;

/** A spinning progress ring for the view that shows it. */
public class LoadingDrawable extends CircularProgressDrawable {

    public LoadingDrawable(Context context, View parent) {
        super(context);
    }

    /** 0 = large, 1 = default size. */
    public void setSizeType(int sizeType) {
        setStyle(sizeType);
    }
}
