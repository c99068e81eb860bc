/*
 * Renders a house-layout card for a HouseTypeMessage on the right-side card layout. initView
 * inflates the layout once and attaches a tap handler and a long-press handler. setDataForView
 * fills the heading, image, name, project and price on each binding. It also stores the link and
 * title that the tap handler later sends to a Webview screen through CommonRNActivity. A long
 * press opens a one-entry dialog that deletes the message view.
 */
package com.rentafen.chat.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.gmacs.msg.view.IMMessageView;
import com.android.gmacs.view.GmacsDialog;
import com.android.gmacs.view.NetworkImageView;
import com.rentafen.gmacs.Message.HouseTypeMessage;
import com.rentafen.weiliaoke.R;
import com.common.gmacs.msg.IMMessage;
import com.reactnativenavigation.controllers.CommonRNActivity;

public class IMHouseTypeCardMsgView extends IMMessageView {

    private TextView mTitle;

    private TextView mHtCardName;

    private TextView mHtCardRegion;

    private NetworkImageView mHtCarePic;

    private TextView mHtCardPrice;

    /**
     * Link opened on tap, copied from the url of the last bound HouseTypeMessage.
     */
    private String url;

    /**
     * Title for the web screen, taken from the message's own title field rather than its name.
     */
    private String title;

    public IMHouseTypeCardMsgView(IMMessage mIMMessage) {
        super(mIMMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        mContentView = inflater.inflate(R.layout.gmacs_loupan_card_right, parentView, false);
        // On this card the tv_ajk_care view serves as a heading; setDataForView fills it with a
        // fixed string on each binding.
        mTitle = (TextView) mContentView.findViewById(R.id.tv_ajk_care);
        mHtCarePic = (NetworkImageView) mContentView.findViewById(R.id.loupan_card_img);
        mHtCardName = (TextView) mContentView.findViewById(R.id.loupan_card_name);
        mHtCardRegion = (TextView) mContentView.findViewById(R.id.loupan_card_region);
        mHtCardPrice = (TextView) mContentView.findViewById(R.id.loupan_card_price);

        // The handler reads url and title at tap time, so it uses whatever setDataForView stored
        // last.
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

        mContentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final GmacsDialog.Builder alertDialog = new GmacsDialog.Builder(getContentView().getContext(),
                        1);
                alertDialog.initDialog(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Position 0 matches the single delete entry passed to
                                // setListTexts.
                                switch (position) {
                                    case 0:
                                        deleteIMMessageView();
                                        alertDialog.dismiss();
                                        break;
                                }
                                alertDialog.dismiss();
                            }
                        })
                        .setListTexts(new String[]{
                                mChatActivity.getString(com.android.wimsdk.R.string.delete_message)
                        })
                        .create().show();
                // Consuming the long press stops the tap handler from opening the web page as
                // well.
                return true;
            }
        });
        return mContentView;
    }

    @Override
    public void setDataForView(IMMessage iMMessage) {
        super.setDataForView(iMMessage);
        // Other message types leave every view and field as it was.
        if (mIMMessage instanceof HouseTypeMessage) {
            HouseTypeMessage message = (HouseTypeMessage) mIMMessage;
            mTitle.setText("已推荐如下户型");
            String imageUrl = "";
            // An empty img string falls back to the default logo address; null passes through
            // unchanged.
            if (!"".equals(message.img)) {
                imageUrl = message.img;
            } else {
                imageUrl = "https://pages.example/img/defaultlogo.png";
            }

            this.mHtCarePic.setImageUrl(imageUrl);

            // An empty name leaves the text already shown in the name view, unlike the property
            // card, which clears it.
            if (!"".equals(message.name)) {
                this.mHtCardName.setText(message.name);
            }

            this.mHtCardRegion.setText(message.loupan);
            this.mHtCardPrice.setText(message.price);
            url = message.url;
            title = message.title;
        }

    }
}
