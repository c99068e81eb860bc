package com.android.gmacs.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gmacs.R;
import com.android.gmacs.adapter.GmacsChatAdapter;
import com.android.gmacs.logic.MessageLogic;
import com.android.gmacs.utils.ChatHelper;
import com.android.gmacs.utils.FileProviderUtil;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.view.SendMsgLayout;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.RecentTalkManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.IMLocationMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.Talk;
import com.dortefen.wchat.api.Define;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * The chat screen of one talk: its messages with history paging, the send bar with the "more"
 * panel, received messages and send states as they come. Opened by the Intent of
 * GmacsUiUtil.createToChatActivity.
 */
public class GmacsChatActivity extends AppCompatActivity implements MessageManager.SendIMMsgListener {
    protected String TAG = "GmacsChatActivity";
    private static final int PAGE_COUNT = 20;
    private static final int REQUEST_PICK_IMAGE = 10001;
    private static final int REQUEST_TAKE_PHOTO = 10002;
    private static final int REQUEST_LOCATION = 10003;

    public Talk mTalk;
    /** Group members by "id:source". */
    protected HashMap userInfoCache = new HashMap();
    protected TitleBarHelper mHelper;
    protected SendMsgLayout sendMsgLayout;
    /** 1 when the other user has blocked the logged-in user. */
    protected int isShield;
    public UserInfo mContactInfo;
    protected GmacsChatAdapter chatAdapter;
    protected View mStatusBar;
    protected ViewGroup personTopView;
    protected ListView chatListView;
    private String mOtherDeviceId;
    private boolean mLoadingHistory;
    private boolean mHasMoreHistory = true;
    private String mPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gmacs_chat_activity);
        Intent intent = getIntent();
        String otherId = intent.getStringExtra(GmacsUiUtil.EXTRA_USER_ID);
        mOtherDeviceId = intent.getStringExtra(GmacsUiUtil.EXTRA_DEVICE_ID);
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString("gmacs_photo_path");
        }
        if (!TextUtils.isEmpty(otherId)) {
            int otherSource = intent.getIntExtra(GmacsUiUtil.EXTRA_USER_SOURCE, 0);
            mTalk = ChatHelper.getRecentTalkById(otherId, otherSource);
            if (mTalk == null) {
                Define.Talk talk = new Define.Talk();
                talk.other_id = otherId;
                talk.other_source = otherSource;
                talk.talk_type = intent.getIntExtra(GmacsUiUtil.EXTRA_TALK_TYPE, Gmacs.TalkType.TALKTYPE_NORMAL.getValue());
                mTalk = new Talk(talk);
            }
        }
        mStatusBar = findViewById(R.id.status_bar);
        personTopView = (ViewGroup) findViewById(R.id.person_top_view);
        chatListView = (ListView) findViewById(R.id.chat_list);
        sendMsgLayout = (SendMsgLayout) findViewById(R.id.send_msg_layout);
        mHelper = new TitleBarHelper();
        initView();
        initSendMsgLayout();
        setSendMoreItemResources();
        resetViewState();
        setChatAdapter(new GmacsChatAdapter(this, mTalk, userInfoCache));
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the app's screen has set its adapter in its onCreate.
        if (!isFinishing()) {
            initData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("gmacs_photo_path", mPhotoPath);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mTalk != null) {
            RecentTalkManager.getInstance().activeTalk(mTalk.mTalkOtherUserId, mTalk.mTalkOtherUserSource);
            RecentTalkManager.getInstance().ackTalkShow(mTalk.mTalkOtherUserId, mTalk.mTalkOtherUserSource);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mTalk != null) {
            RecentTalkManager.getInstance().deactiveTalk(mTalk.mTalkOtherUserId, mTalk.mTalkOtherUserSource);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (!isChangingConfigurations()) {
            MessageLogic.getInstance().setSendMessageListener(null);
        }
        super.onDestroy();
    }

    protected void initView() {
        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                    loadHistory();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    protected void initSendMsgLayout() {
        sendMsgLayout.setGmacsChatActivity(this);
    }

    public void setChatAdapter(GmacsChatAdapter adapter) {
        chatAdapter = adapter;
        chatListView.setAdapter(adapter);
    }

    /** Loads the other user's details, then the newest page of the talk. */
    protected void initData() {
        MessageLogic.getInstance().setSendMessageListener(this);
        if (mTalk == null) {
            return;
        }
        ContactsManager.getInstance().getUserInfoAsync(mTalk.mTalkOtherUserId, mTalk.mTalkOtherUserSource, new ContactsManager.GetUserInfoCb() {
            @Override
            public void done(int errorCode, String errorMessage, final UserInfo userInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (userInfo != null && !isFinishing()) {
                            mContactInfo = userInfo;
                            mTalk.mTalkOtherUserInfo = userInfo;
                            setSomethingByUserInfo(userInfo);
                        }
                    }
                });
            }
        });
        mHelper.setTitle(mTalk.mTalkOtherUserId);
        loadHistory();
    }

    /** The page of messages before the oldest one shown. */
    private void loadHistory() {
        if (mLoadingHistory || !mHasMoreHistory || mTalk == null) {
            return;
        }
        mLoadingHistory = true;
        final boolean first = chatAdapter.getCount() == 0;
        long lastLocalId = first ? -1 : chatAdapter.getItem(0).mLocalId;
        MessageLogic.getInstance().getHistoryAsync(mTalk.mTalkOtherUserId, mTalk.mTalkOtherUserSource, lastLocalId, PAGE_COUNT, new MessageManager.GetHistoryMsgCb() {
            @Override
            public void done(int errorCode, String errorMessage, final List<Message> historyList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingHistory = false;
                        if (errorCode == 0 && (historyList == null || historyList.size() < PAGE_COUNT)) {
                            mHasMoreHistory = false;
                        }
                        if (historyList != null && !historyList.isEmpty()) {
                            chatAdapter.addHistoryMessages(historyList);
                            chatListView.setSelection(first ? chatAdapter.getCount() - 1 : historyList.size());
                        }
                    }
                });
            }
        });
    }

    /** The other user's details have come: the title shows the name. */
    protected void setSomethingByUserInfo(UserInfo userInfo) {
        String name = userInfo.getNameToShow();
        mHelper.setTitle(TextUtils.isEmpty(name) ? userInfo.getId() : name);
    }

    public UserInfo getOtherUserInfo() {
        return mTalk == null ? null : mTalk.mTalkOtherUserInfo;
    }

    protected boolean isPublicAccount() {
        return mTalk != null && mTalk.mTalkType == Gmacs.TalkType.TALKTYPE_OFFICIAL.getValue();
    }

    protected void resetViewState() {
        sendMsgLayout.setVisibility(View.VISIBLE);
    }

    protected boolean isGrabUser() {
        return false;
    }

    public String[] getQuickMsgContents() {
        return null;
    }

    public boolean justPutQuickMsgToInput() {
        return false;
    }

    /** The "more" panel: gallery and camera. */
    public void setSendMoreItemResources() {
        sendMsgLayout.setSendMoreItemResources(new int[]{R.drawable.wlk_ic_send_image, R.drawable.wlk_ic_send_camera},
                new String[]{"发送图片", "拍摄照片"}, false);
    }

    /** 0 picks a picture from the gallery, 1 takes a photo; both are sent as an image message. */
    public void onMoreItemClick(int index) {
        if (index == 0) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else if (index == 1) {
            File photo = new File(getCacheDir(), "gmacs_photo_" + System.currentTimeMillis() + ".jpg");
            mPhotoPath = photo.getAbsolutePath();
            Uri uri = FileProvider.getUriForFile(this, FileProviderUtil.getFileProviderAuthority(this), photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
    }

    /** The location screen hands back the device's position, sent as a location message. */
    protected void openLocationActivity() {
        startActivityForResult(new Intent(this, GmacsLocationActivity.class), REQUEST_LOCATION);
    }

    /** Whether the send bar may send now; the app's screen adds its rules. */
    public boolean checkCanSendMessage() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
            File copy = new File(getCacheDir(), "gmacs_pick_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                sendImageMsg(copy.getAbsolutePath());
            } catch (Exception e) {
                Log.e(TAG, "onActivityResult: " + e);
                copy.delete();
                Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO && mPhotoPath != null && new File(mPhotoPath).exists()) {
            sendImageMsg(mPhotoPath);
        } else if (requestCode == REQUEST_LOCATION && data != null) {
            sendMsg(new IMLocationMsg(data.getDoubleExtra(GmacsLocationActivity.EXTRA_LATITUDE, 0),
                    data.getDoubleExtra(GmacsLocationActivity.EXTRA_LONGITUDE, 0), data.getStringExtra(GmacsLocationActivity.EXTRA_ADDRESS)));
        }
    }

    public void sendTextMsg(String text, String extra) {
        sendMsg(new IMTextMsg(text, extra));
    }

    private void sendImageMsg(String path) {
        IMImageMsg image = new IMImageMsg(path, "", false);
        image.mLocalUrl = path;
        sendMsg(image);
    }

    private void sendMsg(IMMessage content) {
        String refer = ChatHelper.getMsgRefer(mContactInfo, chatAdapter.getAllMessages());
        MessageManager.getInstance().sendIMMsg(mTalk.mTalkType, content, refer, getReceiverInfo(), sendMsgLayout.getAtInfo(), MessageLogic.getInstance());
    }

    /** The app's screen sends its call card here. */
    public void sendInviteCallCard() {
    }

    public Message.MessageUserInfo getReceiverInfo() {
        Message.MessageUserInfo receiver = new Message.MessageUserInfo();
        receiver.mUserId = mTalk.mTalkOtherUserId;
        receiver.mUserSource = mTalk.mTalkOtherUserSource;
        receiver.mDeviceId = mTalk.mTalkOtherUserInfo != null && !TextUtils.isEmpty(mTalk.mTalkOtherUserInfo.getDeviceId())
                ? mTalk.mTalkOtherUserInfo.getDeviceId() : mOtherDeviceId;
        return receiver;
    }

    /** Sends a failed message again. */
    public void reSendMsg(Message message) {
        MessageManager.getInstance().sendIMMsg(message, MessageLogic.getInstance());
    }

    public void deleteMsg(final Message message) {
        MessageManager.getInstance().deleteMsgByLocalIdAsync(mTalk.mTalkOtherUserId, mTalk.mTalkOtherUserSource, message.mLocalId, new ClientManager.CallBack() {
            @Override
            public void done(final int errorCode, String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == 0) {
                            chatAdapter.removeMessage(message);
                        }
                    }
                });
            }
        });
    }

    /** 0 saved, 1 sending, 2 failed, 3 sent, 4 local only. */
    public int getSendStatus(Message message) {
        return Message.buildMsg(message, false).send_status;
    }

    private boolean isOfThisTalk(Message message) {
        Message.MessageUserInfo other = message.mIsSelfSendMsg ? message.mReceiverInfo : message.mSenderInfo;
        return mTalk != null && other != null && TextUtils.equals(other.mUserId, mTalk.mTalkOtherUserId)
                && other.mUserSource == mTalk.mTalkOtherUserSource;
    }

    private void showMessage(final Message message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatAdapter.addOrUpdateMessage(message);
                chatListView.setSelection(chatAdapter.getCount() - 1);
            }
        });
    }

    /** A message received while the screen is open (posted by MessageLogic). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivedNewMessage(Message message) {
        if (isOfThisTalk(message)) {
            showMessage(message);
            RecentTalkManager.getInstance().ackTalkShow(mTalk.mTalkOtherUserId, mTalk.mTalkOtherUserSource);
        }
    }

    @Override
    public void onPreSaveMessage(Message message) {
        if (isOfThisTalk(message)) {
            showMessage(message);
        }
    }

    @Override
    public void onAfterSaveMessage(Message message, int errcode, String errmsg) {
        if (isOfThisTalk(message)) {
            showMessage(message);
        }
    }

    @Override
    public void onSendMessageResult(Message message, int errcode, String errmsg) {
        Log.d(TAG, "onSendMessageResult: " + errcode + " " + errmsg);
        if (isOfThisTalk(message)) {
            showMessage(message);
        }
    }

    /** The title bar: back and the talk's name. With back disabled, back goes to onBackPressed. */
    public class TitleBarHelper {
        private final TextView mTitle = (TextView) findViewById(R.id.title_text);
        private boolean mBackEnable = true;

        TitleBarHelper() {
            findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBackEnable) {
                        finish();
                    } else {
                        onBackPressed();
                    }
                }
            });
        }

        public void setBackEnable(boolean enable) {
            mBackEnable = enable;
        }

        public void setTitle(CharSequence title) {
            mTitle.setText(title);
        }
    }

    /** Shows a message that was inserted locally (not sent). */
    public static class InsertLocalMessageCb implements MessageManager.InsertLocalMessageCb {
        private final GmacsChatActivity activity;

        public InsertLocalMessageCb(GmacsChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onInsertLocalMessage(int errorCode, String errorMessage, Message message) {
            if (errorCode == 0 && message != null && activity.isOfThisTalk(message)) {
                activity.showMessage(message);
            }
        }
    }
}
