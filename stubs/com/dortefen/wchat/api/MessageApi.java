/*
 * Stand-in for the IM engine's message API (com.dortefen.wchat.api.MessageApi): the logged-in
 * user's local store (save, update, query, delete, talks and unread counts) and sending through
 * the in-process server part. Callbacks are made on the calling thread.
 */
package com.dortefen.wchat.api;

import com.dortefen.wchat.api.bean.GlobalSearchedTalk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageApi {

    MessageApi() {
    }

    public void saveMessage(Define.Msg msg, Define.SaveMessageCallback callback) {
        Define.Msg saved;
        synchronized (Client.LOCK) {
            Define.Msg old = find(msg.local_id);
            if (old != null) {
                List<Define.Msg> list = Client.messages();
                saved = msg.copy();
                saved.self_send = old.self_send;
                list.set(list.indexOf(old), saved);
            } else {
                saved = Client.store(own(msg.copy()));
            }
            saved = saved.copy();
        }
        Client.talkChanged();
        callback.saveMsgCallback(Define.OK, saved);
    }

    public void saveFakeMessage(Define.Msg msg, Define.SaveFakeMsgCallback callback) {
        Define.Msg saved;
        synchronized (Client.LOCK) {
            saved = Client.store(own(msg.copy()));
            saved.send_status = 4;
            saved = saved.copy();
        }
        Client.talkChanged();
        callback.done(Define.OK, saved);
    }

    /** Sends through the server part, which gives the message its server id. */
    public void sendMessage(Define.Msg msg, Define.SendMessageCallback callback) {
        Define.Msg sent = msg.copy();
        Define.ErrorInfo error = WChatServer.send(sent);
        callback.sendMsgCallback(error, sent);
    }

    public void updateSendStatus(Define.Msg msg, Define.SendStatus status, Define.UpdateSendStatusCallback callback) {
        synchronized (Client.LOCK) {
            Define.Msg stored = find(msg.local_id);
            if (stored != null) {
                stored.send_status = status.value;
                if (msg.msg_id > 0) {
                    stored.msg_id = msg.msg_id;
                }
            }
        }
        callback.updateSendStatusCallback(Define.OK);
    }

    /** The newest count messages of a talk older than lastLocalId (-1: the newest), oldest first. */
    public void getHistory(String otherId, int otherSource, long lastLocalId, int count, Define.GetHistoryCallback callback) {
        List<Define.Msg> talk = talk(otherId, otherSource);
        List<Define.Msg> page = new ArrayList<>();
        for (int i = talk.size() - 1; i >= 0 && page.size() < count; i--) {
            if (lastLocalId < 0 || talk.get(i).local_id < lastLocalId) {
                page.add(0, talk.get(i));
            }
        }
        callback.getHistoryCallback(Define.OK, page);
    }

    /** The count messages of a talk that follow lastLocalId, oldest first. */
    public void getHistoryAfter(String otherId, int otherSource, long lastLocalId, int count, Define.GetHistoryCallback callback) {
        List<Define.Msg> page = new ArrayList<>();
        for (Define.Msg msg : talk(otherId, otherSource)) {
            if (msg.local_id > lastLocalId && page.size() < count) {
                page.add(msg);
            }
        }
        callback.getHistoryCallback(Define.OK, page);
    }

    public void getMessages(String otherId, int otherSource, long[] localIds, Define.GetHistoryCallback callback) {
        List<Define.Msg> found = new ArrayList<>();
        for (Define.Msg msg : talk(otherId, otherSource)) {
            for (long id : localIds) {
                if (msg.local_id == id) {
                    found.add(msg);
                }
            }
        }
        callback.getHistoryCallback(Define.OK, found);
    }

    public void getMsgsWithType(String otherId, int otherSource, String[] showTypes, long localId, int count,
                                Define.getMsgsWithTypeCallback callback) {
        List<Define.Msg> found = new ArrayList<>();
        for (Define.Msg msg : talk(otherId, otherSource)) {
            if (Arrays.asList(showTypes).contains(msg.show_type) && (localId == 0 || msg.local_id < localId)
                    && found.size() < count) {
                found.add(msg);
            }
        }
        callback.done(Define.OK, found);
    }

    /** talkIds are "id:source" (or plain ids, any source). */
    public void getTalksWithType(List<String> talkIds, String[] showTypes, int count, Define.getTalksWithTypeCallback callback) {
        List<GlobalSearchedTalk> talks = new ArrayList<>();
        for (Define.Talk talk : getTalks(null)) {
            String key = talk.other_id + ":" + talk.other_source;
            if (talkIds.contains(key) || talkIds.contains(talk.other_id)) {
                List<Define.Msg> msgs = new ArrayList<>();
                for (Define.Msg msg : talk(talk.other_id, talk.other_source)) {
                    if (Arrays.asList(showTypes).contains(msg.show_type) && msgs.size() < count) {
                        msgs.add(msg);
                    }
                }
                if (!msgs.isEmpty()) {
                    talks.add(new GlobalSearchedTalk(talk.other_id, talk.other_source, msgs));
                }
            }
        }
        callback.done(Define.OK, talks);
    }

    public void deleteByLocalId(String otherId, int otherSource, long localId, Define.DeleteByMsgIdCallback callback) {
        boolean removed;
        synchronized (Client.LOCK) {
            Define.Msg msg = find(localId);
            removed = msg != null && Client.messages().remove(msg);
        }
        Client.talkChanged();
        callback.deleteByMsgIdCallback(removed ? Define.OK : new Define.ErrorInfo(40004, "no such message"));
    }

    public void updatePlayStatusBatch(String otherId, int otherSource, long[] localIds, Define.PlayStatus status,
                                      boolean flush, Define.UpdatePlayStatusBatchByMsgIdCallback callback) {
        synchronized (Client.LOCK) {
            for (long id : localIds) {
                Define.Msg msg = find(id);
                if (msg != null) {
                    msg.play_status = status.ordinal();
                }
            }
        }
        callback.updatePlayStatusBatchByMsgIdCallback(Define.OK);
    }

    /** The talks of the given talk types (null: all), newest first, with their unread counts. */
    public List<Define.Talk> getTalks(int[] talkTypes) {
        Map<String, Define.Talk> talks = new LinkedHashMap<>();
        synchronized (Client.LOCK) {
            for (Define.Msg msg : Client.messages()) {
                if (msg.is_deleted || msg.hide_on_talk_list) {
                    continue;
                }
                String id = msg.otherId(Client.userId);
                int source = msg.otherSource(Client.userId);
                Define.Talk talk = talks.remove(id + ":" + source);
                if (talk == null) {
                    talk = new Define.Talk();
                    talk.other_id = id;
                    talk.other_source = source;
                }
                talk.talk_type = msg.talk_type;
                talk.last_msg = msg.copy();
                if (!msg.self_send && msg.read_status == 0) {
                    talk.unread_count++;
                }
                talks.put(id + ":" + source, talk);
            }
        }
        List<Define.Talk> list = new ArrayList<>();
        for (Define.Talk talk : talks.values()) {
            if (talkTypes == null || contains(talkTypes, talk.talk_type)) {
                list.add(talk);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /** Deletes a talk with all its messages. */
    public Define.ErrorInfo deleteTalk(String otherId, int otherSource) {
        synchronized (Client.LOCK) {
            List<Define.Msg> talk = talk(otherId, otherSource);
            if (talk.isEmpty()) {
                return new Define.ErrorInfo(40004, "no such talk");
            }
            for (Define.Msg msg : talk) {
                Client.messages().remove(find(msg.local_id));
            }
        }
        Client.talkChanged();
        return Define.OK;
    }

    /** Marks every message of a talk read. */
    public void ackTalkShow(String otherId, int otherSource) {
        synchronized (Client.LOCK) {
            for (Define.Msg msg : talk(otherId, otherSource)) {
                find(msg.local_id).read_status = 1;
            }
        }
        Client.talkChanged();
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /** Marks a message written by the logged-in user as its own. */
    private static Define.Msg own(Define.Msg msg) {
        msg.self_send = Client.userId.equals(msg.sender_id) && Client.userSource == msg.sender_source;
        return msg;
    }

    /** Copies of a talk's messages, oldest first. */
    static List<Define.Msg> talk(String otherId, int otherSource) {
        List<Define.Msg> list = new ArrayList<>();
        synchronized (Client.LOCK) {
            for (Define.Msg msg : Client.messages()) {
                if (otherId.equals(msg.otherId(Client.userId)) && otherSource == msg.otherSource(Client.userId)) {
                    list.add(msg.copy());
                }
            }
        }
        return list;
    }

    private static Define.Msg find(long localId) {
        for (Define.Msg msg : Client.messages()) {
            if (localId > 0 && msg.local_id == localId) {
                return msg;
            }
        }
        return null;
    }
}
