package com.android.gmacs.msg.view;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.logic.MessageLogic;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMAudioMsg;
import com.common.gmacs.parse.message.Message;

import java.io.File;

/**
 * A voice message: its length in seconds; a tap plays it and marks it played.
 */
public class IMAudioMsgView extends IMMessageView {
    private static final String TAG = "IMAudioMsgView";
    private TextView mDuration;
    private static MediaPlayer mPlayer;

    public IMAudioMsgView(IMMessage imMessage) {
        super(imMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        mContentView = inflater.inflate(R.layout.gmacs_audio_msg, parentView, false);
        mDuration = (TextView) mContentView;
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play((IMAudioMsg) mIMMessage);
            }
        });
        setDeleteOnLongClick();
        return mContentView;
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        mContentView.setBackgroundResource(isSelf() ? R.drawable.gmacs_bubble_right : R.drawable.gmacs_bubble_left);
        mDuration.setText(((IMAudioMsg) imMessage).mDuration + "''");
    }

    private void play(IMAudioMsg audio) {
        String source = !TextUtils.isEmpty(audio.mLocalUrl) && new File(audio.mLocalUrl).exists() ? audio.mLocalUrl : audio.mUrl;
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                if (mPlayer == mp) {
                    mPlayer = null;
                }
            }
        });
        try {
            mPlayer.setDataSource(source);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.d(TAG, "play: " + e);
        }
        Message message = audio.message;
        if (message != null && !message.mIsSelfSendMsg) {
            MessageLogic.getInstance().updatePlayStatusByLocalId(message.mSenderInfo.mUserId, message.mSenderInfo.mUserSource, message.mLocalId, 1);
        }
    }
}
