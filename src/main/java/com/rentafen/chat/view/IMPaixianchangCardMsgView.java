/*
 * Renders a card for an IMUniversalCard3Msg with an album image, a prefixed title and a play icon.
 * initView inflates the right-side layout and attaches only a long-press handler, so tapping this
 * card does nothing here. setDataForView parses the message's cardExtend JSON into a CardExtend
 * and uses its has_video value to show or hide the play icon. It then sets the image, falling back
 * to a default logo, and the title. The parsed CardExtend is kept in a field across bindings.
 */
package com.rentafen.chat.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.gmacs.msg.view.IMMessageView;
import com.android.gmacs.view.GmacsDialog;
import com.android.gmacs.view.NetworkImageView;
import com.rentafen.chat.CardExtend;
import com.rentafen.weiliaoke.R;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard3Msg;

public class IMPaixianchangCardMsgView extends IMMessageView {
    private static String TAG = "IMPaixianchangCardMsgView";

    private NetworkImageView mAlbum;

    private TextView mTtitle;

    private ImageView mPlayIcon;

    private String mUrl;

    /**
     * Holds the last parsed extend data. It is replaced only when a bound message has non-empty
     * cardExtend text, and it becomes null when parsing that text throws.
     */
    private CardExtend cardExtend;

    public IMPaixianchangCardMsgView(IMMessage mIMMessage) {
        super(mIMMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        mContentView = inflater.inflate(R.layout.gmacs_paixianchang_card_right, parentView, false);
        mAlbum = mContentView.findViewById(R.id.pxc_album);
        mTtitle = mContentView.findViewById(R.id.pxc_title);
        mPlayIcon = mContentView.findViewById(R.id.pxc_play_icon);

        // The long press is the only interaction; its dialog has one entry, which deletes the
        // message view.
        mContentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final GmacsDialog.Builder alertDialog = new GmacsDialog.Builder(getContentView().getContext(),
                        1);
                alertDialog.initDialog(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Position 0 is the delete entry, the only text passed to
                                // setListTexts.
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
                // Returning true marks the long press as handled.
                return true;
            }
        });
        return mContentView;
    }

    @Override
    public void setDataForView(IMMessage iMMessage) {
        super.setDataForView(iMMessage);
        if (mIMMessage instanceof IMUniversalCard3Msg) {
            IMUniversalCard3Msg imMessage = (IMUniversalCard3Msg) mIMMessage;
            // The empty-string test is safe to run before the null test because "".equals(null) is
            // false.
            if (!"".equals(imMessage.cardExtend) && imMessage.cardExtend != null) {
                try {
                    // Malformed text makes fastjson throw; any exception is caught, and the field
                    // is cleared instead of failing the binding.
                    cardExtend = JSON.parseObject(imMessage.cardExtend, CardExtend.class);
                } catch (Exception e) {
                    cardExtend = null;
                }
            }
            if (cardExtend != null) {
                // has_video equal to 1 shows the play icon, and any other value such as 0 hides
                // it. With no parsed data, the icon keeps its current visibility.
                mPlayIcon.setVisibility(cardExtend.has_video == 1 ? View.VISIBLE : View.GONE);
            }
            String imageUrl = "";
            // Only an exact empty picture URL selects the default logo; null is passed on
            // unchanged.
            if (!"".equals(imMessage.cardPictureUrl)) {
                imageUrl = imMessage.cardPictureUrl;
            } else {
                imageUrl = "https://pages.example/img/defaultlogo.png";
            }
            mAlbum.setImageUrl(imageUrl);
            if (!"".equals(imMessage.cardTitle)) {
                // The title is shown after a fixed bracketed tag; an empty title leaves the
                // previous text in place.
                mTtitle.setText("[动态] " + imMessage.cardTitle);
            }
        }

    }
}
