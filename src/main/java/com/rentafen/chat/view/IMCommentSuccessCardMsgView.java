package com.rentafen.chat.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.msg.view.IMMessageView;
import com.rentafen.gmacs.Message.CommentSuccessCardMessage;
import com.rentafen.weiliaoke.R;
import com.common.gmacs.msg.IMMessage;

import java.util.Map;

/**
 * Chat bubble for a CommentSuccessCardMessage: the customer's evaluation, one line per item of
 * the comment.
 */
public class IMCommentSuccessCardMsgView extends IMMessageView {

    private TextView mTitle;

    private TextView mContent;

    private TextView mComment;

    private TextView mTip;

    public IMCommentSuccessCardMsgView(IMMessage mIMMessage) {
        super(mIMMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        mContentView = inflater.inflate(R.layout.gmacs_comment_success_card_left, parentView, false);
        mTitle = (TextView) mContentView.findViewById(R.id.comment_success_title);
        mContent = (TextView) mContentView.findViewById(R.id.comment_success_content);
        mComment = (TextView) mContentView.findViewById(R.id.comment_success_comment);
        mTip = (TextView) mContentView.findViewById(R.id.comment_success_tip);
        setDeleteOnLongClick();
        return mContentView;
    }

    @Override
    public void setDataForView(IMMessage iMMessage) {
        super.setDataForView(iMMessage);
        if (mIMMessage instanceof CommentSuccessCardMessage) {
            CommentSuccessCardMessage card = (CommentSuccessCardMessage) mIMMessage;
            mTitle.setText(card.title);
            mContent.setText(card.content);
            mTip.setText(card.tip);
            StringBuilder comment = new StringBuilder();
            if (card.comment != null) {
                for (Map.Entry<String, Object> item : card.comment.toHashMap().entrySet()) {
                    comment.append(comment.length() == 0 ? "" : "\n").append(item.getKey()).append("：").append(item.getValue());
                }
            }
            mComment.setText(comment);
            mComment.setVisibility(comment.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
