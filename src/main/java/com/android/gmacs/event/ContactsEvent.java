package com.android.gmacs.event;

import com.common.gmacs.parse.contact.Contact;

import java.util.List;

/**
 * The contact list, posted on EventBus when it was loaded or changed.
 */
public class ContactsEvent {
    public final List<Contact> contacts;
    public final List<Contact> stars;

    public ContactsEvent(List<Contact> contacts, List<Contact> stars) {
        this.contacts = contacts;
        this.stars = stars;
    }
}
