/*
 * Gives EventBus a prebuilt map from subscriber class to its event-handling methods, so that
 * registering a subscriber can read its handlers from this map. The static initializer fills the
 * map once through putIndex, and getSubscriberInfo then only reads it. Each entry names a handler
 * by method name and event parameter type, and every handler shown is delivered on the main
 * thread.
 */
package com.android.gmacs;

import com.android.gmacs.event.AddContactMsgEvent;
import com.android.gmacs.event.ContactReportEvent;
import com.android.gmacs.event.ContactsEvent;
import com.android.gmacs.event.DeleteContactEvent;
import com.android.gmacs.event.FriendUnreadCountEvent;
import com.android.gmacs.event.GetCaptchaEvent;
import com.android.gmacs.event.GroupsEvent;
import com.android.gmacs.event.KickedOutOfGroupEvent;
import com.android.gmacs.event.LoadAddFriendRequestsEvent;
import com.android.gmacs.event.PublicAccountListEvent;
import com.android.gmacs.event.RecentTalksEvent;
import com.android.gmacs.event.RemarkEvent;
import com.android.gmacs.event.StarEvent;
import com.android.gmacs.event.UnreadTotalEvent;
import com.android.gmacs.event.UpdateInsertChatMsgEvent;
import com.android.gmacs.event.ValidateCaptchaEvent;
import com.android.gmacs.event.WChatAlbumImagesDeletedEvent;
import com.android.gmacs.fragment.ContactListFragment;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pubcontact.PAFunctionConfig;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class GmacsEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by subscriber class. A second putIndex for the same class would replace the first
     * entry; each class is added once here.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // Filled only within this static block, before any lookup can run.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true flag tells EventBus to also look for indexed handlers of the subscriber's
        // superclasses. The method name and event class must match a declared method exactly, or
        // resolving this entry at registration fails.
        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.GmacsGroupListActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGroupListChanged", GroupsEvent.class, ThreadMode.MAIN),
        }));

        // Event types can be plain model classes such as Contact. Any posted Contact reaches
        // onGetOtherUserInfo here, not just one tagged as another user's info.
        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.GmacsContactDetailActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onStarEvent", StarEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGetOtherUserInfo", Contact.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRemark", RemarkEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAddContactMsg", AddContactMsgEvent.class, ThreadMode.MAIN),
        }));

        // Two handlers share the name onGetUserInfo and are told apart by their parameter type,
        // Contact or Group, so both pairs must stay in step with the declared overloads.
        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.UserInfoBaseActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGetUserInfo", Contact.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGetUserInfo", Group.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRemark", RemarkEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(com.android.gmacs.fragment.ConversationListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onTalkListChanged", RecentTalksEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(com.android.gmacs.album.WChatAlbumsPreviewActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAlbumImagesDeleted", WChatAlbumImagesDeletedEvent.class, ThreadMode.MAIN),
        }));

        // RemarkEvent is also subscribed by several other classes here, so one posted remark
        // reaches every registered instance of them.
        putIndex(new SimpleSubscriberInfo(ContactListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onContactListChanged", ContactsEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRemark", RemarkEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFriendUnreadCount", FriendUnreadCountEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.GmacsContactRemarkActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRemark", RemarkEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.GmacsBrandServiceListActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPubAccountsEvent", PublicAccountListEvent.class, ThreadMode.MAIN),
        }));

        // Because events are matched by type, any posted Message, Group, Contact or
        // PAFunctionConfig reaches this activity while it is registered, alongside the other
        // subscribers of those types.
        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.GmacsChatActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAlbumImagesDeleted", WChatAlbumImagesDeletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRemark", RemarkEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onReceivedNewMessage", Message.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onKickedOutOfGroupNotificationReceived", KickedOutOfGroupEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGetGroupInfo", Group.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGetUserInfo", Contact.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPAFunctionConfigEvent", PAFunctionConfig.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDeleteContact", DeleteContactEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onGetCaptcha", GetCaptchaEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onValidateCaptchaEvent", ValidateCaptchaEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateInsertChatMsg", UpdateInsertChatMsgEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUnreadMsgCountChanged", UnreadTotalEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.GmacsContactReportActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReportSucceed", ContactReportEvent.class, ThreadMode.MAIN),
        }));

        // Message is also the event type of GmacsChatActivity's onReceivedNewMessage, so a posted
        // Message reaches both classes when both are registered.
        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.GmacsNewFriendsActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLoadRequestFriendHistoryMessage", LoadAddFriendRequestsEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNewFriendRequestReceived", Message.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNewFriendsAcceptReceived", AddContactMsgEvent.class, ThreadMode.MAIN),
        }));

        // Any String posted on the bus is delivered to onError, because String itself is the event
        // type.
        putIndex(new SimpleSubscriberInfo(com.android.gmacs.core.GmacsManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onError", String.class, ThreadMode.MAIN),
        }));
    }

    /**
     * Keys each entry by the subscriber class the info object reports, so lookups match on that
     * exact Class.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Returns null for a class with no entry, which tells EventBus the index has nothing for
        // it.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
