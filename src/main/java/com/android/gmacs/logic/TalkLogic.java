package com.android.gmacs.logic;

import com.android.gmacs.event.RecentTalksEvent;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.RecentTalkManager;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.utils.GLog;
import com.rentafen.gmacs.BaseLogic;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the recent talks: loads them, caches them for lookups, reloads them when the talk list
 * changes and posts each load as a RecentTalksEvent.
 */
public class TalkLogic extends BaseLogic implements RecentTalkManager.TalkChangeListener {

    private volatile static TalkLogic instance;

    /** Talk types loaded: system, normal, official, postings and group. */
    private final List<Integer> msgTypeList = new ArrayList<>();
    private volatile List<Talk> cachedTalks;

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
        RecentTalkManager.getInstance().unRegisterTalkListChangeListener(this);
    }

    @Override
    public void onTalkListChanged() {
        getRecentTalks();
    }

    /** Loads the recent talks into the cache and posts them. */
    public void getRecentTalks() {
        GLog.d(TAG, "getRecentTalks");
        RecentTalkManager.getInstance().getTalkByMsgTypeAsync(msgTypeList, new RecentTalkManager.GetTalkByMsgTypeCb() {
            @Override
            public void done(int errorCode, String errorMessage, List<Talk> talks, int allUnreadCount) {
                if (errorCode == 0) {
                    cachedTalks = talks;
                    EventBus.getDefault().post(new RecentTalksEvent(talks, allUnreadCount));
                }
            }
        });
    }

    /** The talks of the last load; null before the first. */
    public List<Talk> getCachedTalks() {
        return cachedTalks;
    }

    public void activeTalk(String userId, int sourceId) {
        RecentTalkManager.getInstance().activeTalk(userId, sourceId);
    }

    public void deactiveTalk(String userId, int sourceId) {
        RecentTalkManager.getInstance().deactiveTalk(userId, sourceId);
    }
}
