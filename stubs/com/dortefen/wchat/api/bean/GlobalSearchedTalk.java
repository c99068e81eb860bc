/*
 * Stand-in for the IM engine's search result: one talk and its messages of the asked show types.
 */
package com.dortefen.wchat.api.bean;

import com.dortefen.wchat.api.Define;

import java.util.List;

public class GlobalSearchedTalk {
    public String talkId;
    public int talkSource;
    public List<Define.Msg> msgs;

    public GlobalSearchedTalk(String talkId, int talkSource, List<Define.Msg> msgs) {
        this.talkId = talkId;
        this.talkSource = talkSource;
        this.msgs = msgs;
    }
}
