/*
 * Renders a rich-content card from a RichContent1Card with an image, a title and an optional
 * description. initView inflates the layout once and attaches a tap handler that opens a Webview
 * screen through CommonRNActivity with the stored url and title. setDataForView fills the views
 * and stores the link on each binding. Unlike the other card views, there is no long-press delete
 * and no default image.
 */
package com.rentafen.chat.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.msg.view.IMMessageView;
import com.android.gmacs.view.NetworkImageView;
import com.rentafen.gmacs.Message.RichContent1Card;
import com.rentafen.weiliaoke.R;
import com.common.gmacs.msg.IMMessage;
import com.reactnativenavigation.controllers.CommonRNActivity;

public class IMRichContentOneMsgView extends IMMessageView {

    private NetworkImageView mAlbum;
    private TextView mTitle;
    private TextView mDesc;
    private TextView mBtn;
    private View mContainer;
    private View mBtnContainer;

    /**
     * Link opened on tap, copied from the last bound RichContent1Card.
     */
    private String url;
    /**
     * Page title for the web screen, the same text shown in mTitle.
     */
    private String title;

    public IMRichContentOneMsgView(IMMessage imMessage) {
        super(imMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        mContentView = inflater.inflate(R.layout.gmacs_rich_content1, parentView, false);
        mAlbum = mContentView.findViewById(R.id.rich_content1_image);
        mTitle = mContentView.findViewById(R.id.rich_content1_title);
        mDesc = mContentView.findViewById(R.id.rich_content1_desc);
        mBtn = mContentView.findViewById(R.id.rich_content1_btn);
        mContainer = mContentView.findViewById(R.id.rich_content_container);
        mBtnContainer = mContentView.findViewById(R.id.rich_content1_btn_container);
        // The handler reads url and title when tapped, so it follows whichever message
        // setDataForView bound last.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("screenId", "Webview");
                bundle.putString("uri", url);
                bundle.putString("title", title);
                CommonRNActivity.startCommonRNActivity(mChatActivity, bundle);
            }
        });
        return mContentView;
    }

    @Override
    public void setDataForView(IMMessage iMMessage) {
        super.setDataForView(iMMessage);
        // Any other message type leaves the views and the stored link unchanged.
        if(mIMMessage instanceof RichContent1Card){
            RichContent1Card msg = (RichContent1Card)mIMMessage;
            // The image URL is used exactly as given, with no fallback for an empty or null value.
            mAlbum.setImageUrl(msg.img);
            mTitle.setText(msg.title);
            url = msg.url;
            title = msg.title;
            // The description is shown only when it is non-null and non-empty; otherwise its text
            // and visibility stay as the layout or an earlier binding left them.
            if (msg.desc != null && !"".equals(msg.desc)) {
                mDesc.setText(msg.desc);
                mDesc.setVisibility(View.VISIBLE);
            }
        }
    }

}
