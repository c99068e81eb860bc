package com.rentafen.chat.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.msg.view.IMMessageView;
import com.rentafen.gmacs.Message.CallCardMessage;
import com.rentafen.weiliaoke.R;
import com.common.gmacs.msg.IMMessage;

/**
 * Chat bubble for a CallCardMessage, the invitation to call: the sender's texts on own messages,
 * the receiver's texts on received ones.
 */
public class IMInviteCallCardMsgView extends IMMessageView {

    private TextView mTitle;

    private TextView mTip;

    private TextView mButton;

    public IMInviteCallCardMsgView(IMMessage mIMMessage) {
        super(mIMMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        mContentView = inflater.inflate(R.layout.gmacs_invite_call_card_right, parentView, false);
        mTitle = (TextView) mContentView.findViewById(R.id.call_card_title);
        mTip = (TextView) mContentView.findViewById(R.id.call_card_tip);
        mButton = (TextView) mContentView.findViewById(R.id.call_card_button);
        setDeleteOnLongClick();
        return mContentView;
    }

    @Override
    public void setDataForView(IMMessage iMMessage) {
        super.setDataForView(iMMessage);
        if (mIMMessage instanceof CallCardMessage) {
            CallCardMessage card = (CallCardMessage) mIMMessage;
            boolean self = isSelf();
            mTitle.setText(self ? card.send_title : card.receive_title);
            mTip.setText(self ? card.send_tip : card.receive_tip);
            mButton.setText(card.button);
        }
    }
}
