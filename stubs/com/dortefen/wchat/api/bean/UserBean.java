/*
 * Stand-in for the IM engine's user record: a user, contact or public account as the server part
 * keeps it, with the remark that the owner of a contact list gave it.
 */
package com.dortefen.wchat.api.bean;

public class UserBean implements Cloneable {
    public String id;
    public int source;
    public String name;
    public String avatar;
    public boolean isContact;
    public String remarkName;
    public String remarkTelephone;
    public String description;
    public Integer businessSource;
    /** Public accounts only: the function and talk configuration and its version. */
    public String agentConf;
    public String talkConf;
    public int confVersion;

    public UserBean(String id, int source) {
        this.id = id;
        this.source = source;
    }

    public UserBean copy() {
        try {
            return (UserBean) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
