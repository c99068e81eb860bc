package com.android.gmacs.msg.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.gmacs.R;
import com.android.gmacs.activity.GmacsChatActivity;
import com.android.gmacs.view.GmacsDialog;
import com.common.gmacs.msg.IMMessage;

/**
 * The view of one message's content in the chat list. The adapter creates it once per list row
 * (createIMView) and binds each message of that row to it (setDataForView).
 */
public abstract class IMMessageView {
    protected View mContentView;
    protected IMMessage mIMMessage;
    protected GmacsChatActivity mChatActivity;

    public IMMessageView(IMMessage imMessage) {
        mIMMessage = imMessage;
    }

    /** Inflates the content view for the message given at construction. */
    public View createIMView(ViewGroup parentView, LayoutInflater inflater, int maxWidth, GmacsChatActivity chatActivity) {
        mChatActivity = chatActivity;
        initView(inflater, parentView, maxWidth);
        return mContentView;
    }

    protected abstract View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth);

    public void setDataForView(IMMessage imMessage) {
        mIMMessage = imMessage;
    }

    public View getContentView() {
        return mContentView;
    }

    /** Deletes the bound message from the talk and from the list. */
    public void deleteIMMessageView() {
        mChatActivity.deleteMsg(mIMMessage.message);
    }

    /** Long press on the content offers to delete the message. */
    protected void setDeleteOnLongClick() {
        mContentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final GmacsDialog.Builder dialog = new GmacsDialog.Builder(v.getContext(), GmacsDialog.TYPE_LIST);
                dialog.initDialog(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            deleteIMMessageView();
                        }
                        dialog.dismiss();
                    }
                }).setListTexts(new String[]{mChatActivity.getString(R.string.delete_message)}).create().show();
                return true;
            }
        });
    }

    protected boolean isSelf() {
        return mIMMessage.message != null && mIMMessage.message.mIsSelfSendMsg;
    }
}
