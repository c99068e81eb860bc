package com.common.gmacs.core;

import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.Talk;
import com.dortefen.wchat.api.Client;
import com.dortefen.wchat.api.Define;
import com.dortefen.wchat.api.MessageApi;
import com.dortefen.wchat.api.bean.UserBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Recent talks of the logged-in user with their unread counts, the talks now open ("active") and
 * the listeners told when the talk list changes.
 */
public class RecentTalkManager {

    private static volatile RecentTalkManager instance;

    public interface TalkChangeListener {
        void onTalkListChanged();
    }

    public interface GetTalkByMsgTypeCb {
        void done(int errorCode, String errorMessage, List<Talk> talks, int allUnreadCount);
    }

    private final List<TalkChangeListener> listeners = new ArrayList<>();
    private final Set<String> activeTalks = new HashSet<>();
    /** Set through ClientManager.setExtendAbility: several talks may be active at once. */
    boolean multiActive;

    private RecentTalkManager() {
        Client.setTalkChangeCallback(new Client.TalkChangeCallback() {
            @Override
            public void talkChanged() {
                ClientManager.post(new Runnable() {
                    @Override
                    public void run() {
                        for (TalkChangeListener listener : new ArrayList<>(listeners)) {
                            listener.onTalkListChanged();
                        }
                    }
                });
            }
        });
    }

    public static RecentTalkManager getInstance() {
        if (instance == null) {
            synchronized (RecentTalkManager.class) {
                if (instance == null) {
                    instance = new RecentTalkManager();
                }
            }
        }
        return instance;
    }

    public void registerTalkListChangeListener(TalkChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterTalkListChangeListener(TalkChangeListener listener) {
        listeners.remove(listener);
    }

    public void getTalkByMsgTypeAsync(List<Integer> talkTypes, GetTalkByMsgTypeCb callback) {
        int[] types = new int[talkTypes.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = talkTypes.get(i);
        }
        getTalkByMsgTypeAsync(types, callback);
    }

    public void getTalkByMsgTypeAsync(final int[] talkTypes, final GetTalkByMsgTypeCb callback) {
        final MessageApi api = Client.getMessageApi();
        ClientManager.post(new Runnable() {
            @Override
            public void run() {
                if (api == null) {
                    callback.done(Gmacs.Error.ERROR_NOT_LOGGED_IN.getErrorCode(), Gmacs.Error.ERROR_NOT_LOGGED_IN.getErrorMessage(), null, 0);
                    return;
                }
                List<Talk> talks = new ArrayList<>();
                int unread = 0;
                for (Define.Talk talk : api.getTalks(talkTypes)) {
                    Talk item = new Talk(talk);
                    UserBean user = Client.getContactApi() == null ? null : Client.getContactApi().getUserInfo(talk.other_id, talk.other_source);
                    item.mTalkOtherUserInfo = user == null ? null : new UserInfo(user);
                    talks.add(item);
                    unread += talk.unread_count;
                }
                callback.done(0, "", talks, unread);
            }
        });
    }

    public void deleteTalkByIdAsync(final String otherId, final int otherSource, final ClientManager.CallBack callBack) {
        final MessageApi api = Client.getMessageApi();
        ClientManager.post(new Runnable() {
            @Override
            public void run() {
                Define.ErrorInfo error = api == null ? new Define.ErrorInfo(Gmacs.Error.ERROR_NOT_LOGGED_IN.getErrorCode(),
                        Gmacs.Error.ERROR_NOT_LOGGED_IN.getErrorMessage()) : api.deleteTalk(otherId, otherSource);
                if (callBack != null) {
                    callBack.done(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /** Marks the talk's messages read. */
    public void ackTalkShow(String otherId, int otherSource) {
        MessageApi api = Client.getMessageApi();
        if (api != null) {
            api.ackTalkShow(otherId, otherSource);
        }
    }

    public synchronized void activeTalk(String otherId, int otherSource) {
        if (!multiActive) {
            activeTalks.clear();
        }
        activeTalks.add(otherId + ":" + otherSource);
    }

    public synchronized void deactiveTalk(String otherId, int otherSource) {
        activeTalks.remove(otherId + ":" + otherSource);
    }

    public synchronized boolean isTalking() {
        return !activeTalks.isEmpty();
    }

    /** True when the message belongs to an active talk. */
    public synchronized boolean isBelongTalking(Message message) {
        Message.MessageUserInfo other = message.mIsSelfSendMsg ? message.mReceiverInfo : message.mSenderInfo;
        return other != null && activeTalks.contains(other.mUserId + ":" + other.mUserSource);
    }
}
