package com.common.gmacs.parse.contact;

import android.text.TextUtils;

import com.dortefen.wchat.api.bean.UserBean;

/**
 * A user as the logged-in user sees it: profile, whether a contact, and the remark given to it.
 */
public class UserInfo {
    protected String id;
    protected int source;
    protected String deviceId;
    protected String name;
    protected String avatar;
    public boolean isContact;
    public Remark remark;

    public UserInfo(UserBean bean) {
        id = bean.id;
        source = bean.source;
        name = bean.name;
        avatar = bean.avatar;
        isContact = bean.isContact;
        if (bean.remarkName != null || bean.remarkTelephone != null || bean.description != null || bean.businessSource != null) {
            remark = new Remark();
            remark.remark_name = bean.remarkName;
            remark.remark_telephone = bean.remarkTelephone;
            remark.description = bean.description;
            remark.business_source = bean.businessSource;
        }
    }

    public String getId() {
        return id;
    }

    public int getSource() {
        return source;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    /** The remark name when there is one, else the user's name. */
    public String getNameToShow() {
        return remark != null && !TextUtils.isEmpty(remark.remark_name) ? remark.remark_name : name;
    }
}
