package com.android.gmacs.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.activity.GmacsChatActivity;
import com.android.gmacs.logic.MessageLogic;
import com.android.gmacs.utils.GmacsUiUtil;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.dortefen.wchat.api.WChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MessageNotifyHelperTest {

    @Test
    public void aPeersMessageOutsideTheOpenTalkNotifiesAndTheTapOpensTheChatScreenShowingIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // as MainApplication.initSDKWith joins them
        ClientManager.getInstance().init(app, "app", "1.0", "appid", false);
        MessageLogic.getInstance().setNotifyHelper(new MessageNotifyHelper());
        GmacsUiUtil.setChatClassName(GmacsChatActivity.class.getName());
        GmacsUserInfo me = new GmacsUserInfo();
        me.userId = "consultant1";
        me.userSource = 10;
        ClientManager.getInstance().setGmacsUserInfo(me);
        ClientManager.getInstance().loginAsync("consultant1", 10, "d", "t", null);
        MessageLogic.getInstance().init();
        Thread.sleep(2);

        WChatServer.addUser("customer7", 2, "周先生", null);
        WChatServer.sendFrom("customer7", 2, "consultant1", 10, 1, "text", "{\"msg\":\"还有房吗\"}");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        until(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("周先生：还有房吗", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GmacsChatActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<GmacsChatActivity> controller = Robolectric.buildActivity(GmacsChatActivity.class, tap).setup();
        GmacsChatActivity chat = controller.get();
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        until(() -> list.getAdapter().getCount() == 1);
        TextView text = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_content);
        assertEquals("还有房吗", text.getText().toString());

        // while the talk is open a new message shows in the list and notifies nothing
        WChatServer.sendFrom("customer7", 2, "consultant1", 10, 1, "text", "{\"msg\":\"在吗\"}");
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals(1, notifications.size());
        controller.pause().stop().destroy();
        MessageLogic.getInstance().destroy();
        MessageLogic.getInstance().setNotifyHelper(null);
    }

    private static void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
