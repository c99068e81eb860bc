/*
 * Stand-in for the IM engine's contact calls: the logged-in user's contacts, remarks, blacklist,
 * public accounts and groups, answered by the in-process server part.
 */
package com.dortefen.wchat.api;

import com.dortefen.wchat.api.bean.UserBean;

import java.util.List;

public class ContactApi {

    ContactApi() {
    }

    public List<UserBean> getContacts() {
        return WChatServer.getContacts(Client.userId, Client.userSource);
    }

    public Define.ErrorInfo deleteContact(String otherId, int otherSource) {
        return result(WChatServer.deleteContact(Client.userId, Client.userSource, otherId, otherSource));
    }

    public Define.ErrorInfo remark(String otherId, int otherSource, UserBean remark) {
        return result(WChatServer.remark(Client.userId, Client.userSource, otherId, otherSource, remark));
    }

    /** Null for a user the server does not know. */
    public UserBean getUserInfo(String otherId, int otherSource) {
        return WChatServer.getUserInfo(Client.userId, Client.userSource, otherId, otherSource);
    }

    public Define.ErrorInfo setBlacked(String otherId, int otherSource, boolean blacked) {
        WChatServer.setBlacked(Client.userId, Client.userSource, otherId, otherSource, blacked);
        return Define.OK;
    }

    public boolean isBlacked(String otherId, int otherSource) {
        return WChatServer.isBlacked(Client.userId, Client.userSource, otherId, otherSource);
    }

    public List<UserBean> getPublicAccounts(int source) {
        return WChatServer.getPublicAccounts(source);
    }

    public String createGroup(String name, String logo, int targetEndType, int modeType, String notice,
                              String customInfo, List<UserBean> members) {
        return WChatServer.createGroup(Client.userId, Client.userSource, name, logo, targetEndType, modeType, notice,
                customInfo, members);
    }

    public int getUserSource() {
        return Client.userSource;
    }

    private static Define.ErrorInfo result(boolean done) {
        return done ? Define.OK : new Define.ErrorInfo(WChatServer.ERROR_NOT_FOUND, "no such contact");
    }
}
