package com.common.gmacs.core;

import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Remark;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.pubcontact.PublicContactInfo;
import com.dortefen.wchat.api.Client;
import com.dortefen.wchat.api.ContactApi;
import com.dortefen.wchat.api.Define;
import com.dortefen.wchat.api.bean.UserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts, remarks, blacklist, user info and public accounts of the logged-in user. Every result
 * comes back on the main thread.
 */
public class ContactsManager {

    private static volatile ContactsManager instance;

    public interface GetContactsCb {
        void done(int errorCode, String errorMessage, List<Contact> contacts, List<Contact> stars);
    }

    public interface IsBlackedCb {
        void done(int errorCode, String errorMessage, int status);
    }

    public interface GetPublicAccountListCb {
        void done(int errorCode, String errorMessage, List<PublicContactInfo> publicAccountList);
    }

    public interface GetPAFunctionConfCb {
        void done(int errorCode, String errorMessage, String agentConf, String talkConf, int version);
    }

    public interface GetUserInfoCb {
        void done(int errorCode, String errorMessage, UserInfo userInfo);
    }

    /** Told when the contact list changes. */
    public interface ContactsChangeListener {
        void onContactsChanged();
    }

    private final List<ContactsChangeListener> changeListeners = new ArrayList<>();

    public static ContactsManager getInstance() {
        if (instance == null) {
            synchronized (ContactsManager.class) {
                if (instance == null) {
                    instance = new ContactsManager();
                }
            }
        }
        return instance;
    }

    public void registerContactsChangeListener(ContactsChangeListener listener) {
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    public void unRegisterContactsChangeListener(ContactsChangeListener listener) {
        changeListeners.remove(listener);
    }

    /** A call that needs the engine: run on the main thread, or answered "not logged in". */
    private abstract static class Call implements Runnable {
        ContactApi api = Client.getContactApi();

        abstract void run(ContactApi api);

        abstract void fail(int errorCode, String errorMessage);

        @Override
        public void run() {
            if (api == null) {
                fail(Gmacs.Error.ERROR_NOT_LOGGED_IN.getErrorCode(), Gmacs.Error.ERROR_NOT_LOGGED_IN.getErrorMessage());
            } else {
                run(api);
            }
        }
    }

    /** A change of the contact list: the callback gets its result, and listeners hear of a change. */
    private void change(final boolean contactsChange, final ClientManager.CallBack callBack, final Change change) {
        ClientManager.post(new Call() {
            @Override
            void run(ContactApi api) {
                Define.ErrorInfo error = change.apply(api);
                if (callBack != null) {
                    callBack.done(error.getErrorCode(), error.getErrorMessage());
                }
                if (contactsChange && error.getErrorCode() == 0) {
                    for (ContactsChangeListener listener : new ArrayList<>(changeListeners)) {
                        listener.onContactsChanged();
                    }
                }
            }

            @Override
            void fail(int errorCode, String errorMessage) {
                if (callBack != null) {
                    callBack.done(errorCode, errorMessage);
                }
            }
        });
    }

    private interface Change {
        Define.ErrorInfo apply(ContactApi api);
    }

    public void getContactsAsync(final GetContactsCb callback) {
        ClientManager.post(new Call() {
            @Override
            void run(ContactApi api) {
                List<Contact> contacts = new ArrayList<>();
                for (UserBean bean : api.getContacts()) {
                    contacts.add(new Contact(bean));
                }
                callback.done(0, "", contacts, new ArrayList<Contact>());
            }

            @Override
            void fail(int errorCode, String errorMessage) {
                callback.done(errorCode, errorMessage, null, null);
            }
        });
    }

    public void remarkAsync(final String userId, final int userSource, final String name, final Remark remark,
                            ClientManager.CallBack callBack) {
        change(true, callBack, new Change() {
            @Override
            public Define.ErrorInfo apply(ContactApi api) {
                UserBean bean = new UserBean(userId, userSource);
                bean.remarkName = name;
                if (remark != null) {
                    bean.remarkTelephone = remark.remark_telephone;
                    bean.description = remark.description;
                    bean.businessSource = remark.business_source;
                }
                return api.remark(userId, userSource, bean);
            }
        });
    }

    public void delContactAsync(final String userId, final int userSource, ClientManager.CallBack callBack) {
        change(true, callBack, new Change() {
            @Override
            public Define.ErrorInfo apply(ContactApi api) {
                return api.deleteContact(userId, userSource);
            }
        });
    }

    public void addBlackListAsync(final String userId, final int userSource, ClientManager.CallBack callBack) {
        change(false, callBack, new Change() {
            @Override
            public Define.ErrorInfo apply(ContactApi api) {
                return api.setBlacked(userId, userSource, true);
            }
        });
    }

    public void deleteBlackListAsync(final String userId, final int userSource, ClientManager.CallBack callBack) {
        change(false, callBack, new Change() {
            @Override
            public Define.ErrorInfo apply(ContactApi api) {
                return api.setBlacked(userId, userSource, false);
            }
        });
    }

    /** status 1: the user is on the blacklist, 0: not. */
    public void isBlackedAsync(final String userId, final int userSource, final IsBlackedCb callback) {
        ClientManager.post(new Call() {
            @Override
            void run(ContactApi api) {
                callback.done(0, "", api.isBlacked(userId, userSource) ? 1 : 0);
            }

            @Override
            void fail(int errorCode, String errorMessage) {
                callback.done(errorCode, errorMessage, 0);
            }
        });
    }

    public void getUserInfoAsync(final String userId, final int userSource, final GetUserInfoCb callback) {
        ClientManager.post(new Call() {
            @Override
            void run(ContactApi api) {
                UserBean bean = api.getUserInfo(userId, userSource);
                if (bean == null) {
                    callback.done(40004, "no such user", null);
                } else {
                    callback.done(0, "", new UserInfo(bean));
                }
            }

            @Override
            void fail(int errorCode, String errorMessage) {
                callback.done(errorCode, errorMessage, null);
            }
        });
    }

    public void getPublicAccountListAsync(final int source, final GetPublicAccountListCb callback) {
        ClientManager.post(new Call() {
            @Override
            void run(ContactApi api) {
                List<PublicContactInfo> list = new ArrayList<>();
                for (UserBean bean : api.getPublicAccounts(source)) {
                    list.add(new PublicContactInfo(bean));
                }
                callback.done(0, "", list);
            }

            @Override
            void fail(int errorCode, String errorMessage) {
                callback.done(errorCode, errorMessage, null);
            }
        });
    }

    /** The configuration of one of the public accounts open to the given source. */
    public void getPAFunctionConfAsync(final String accountId, final int source, final GetPAFunctionConfCb callback) {
        ClientManager.post(new Call() {
            @Override
            void run(ContactApi api) {
                for (UserBean bean : api.getPublicAccounts(source)) {
                    if (bean.id.equals(accountId)) {
                        callback.done(0, "", bean.agentConf, bean.talkConf, bean.confVersion);
                        return;
                    }
                }
                callback.done(40004, "no such public account", null, null, 0);
            }

            @Override
            void fail(int errorCode, String errorMessage) {
                callback.done(errorCode, errorMessage, null, null, 0);
            }
        });
    }
}
