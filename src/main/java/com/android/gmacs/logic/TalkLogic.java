/*
 * Singleton over RecentTalkManager for the recent-talk list. getRecentTalks loads talks of the
 * requested types, by default system, normal, official, postings and group. On success it stores
 * them in cachedTalks and posts a RecentTalksEvent before the caller's callback runs.
 * getCachedTalks returns that last successful list without loading again. Deleting, activating and
 * deactivating a talk go straight to RecentTalkManager, and init registers the instance as the
 * talk-list change listener.
 */
package com.android.gmacs.logic;

import com.android.gmacs.event.RecentTalksEvent;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.RecentTalkManager;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.utils.GLog;
import com.facebook.react.bridge.Callback;
import com.rentafen.gmacs.BaseLogic;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class TalkLogic extends BaseLogic implements RecentTalkManager.TalkChangeListener {
    private volatile static TalkLogic instance;

    public static TalkLogic getInstance() {
        if (instance == null) {
            synchronized (TalkLogic.class) {
                if (instance == null) {
                    instance = new TalkLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Default talk types for getRecentTalks(Callback), filled once in the constructor.
     */
    private final List<Integer> msgTypeList = new ArrayList<>();
    /** The talks of the last load; null before the first. */
    private volatile List<Talk> cachedTalks;

    private TalkLogic() {
        msgTypeList.add(Gmacs.TalkType.TALKTYPE_SYSTEM.getValue());
        msgTypeList.add(Gmacs.TalkType.TALKTYPE_NORMAL.getValue());
        msgTypeList.add(Gmacs.TalkType.TALKTYPE_OFFICIAL.getValue());
        msgTypeList.add(Gmacs.TalkType.TALKTYPE_POSTINGS.getValue());
        msgTypeList.add(Gmacs.TalkType.TALKTYPE_GROUP.getValue());
    }

    @Override
    public void init() {
        super.init();
        RecentTalkManager.getInstance().registerTalkListChangeListener(this);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void onTalkListChanged() {

    }

    /**
     * 获取最近会话列表 异步执行，调用不需要放在线程中执行。
     *
     * @param msgTypeList 需要获取的会话列表消息类型
     * @param callback    结果回调
     */
    public void getRecentTalks(List<Integer> msgTypeList, final Callback callback) {
        RecentTalkManager.getInstance().getTalkByMsgTypeAsync(msgTypeList, new RecentTalkManager.GetTalkByMsgTypeCb() {
            @Override
            public void done(int err, String msg, List<Talk> talkList, int unreadMsgCount) {
                // Zero means success, and only then are the cache and event updated, so a failed
                // load keeps the previous list.
                if (err == 0) {
                    cachedTalks = talkList;
                    EventBus.getDefault().post(new RecentTalksEvent(talkList, unreadMsgCount));
                }
                // The callback gets the raw result, error included, and may be null; it runs after
                // the event post.
                if (callback != null) {
                    callback.invoke(err, msg, talkList, unreadMsgCount);
                }
            }
        });
    }

    /**
     * 获取最近会话列表
     */
    public void getRecentTalks(final Callback callback) {
        // TAG here is BaseLogic's, taken from the runtime class name, e.g. "TalkLogic".
        GLog.d(TAG, "getRecentTalks");
        getRecentTalks(msgTypeList, callback);
    }

    /**
     * 获取最近会话列表，存入缓存并发出 RecentTalksEvent
     */
    public void getRecentTalks() {
        // Loads the default types with no callback, so the result is seen only through the cache
        // and the event.
        getRecentTalks((Callback) null);
    }

    public List<Talk> getCachedTalks() {
        return cachedTalks;
    }

    /**
     * 删除与某人的会话 异步执行，调用不需要放在线程中执行。
     *
     * @param userId   会话对端userId
     * @param sourceId 会话来源id
     * @param callback 回调接口
     */
    public void deleteTalk(String userId, int sourceId, final Callback callback) {
        RecentTalkManager.getInstance().deleteTalkByIdAsync(userId, sourceId, new ClientManager.CallBack() {
            @Override
            public synchronized void done(int code, String msg) {
                // callback is invoked without a null check, so deleteTalk needs a non-null
                // callback.
                callback.invoke(code, msg);
            }
        });
    }

    /**
     * 激活/注册某人为当前聊天对象
     *
     */
    public void activeTalk(String userId, int sourceId) {
        RecentTalkManager.getInstance().activeTalk(userId, sourceId);
    }


    /**
     * 使当前的聊天对象无效
     */
    public void deactiveTalk(String userId, int sourceId) {
        RecentTalkManager.getInstance().deactiveTalk(userId, sourceId);
    }
}
