package com.android.gmacs.event;

import com.common.gmacs.parse.talk.Talk;

import java.util.List;

/**
 * The recent talks and their unread total, posted on EventBus when the list was loaded.
 */
public class RecentTalksEvent {
    public final List<Talk> talks;
    public final int allUnreadCount;

    public RecentTalksEvent(List<Talk> talks, int allUnreadCount) {
        this.talks = talks;
        this.allUnreadCount = allUnreadCount;
    }
}
