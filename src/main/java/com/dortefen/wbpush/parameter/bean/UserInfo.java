/*
 * Pairs a user ID with the type of that ID, kept in source, and compares two such pairs.
 */
package com.dortefen.wbpush.parameter.bean;

public class UserInfo {
    private String userid;//用户ID
    private String source;//用户ID类型

    public UserInfo(String userid, String source) {
        this.userid = userid;
        this.source = source;
    }

    public String getUserid() {
        return userid;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Both fields are compared ignoring case. The result is false when obj is null, or when this
     * object's userid or source is null, even if the other object holds the same nulls.
     */
    public boolean equals(UserInfo obj) {
        if (obj != null && userid != null && source != null)
            return userid.equalsIgnoreCase(obj.getUserid())
                    && source.equalsIgnoreCase(obj.getSource());
        else
            return false;

    }
}
