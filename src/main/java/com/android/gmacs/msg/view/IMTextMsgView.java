package com.android.gmacs.msg.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.emoji.EmojiManager;
import com.android.gmacs.emoji.IEmojiParser;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMTextMsg;

/**
 * A text message in a bubble, its emoji codes rendered by the app's emoji parser.
 */
public class IMTextMsgView extends IMMessageView {
    protected TextView mText;

    public IMTextMsgView(IMMessage imMessage) {
        super(imMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        mContentView = inflater.inflate(R.layout.gmacs_text_msg, parentView, false);
        mText = (TextView) mContentView.findViewById(R.id.text_content);
        mText.setMaxWidth(maxWidth);
        setDeleteOnLongClick();
        return mContentView;
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        mContentView.setBackgroundResource(isSelf() ? R.drawable.gmacs_bubble_right : R.drawable.gmacs_bubble_left);
        CharSequence text = imMessage instanceof IMTextMsg ? ((IMTextMsg) imMessage).mMsg : imMessage.getPlainText();
        IEmojiParser parser = EmojiManager.getInstance().getEmojiParser();
        mText.setText(parser == null ? text : parser.getExpressionString(mContentView.getContext(), text));
    }
}
