/*
 * Stand-in for the IM engine's client (com.dortefen.wchat.api.Client). It keeps the session of the
 * logged-in user and that user's local message store in memory, hands out local ids, and talks to
 * the in-process server part (WChatServer) that carries messages between users. The message API is
 * there only while a user is logged in, as with the engine, whose database opens per user.
 */
package com.dortefen.wchat.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Client {

    /** Connect states handed to the status callback. */
    public static final int STATUS_DISCONNECTED = 0, STATUS_CONNECTED = 3, STATUS_KICKED_OFF = 4;

    /** What the core hears about the session: the connect state, and a refused token. */
    public interface SessionCallback {
        void connectStatusChanged(int status);

        void tokenInvalid(String message);
    }

    /** Called whenever a talk of the logged-in user changes (a message stored, read or deleted). */
    public interface TalkChangeCallback {
        void talkChanged();
    }

    static final Object LOCK = new Object();
    /** Each user's local messages, by environment and "id:source"; kept across logins as the engine's database is. */
    private static final Map<String, List<Define.Msg>> STORES = new HashMap<>();
    private static long nextLocalId = 1;
    static String userId;
    static int userSource;
    static String deviceId;
    /** The server environment worked against: 0 release, 1 test, 2 integration, 3 pre-release, 4 debug. */
    static int envi;
    private static Define.ReceiveMsgCallback receiveCallback;
    private static SessionCallback sessionCallback;
    private static TalkChangeCallback talkChangeCallback;
    private static final MessageApi MESSAGE_API = new MessageApi();
    private static final UnreadMessageApi UNREAD_API = new UnreadMessageApi();
    private static final ContactApi CONTACT_API = new ContactApi();

    public static MessageApi getMessageApi() {
        return userId == null ? null : MESSAGE_API;
    }

    public static UnreadMessageApi getUnreadMessageApi() {
        return userId == null ? null : UNREAD_API;
    }

    public static ContactApi getContactApi() {
        return userId == null ? null : CONTACT_API;
    }

    public static void registerReceiveMsgCallback(Define.ReceiveMsgCallback callback) {
        receiveCallback = callback;
    }

    public static void setSessionCallback(SessionCallback callback) {
        sessionCallback = callback;
    }

    public static void setTalkChangeCallback(TalkChangeCallback callback) {
        talkChangeCallback = callback;
    }

    /** Chooses the server environment for the logins that follow. */
    public static void setServerEnvi(int environment) {
        envi = environment;
    }

    /**
     * Logs in at the server part with the user's name and avatar (null keeps what it holds);
     * messages kept for the user while away arrive then.
     */
    public static Define.ErrorInfo login(String id, int source, String device, String token, String name, String avatar) {
        Define.ErrorInfo error = WChatServer.login(id, source, device, token, name, avatar);
        if (error.errorCode != 0) {
            if (sessionCallback != null) {
                sessionCallback.tokenInvalid(error.errorMessage);
            }
            return error;
        }
        synchronized (LOCK) {
            userId = id;
            userSource = source;
            deviceId = device;
        }
        if (sessionCallback != null) {
            sessionCallback.connectStatusChanged(STATUS_CONNECTED);
        }
        WChatServer.flush(id, source);
        return error;
    }

    /** Closes the session; the local store stays. */
    public static void logout() {
        String id = userId;
        if (id == null) {
            return;
        }
        WChatServer.logout(id, userSource, deviceId);
        userId = null;
        if (sessionCallback != null) {
            sessionCallback.connectStatusChanged(STATUS_DISCONNECTED);
        }
    }

    static boolean isOnline(String id, int source) {
        return id.equals(userId) && source == userSource;
    }

    /** The server part closed this session because the user logged in elsewhere. */
    static void kickedOff() {
        userId = null;
        if (sessionCallback != null) {
            sessionCallback.connectStatusChanged(STATUS_KICKED_OFF);
        }
    }

    /** A message from the server part for the logged-in user: stored, then handed on. */
    static void deliver(Define.Msg msg) {
        Define.Msg stored;
        synchronized (LOCK) {
            stored = msg.copy();
            stored.self_send = false;
            stored.read_status = 0;
            stored.send_status = 3;
            store(stored);
        }
        talkChanged();
        if (receiveCallback != null) {
            receiveCallback.receiveMsgCallback(stored.copy());
        }
    }

    /** Gives a new local id, a time (a received one keeps the server's) and a client id, and keeps it. */
    static Define.Msg store(Define.Msg msg) {
        msg.local_id = nextLocalId++;
        if (msg.update_time == 0) {
            msg.update_time = System.currentTimeMillis();
        }
        if (msg.c_msg_id == null) {
            msg.c_msg_id = java.util.UUID.randomUUID().toString();
        }
        messages().add(msg);
        return msg;
    }

    static List<Define.Msg> messages() {
        String key = WChatServer.key(userId, userSource);
        List<Define.Msg> list = STORES.get(key);
        if (list == null) {
            list = new ArrayList<>();
            STORES.put(key, list);
        }
        return list;
    }

    static void talkChanged() {
        if (talkChangeCallback != null) {
            talkChangeCallback.talkChanged();
        }
    }
}
