package com.android.gmacs.logic;

import com.android.gmacs.event.ContactsEvent;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.parse.contact.Contact;
import com.rentafen.gmacs.BaseLogic;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Between init and destroy, loads the contact list and each changed list and posts it as a
 * ContactsEvent.
 */
public class ContactLogic extends BaseLogic implements ContactsManager.ContactsChangeListener {

    private volatile static ContactLogic instance;

    public static ContactLogic getInstance() {
        if (instance == null) {
            synchronized (ContactLogic.class) {
                if (instance == null) {
                    instance = new ContactLogic();
                }
            }
        }
        return instance;
    }

    private ContactLogic() {
    }

    @Override
    public void init() {
        super.init();
        ContactsManager.getInstance().registerContactsChangeListener(this);
        onContactsChanged();
    }

    @Override
    public void destroy() {
        super.destroy();
        ContactsManager.getInstance().unRegisterContactsChangeListener(this);
    }

    @Override
    public void onContactsChanged() {
        ContactsManager.getInstance().getContactsAsync(new ContactsManager.GetContactsCb() {
            @Override
            public void done(int errorCode, String errorMessage, List<Contact> contacts, List<Contact> stars) {
                if (errorCode == 0) {
                    EventBus.getDefault().post(new ContactsEvent(contacts, stars));
                }
            }
        });
    }
}
