package com.common.gmacs.parse.pubcontact;

import com.common.gmacs.parse.contact.UserInfo;
import com.dortefen.wchat.api.bean.UserBean;

/**
 * A public account open to the user.
 */
public class PublicContactInfo extends UserInfo {

    public PublicContactInfo(UserBean bean) {
        super(bean);
    }
}
