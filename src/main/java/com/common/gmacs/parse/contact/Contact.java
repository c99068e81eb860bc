package com.common.gmacs.parse.contact;

import com.dortefen.wchat.api.bean.UserBean;

/**
 * An entry of the contact list.
 */
public class Contact extends UserInfo {

    public Contact(UserBean bean) {
        super(bean);
    }
}
