/*
 * Renders a new-home property card in the chat on the left-side card layout. initView inflates the
 * layout once and wires a tap handler and a long-press handler. setDataForView runs for each bound
 * message and fills the image, name, region and price from a FangyuanCardMessage. It also stores
 * the link and title that the tap handler reads later, so a tap is useful only after a binding. A
 * tap opens a Webview screen through CommonRNActivity, and a long press offers a one-entry dialog
 * that deletes the message view.
 */
package com.rentafen.chat.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.gmacs.msg.view.IMMessageView;
import com.android.gmacs.view.GmacsDialog;
import com.android.gmacs.view.NetworkImageView;
import com.rentafen.gmacs.Message.FangyuanCardMessage;
import com.rentafen.weiliaoke.R;
import com.common.gmacs.msg.IMMessage;
import com.reactnativenavigation.controllers.CommonRNActivity;

public class IMFangyuanCardMsgView extends IMMessageView {

    private TextView mLoupanCardName;

    private TextView mLoupanCardRegion;

    private NetworkImageView mLoupanCarePic;

    private TextView mLoupanCardPrice;

    /**
     * Link handed to the web screen on tap. It comes from the message url, or is built from the id
     * in the info JSON when that url is null or empty.
     */
    private String url;

    /**
     * Title handed to the web screen; setDataForView sets it from text1 of the last bound message.
     */
    private String title;

    public IMFangyuanCardMsgView(IMMessage mIMMessage) {
        super(mIMMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        // attachToRoot is false, so inflating only uses parentView for layout parameters and does
        // not add the card to it.
        mContentView = inflater.inflate(R.layout.gmacs_fangyuan_card_left, parentView, false);
        mLoupanCarePic = (NetworkImageView) mContentView.findViewById(R.id.loupan_card_img);
        mLoupanCardName = (TextView) mContentView.findViewById(R.id.loupan_card_name);
        mLoupanCardRegion = (TextView) mContentView.findViewById(R.id.loupan_card_region);
        mLoupanCardPrice = (TextView) mContentView.findViewById(R.id.loupan_card_price);
        TextView career = (TextView) mContentView.findViewById(R.id.tv_ajk_care);
        // The handler reads url and title when the tap happens, not when it is attached, so it
        // always follows the most recently bound message.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("screenId", "Webview");
                bundle.putString("uri", url);
                bundle.putString("title", title);
                // The bundle picks the Webview screen and passes the link under the key uri and
                // the page title under title.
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
                                // Position 0 is the only entry, the delete text given to
                                // setListTexts below.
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
                // Returning true marks the long press as consumed, so the tap handler does not
                // also fire and open the web page.
                return true;
            }
        });
        return mContentView;
    }

    @Override
    public void setDataForView(IMMessage iMMessage) {
        super.setDataForView(iMMessage);
        // For any other message type, the views and the url and title fields keep their earlier
        // values.
        if (mIMMessage instanceof FangyuanCardMessage) {
            final FangyuanCardMessage fangyuanCardMessage = (FangyuanCardMessage) mIMMessage;
            String imageUrl = "";
            // Only an exact empty string picks the default logo; a null image is passed to
            // setImageUrl unchanged.
            if (!"".equals(fangyuanCardMessage.image)) {
                imageUrl = ((FangyuanCardMessage) mIMMessage).image;
            } else {
                imageUrl = "https://pages.example/img/defaultlogo.png";
            }

            this.mLoupanCarePic.setImageUrl(imageUrl);

            // An empty name clears whatever text the view already shows.
            if (!"".equals(fangyuanCardMessage.text1)) {
                this.mLoupanCardName.setText(fangyuanCardMessage.text1);
            } else {
                this.mLoupanCardName.setText("");
            }

            this.mLoupanCardRegion.setText(fangyuanCardMessage.text2);
            this.mLoupanCardPrice.setText(fangyuanCardMessage.text3);
            url = fangyuanCardMessage.url;
            if (url == null || "".equals(url)) {
                // No link in the message: build one from the id in its info JSON
                JSONObject jsonObject = JSON.parseObject(fangyuanCardMessage.info);
                // parseObject yields null for null or empty text, and the url then stays empty.
                if (jsonObject != null) {
                    url = "https://m.example/sh/loupan/" + jsonObject.getString("id");
                }
            }
            // The page title is text1 even when it is empty.
            title = fangyuanCardMessage.text1;
        }

    }
}
