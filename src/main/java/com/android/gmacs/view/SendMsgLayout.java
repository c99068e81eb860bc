package com.android.gmacs.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.activity.GmacsChatActivity;
import com.android.gmacs.event.QuickMsgEditEvent;
import com.android.gmacs.event.SendSojEvent;
import com.common.gmacs.parse.message.Message;

import org.greenrobot.eventbus.EventBus;

/**
 * The send bar of the chat screen: text input with its send button, the quick messages and the
 * "more" panel whose items the screen sets.
 */
public class SendMsgLayout extends LinearLayout {
    private GmacsChatActivity mChatActivity;
    private EditText mEdit;
    private LinearLayout mQuickPanel;
    private ViewGroup mMorePanel;

    public SendMsgLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.gmacs_send_msg_layout, this, true);
        mEdit = (EditText) findViewById(R.id.send_msg_edit);
        mQuickPanel = (LinearLayout) findViewById(R.id.send_quick_panel);
        mMorePanel = (ViewGroup) findViewById(R.id.send_more_panel);
        findViewById(R.id.send_text_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mEdit.getText().toString();
                if (!TextUtils.isEmpty(text.trim()) && mChatActivity.checkCanSendMessage()) {
                    mChatActivity.sendTextMsg(text, "");
                    mEdit.setText("");
                }
            }
        });
        findViewById(R.id.send_more_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuickPanel.setVisibility(GONE);
                mMorePanel.setVisibility(mMorePanel.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        findViewById(R.id.send_quick_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMorePanel.setVisibility(GONE);
                mQuickPanel.setVisibility(mQuickPanel.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
    }

    public void setGmacsChatActivity(GmacsChatActivity chatActivity) {
        mChatActivity = chatActivity;
        updateQuickMsgView(chatActivity.getQuickMsgContents());
    }

    /**
     * The "more" items, an icon and a name each; a tap hands its index to the screen. With
     * keepDefault the items are added after those already there.
     */
    public void setSendMoreItemResources(int[] icons, String[] names, boolean keepDefault) {
        if (!keepDefault) {
            mMorePanel.removeAllViews();
        }
        for (int i = 0; i < icons.length && i < names.length; i++) {
            View item = LayoutInflater.from(getContext()).inflate(R.layout.gmacs_send_more_item, mMorePanel, false);
            ((ImageView) item.findViewById(R.id.send_more_item_icon)).setImageResource(icons[i]);
            ((TextView) item.findViewById(R.id.send_more_item_text)).setText(names[i]);
            final int index = mMorePanel.getChildCount();
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMorePanel.setVisibility(GONE);
                    mChatActivity.onMoreItemClick(index);
                }
            });
            mMorePanel.addView(item);
        }
    }

    /** The quick messages; a tap puts one into the input or sends it, as the screen wants. */
    public void updateQuickMsgView(String[] quickMsgs) {
        mQuickPanel.removeAllViews();
        findViewById(R.id.send_quick_btn).setVisibility(quickMsgs == null || quickMsgs.length == 0 ? GONE : VISIBLE);
        if (quickMsgs == null) {
            return;
        }
        for (int i = 0; i < quickMsgs.length; i++) {
            final String quickMsg = quickMsgs[i];
            final String index = String.valueOf(i);
            TextView item = new TextView(getContext());
            item.setText(quickMsg);
            item.setPadding(24, 16, 24, 16);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mQuickPanel.setVisibility(GONE);
                    // tracked by the app as the quick reply of that index
                    EventBus.getDefault().post(new SendSojEvent("wlxqy.kjhf", new String[]{index}));
                    if (mChatActivity.justPutQuickMsgToInput()) {
                        mEdit.setText(quickMsg);
                        mEdit.setSelection(quickMsg.length());
                    } else if (mChatActivity.checkCanSendMessage()) {
                        mChatActivity.sendTextMsg(quickMsg, "");
                    }
                }
            });
            mQuickPanel.addView(item);
        }
        // the last item opens the app's quick-reply editor
        TextView edit = new TextView(getContext());
        edit.setText("编辑");
        edit.setPadding(24, 16, 24, 16);
        edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuickPanel.setVisibility(GONE);
                EventBus.getDefault().post(new QuickMsgEditEvent(mChatActivity));
            }
        });
        mQuickPanel.addView(edit);
    }

    /** Users named with @; a talk with one other user names none. */
    public Message.AtInfo[] getAtInfo() {
        return null;
    }
}
