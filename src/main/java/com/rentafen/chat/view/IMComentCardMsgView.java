package com.rentafen.chat.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.msg.view.IMMessageView;
import com.android.gmacs.view.NetworkImageView;
import com.rentafen.gmacs.Message.CommentCardMessage;
import com.rentafen.weiliaoke.R;
import com.common.gmacs.msg.IMMessage;

/**
 * Chat bubble for a CommentCardMessage, the consultant's invitation to evaluate him.
 */
public class IMComentCardMsgView extends IMMessageView {

    private TextView mTitle;

    private TextView mDesc;

    private TextView mText;

    private TextView mTip;

    private NetworkImageView mImg;

    public IMComentCardMsgView(IMMessage mIMMessage) {
        super(mIMMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        mContentView = inflater.inflate(R.layout.gmacs_comment_card_right, parentView, false);
        mTitle = (TextView) mContentView.findViewById(R.id.comment_card_title);
        mDesc = (TextView) mContentView.findViewById(R.id.comment_card_desc);
        mText = (TextView) mContentView.findViewById(R.id.comment_card_text);
        mTip = (TextView) mContentView.findViewById(R.id.comment_card_tip);
        mImg = (NetworkImageView) mContentView.findViewById(R.id.comment_card_img);
        setDeleteOnLongClick();
        return mContentView;
    }

    @Override
    public void setDataForView(IMMessage iMMessage) {
        super.setDataForView(iMMessage);
        if (mIMMessage instanceof CommentCardMessage) {
            CommentCardMessage card = (CommentCardMessage) mIMMessage;
            mTitle.setText(card.title);
            mDesc.setText(card.desc);
            mText.setText(card.text);
            mTip.setText(card.tip);
            mImg.setImageUrl(TextUtils.isEmpty(card.img) ? "https://pages.example/img/defaultlogo.png" : card.img);
        }
    }
}
