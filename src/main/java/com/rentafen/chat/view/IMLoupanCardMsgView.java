/*
 * Renders a property-project card for a LoupanCardMessage on the right-side card layout. initView
 * inflates the layout once, makes its tv_ajk_care view visible and attaches a tap handler and a
 * long-press handler. setDataForView copies the image, name, region and price into the views on
 * each binding. It also stores the url and the name, which the tap handler passes to a Webview
 * screen through CommonRNActivity. A long press offers a dialog whose single entry deletes the
 * message view.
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
import com.rentafen.gmacs.Message.LoupanCardMessage;
import com.rentafen.weiliaoke.R;
import com.common.gmacs.msg.IMMessage;
import com.reactnativenavigation.controllers.CommonRNActivity;

public class IMLoupanCardMsgView extends IMMessageView {

    private IMLoupanCardMsgView LoupanCardMsg;

    private TextView mLoupanCardName;

    private TextView mLoupanCardRegion;

    private NetworkImageView mLoupanCarePic;

    private TextView mLoupanCardPrice;

    /**
     * Link opened on tap, copied from the url of the last bound LoupanCardMessage.
     */
    private String url;

    /**
     * Title for the web screen, which is the card's name, even when that name is empty.
     */
    private String title;

    public IMLoupanCardMsgView(IMMessage mIMMessage) {
        super(mIMMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        mContentView = inflater.inflate(R.layout.gmacs_loupan_card_right, parentView, false);
        mLoupanCarePic = (NetworkImageView) mContentView.findViewById(R.id.loupan_card_img);
        mLoupanCardName = (TextView) mContentView.findViewById(R.id.loupan_card_name);
        mLoupanCardRegion = (TextView) mContentView.findViewById(R.id.loupan_card_region);
        mLoupanCardPrice = (TextView) mContentView.findViewById(R.id.loupan_card_price);
        TextView trust_me = (TextView) mContentView.findViewById(R.id.tv_ajk_care);
        // The tv_ajk_care view is made visible for this card type; no code here sets its text.
        trust_me.setVisibility(View.VISIBLE);
        // The handler reads url and title when tapped, so it reflects the latest binding.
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
                                // Position 0 is the only list entry, the delete text given below.
                                switch (position) {
                                    case 0:
                                        deleteIMMessageView();//删除这条数据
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
                // Returning true consumes the long press so no tap follows it.
                return true;
            }
        });
        return mContentView;
    }

    @Override
    public void setDataForView(IMMessage iMMessage) {
        super.setDataForView(iMMessage);
        // When the message is not a LoupanCardMessage, nothing is updated.
        if (mIMMessage instanceof LoupanCardMessage) {
            LoupanCardMessage loupanCardMessage = (LoupanCardMessage) mIMMessage;
            String imageUrl = "";
            // An exact empty img string selects the default logo; any other value, null included,
            // goes to setImageUrl as is.
            if (!"".equals(loupanCardMessage.img)) {
                imageUrl = loupanCardMessage.img;
            } else {
                imageUrl = "https://pages.example/img/defaultlogo.png";
            }

            this.mLoupanCarePic.setImageUrl(imageUrl);

            // An empty name keeps the previous text in the name view, but title is still set to
            // that empty name.
            if (!"".equals(loupanCardMessage.name)) {
                this.mLoupanCardName.setText(loupanCardMessage.name);
            }

            this.mLoupanCardRegion.setText(loupanCardMessage.region);
            this.mLoupanCardPrice.setText(loupanCardMessage.price);
            url = loupanCardMessage.url;
            title = loupanCardMessage.name;
        }

    }
}
