package com.android.gmacs.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

/**
 * An ImageView that loads its picture from a URL, showing the default image meanwhile and the
 * error image when the load fails.
 */
public class NetworkImageView extends ImageView {
    /** Side in pixels that card pictures are resized to on the image server. */
    public static final int IMG_RESIZE = 200;

    private int mDefaultImageId;
    private int mErrorImageId;
    private String mUrl;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
        return this;
    }

    public NetworkImageView setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
        return this;
    }

    public void setImageUrl(String url) {
        mUrl = url;
        if (TextUtils.isEmpty(url)) {
            if (mDefaultImageId != 0) {
                setImageResource(mDefaultImageId);
            } else {
                setImageDrawable(null);
            }
            return;
        }
        DrawableRequestBuilder<String> request = Glide.with(getContext()).load(url);
        if (mDefaultImageId != 0) {
            request = request.placeholder(mDefaultImageId);
        }
        if (mErrorImageId != 0) {
            request = request.error(mErrorImageId);
        }
        request.into(this);
    }
}
