/*
 * Stand-in for the IM server, in process: it keeps users, sessions, contact lists, blacklists,
 * public accounts and groups, gives each sent message its server id and carries it to the
 * receiver: at once when the receiver is the logged-in Client, else when that user logs in. Each
 * message carries its sender's name and avatar as the server holds them. Users, sessions,
 * messages, contacts and blacklists are kept per environment: the one the Client works against.
 * A test or the start plays another user through sendFrom, addContact and the like.
 */
package com.dortefen.wchat.api;

import com.dortefen.wchat.api.bean.UserBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WChatServer {

    public static final int ERROR_TOKEN_INVALID = 41001, ERROR_NOT_CONNECTED = 30001, ERROR_BLACKED = 41003,
            ERROR_NOT_FOUND = 40004, ERROR_INVALID_PARAM = 40001;

    private static final Map<String, UserBean> USERS = new HashMap<>();
    /** Online user -> device id. */
    private static final Map<String, String> SESSIONS = new HashMap<>();
    private static final Map<String, List<Define.Msg>> PENDING = new HashMap<>();
    private static final Map<String, List<Define.Msg>> RECEIVED = new HashMap<>();
    private static final Map<String, Map<String, UserBean>> CONTACTS = new HashMap<>();
    private static final Map<String, Set<String>> BLACKLISTS = new HashMap<>();
    private static final Map<Integer, List<UserBean>> PUBLIC_ACCOUNTS = new HashMap<>();
    private static final Map<String, String[]> GROUPS = new LinkedHashMap<>();
    private static long nextMsgId = 1000;

    private WChatServer() {
    }

    static String key(String id, int source) {
        return Client.envi + "/" + id + ":" + source;
    }

    /** Registers a user's profile (name and avatar). */
    public static synchronized UserBean addUser(String id, int source, String name, String avatar) {
        UserBean user = user(id, source);
        user.name = name;
        user.avatar = avatar;
        return user;
    }

    private static UserBean user(String id, int source) {
        UserBean user = USERS.get(key(id, source));
        if (user == null) {
            user = new UserBean(id, source);
            USERS.put(key(id, source), user);
        }
        return user;
    }

    /**
     * A session needs a token; a login from another device closes the earlier session. A name or
     * avatar given becomes the user's.
     */
    static Define.ErrorInfo login(String id, int source, String device, String token, String name, String avatar) {
        if (id == null || id.isEmpty() || token == null || token.isEmpty()) {
            return new Define.ErrorInfo(ERROR_TOKEN_INVALID, "token invalid");
        }
        boolean kick;
        synchronized (WChatServer.class) {
            UserBean user = user(id, source);
            user.name = name != null ? name : user.name;
            user.avatar = avatar != null ? avatar : user.avatar;
            String old = SESSIONS.put(key(id, source), String.valueOf(device));
            kick = old != null && !old.equals(String.valueOf(device)) && Client.isOnline(id, source);
        }
        if (kick) {
            Client.kickedOff();
        }
        return Define.OK;
    }

    /** The same user logs in on another device (as another phone would). */
    public static void loginElsewhere(String id, int source, String device) {
        login(id, source, device, "other-device", null, null);
    }

    static synchronized void logout(String id, int source, String device) {
        SESSIONS.remove(key(id, source), String.valueOf(device));
    }

    /** Hands the messages kept for a user while away to the Client. */
    static void flush(String id, int source) {
        List<Define.Msg> pending;
        synchronized (WChatServer.class) {
            pending = PENDING.remove(key(id, source));
        }
        if (pending != null) {
            for (Define.Msg msg : pending) {
                Client.deliver(msg);
            }
        }
    }

    /** A message sent by the logged-in Client. */
    static Define.ErrorInfo send(Define.Msg msg) {
        synchronized (WChatServer.class) {
            if (!SESSIONS.containsKey(key(msg.sender_id, msg.sender_source))) {
                return new Define.ErrorInfo(ERROR_NOT_CONNECTED, "not connected");
            }
        }
        return route(msg);
    }

    /** Another user sends a message whose content is the card JSON of the given show type. */
    public static Define.Msg sendFrom(String fromId, int fromSource, String toId, int toSource, int talkType,
                                      String showType, String content) {
        Define.Msg msg = new Define.Msg();
        msg.sender_id = fromId;
        msg.sender_source = fromSource;
        msg.receiver_id = toId;
        msg.receiver_source = toSource;
        msg.talk_type = talkType;
        msg.show_type = showType;
        msg.content = content;
        msg.c_msg_id = java.util.UUID.randomUUID().toString();
        Define.ErrorInfo error = route(msg);
        if (error.errorCode != 0) {
            throw new IllegalStateException(error.toString());
        }
        return msg;
    }

    private static Define.ErrorInfo route(Define.Msg msg) {
        String to = key(msg.receiver_id, msg.receiver_source);
        boolean online;
        synchronized (WChatServer.class) {
            if (msg.receiver_id == null || msg.receiver_id.isEmpty()) {
                return new Define.ErrorInfo(ERROR_INVALID_PARAM, "no receiver");
            }
            Set<String> black = BLACKLISTS.get(to);
            if (black != null && black.contains(key(msg.sender_id, msg.sender_source))) {
                return new Define.ErrorInfo(ERROR_BLACKED, "the receiver has blacklisted the sender");
            }
            UserBean sender = USERS.get(key(msg.sender_id, msg.sender_source));
            if (sender != null) {
                msg.sender_name = sender.name;
                msg.sender_avatar = sender.avatar;
            }
            msg.msg_id = nextMsgId++;
            msg.link_msg_id = msg.msg_id;
            msg.update_time = System.currentTimeMillis();
            list(RECEIVED, to).add(msg.copy());
            online = Client.isOnline(msg.receiver_id, msg.receiver_source);
            if (!online) {
                list(PENDING, to).add(msg.copy());
            }
        }
        if (online) {
            Client.deliver(msg);
        }
        return Define.OK;
    }

    /** Every message the server carried to a user. */
    public static synchronized List<Define.Msg> received(String id, int source) {
        return new ArrayList<>(list(RECEIVED, key(id, source)));
    }

    private static List<Define.Msg> list(Map<String, List<Define.Msg>> map, String key) {
        List<Define.Msg> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    /** Puts another user on a user's contact list (as an accepted friend request does). */
    public static synchronized void addContact(String id, int source, String otherId, int otherSource) {
        contacts(id, source).put(key(otherId, otherSource), user(otherId, otherSource));
    }

    private static Map<String, UserBean> contacts(String id, int source) {
        Map<String, UserBean> map = CONTACTS.get(key(id, source));
        if (map == null) {
            map = new LinkedHashMap<>();
            CONTACTS.put(key(id, source), map);
        }
        return map;
    }

    static synchronized List<UserBean> getContacts(String id, int source) {
        List<UserBean> list = new ArrayList<>();
        for (UserBean contact : contacts(id, source).values()) {
            UserBean copy = contact.copy();
            copy.isContact = true;
            list.add(copy);
        }
        return list;
    }

    static synchronized boolean deleteContact(String id, int source, String otherId, int otherSource) {
        return contacts(id, source).remove(key(otherId, otherSource)) != null;
    }

    /** The remark is the owner's own: it is kept on the owner's contact entry. */
    static synchronized boolean remark(String id, int source, String otherId, int otherSource, UserBean remark) {
        UserBean contact = contacts(id, source).get(key(otherId, otherSource));
        if (contact == null) {
            return false;
        }
        contact = contact.copy();
        contact.remarkName = remark.remarkName;
        contact.remarkTelephone = remark.remarkTelephone;
        contact.description = remark.description;
        contact.businessSource = remark.businessSource;
        contacts(id, source).put(key(otherId, otherSource), contact);
        return true;
    }

    static synchronized UserBean getUserInfo(String id, int source, String otherId, int otherSource) {
        UserBean contact = contacts(id, source).get(key(otherId, otherSource));
        UserBean user = contact != null ? contact.copy() : USERS.containsKey(key(otherId, otherSource))
                ? USERS.get(key(otherId, otherSource)).copy() : null;
        if (user != null) {
            user.isContact = contact != null;
        }
        return user;
    }

    static synchronized void setBlacked(String id, int source, String otherId, int otherSource, boolean blacked) {
        Set<String> set = BLACKLISTS.get(key(id, source));
        if (set == null) {
            set = new HashSet<>();
            BLACKLISTS.put(key(id, source), set);
        }
        if (blacked) {
            set.add(key(otherId, otherSource));
        } else {
            set.remove(key(otherId, otherSource));
        }
    }

    static synchronized boolean isBlacked(String id, int source, String otherId, int otherSource) {
        Set<String> set = BLACKLISTS.get(key(id, source));
        return set != null && set.contains(key(otherId, otherSource));
    }

    /** Opens a public account for the users of a source. */
    public static synchronized UserBean addPublicAccount(int forSource, String id, int source, String name,
                                                         String agentConf, String talkConf) {
        UserBean account = addUser(id, source, name, null).copy();
        account.agentConf = agentConf;
        account.talkConf = talkConf;
        account.confVersion = 1;
        List<UserBean> list = PUBLIC_ACCOUNTS.get(forSource);
        if (list == null) {
            list = new ArrayList<>();
            PUBLIC_ACCOUNTS.put(forSource, list);
        }
        list.add(account);
        return account;
    }

    static synchronized List<UserBean> getPublicAccounts(int forSource) {
        List<UserBean> list = new ArrayList<>();
        if (PUBLIC_ACCOUNTS.containsKey(forSource)) {
            for (UserBean account : PUBLIC_ACCOUNTS.get(forSource)) {
                list.add(account.copy());
            }
        }
        return list;
    }

    /** A group gets an id; its creator's source is its source. */
    static synchronized String createGroup(String ownerId, int ownerSource, String name, String logo, int targetEndType,
                                           int modeType, String notice, String customInfo, List<UserBean> members) {
        String id = "g" + (GROUPS.size() + 1);
        StringBuilder memberIds = new StringBuilder();
        for (UserBean member : members) {
            memberIds.append(memberIds.length() > 0 ? "," : "").append(member.id).append(":").append(member.source);
        }
        GROUPS.put(id, new String[]{ownerId + ":" + ownerSource, name, logo, notice, customInfo,
                targetEndType + ":" + modeType, memberIds.toString()});
        return id;
    }

    /** A group as created: owner, name, logo, notice, custom info, end and mode types, members. */
    public static synchronized String[] group(String groupId) {
        return GROUPS.get(groupId);
    }
}
