package com.android.gmacs.msg.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.view.LabelView;
import com.android.gmacs.view.NetworkImageView;
import com.common.gmacs.msg.IMMessage;

import java.util.List;

/**
 * The common card of universal cards 1 to 4: picture, title, content, labels, place and price; a
 * tap opens the card's page in the browser screen.
 */
public abstract class IMUniversalCardMsgView extends IMMessageView {
    private NetworkImageView mImg;
    private TextView mTitle;
    private TextView mContent;
    private TextView mPlace;
    private TextView mPrice;
    private LabelView mLabels;
    private String mActionUrl;

    public IMUniversalCardMsgView(IMMessage imMessage) {
        super(imMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        mContentView = inflater.inflate(R.layout.gmacs_universal_card, parentView, false);
        mContentView.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        mImg = (NetworkImageView) mContentView.findViewById(R.id.iv_card_img);
        mTitle = (TextView) mContentView.findViewById(R.id.tv_card_title);
        mContent = (TextView) mContentView.findViewById(R.id.tv_card_content);
        mPlace = (TextView) mContentView.findViewById(R.id.tv_card_place);
        mPrice = (TextView) mContentView.findViewById(R.id.tv_card_price);
        mLabels = (LabelView) mContentView.findViewById(R.id.label_view);
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(mActionUrl)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_url", mActionUrl);
                    bundle.putString("extra_title", mTitle.getText().toString());
                    GmacsUiUtil.startBrowserActivity(mChatActivity, bundle);
                }
            }
        });
        setDeleteOnLongClick();
        return mContentView;
    }

    /** Shows one card; a null or empty part is hidden. */
    protected void showCard(String title, String pictureUrl, CharSequence content, List<String> labels,
                            String place, String price, String actionUrl) {
        mTitle.setText(title);
        show(mContent, content);
        show(mPlace, place);
        show(mPrice, price);
        mActionUrl = actionUrl;
        if (TextUtils.isEmpty(pictureUrl)) {
            mImg.setVisibility(View.GONE);
        } else {
            mImg.setVisibility(View.VISIBLE);
            mImg.setDefaultImageResId(R.drawable.wchat_universal_card_img_default)
                    .setErrorImageResId(R.drawable.wchat_universal_card_img_default)
                    .setImageUrl(pictureUrl);
        }
        mLabels.removeAllViews();
        mLabels.setVisibility(labels == null || labels.isEmpty() ? View.GONE : View.VISIBLE);
        if (labels != null) {
            for (String label : labels) {
                TextView labelView = new TextView(mContentView.getContext());
                labelView.setText(label);
                labelView.setPadding(10, 5, 10, 5);
                mLabels.addView(labelView);
            }
        }
    }

    private static void show(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
