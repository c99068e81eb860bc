package com.common.gmacs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import com.android.gmacs.logic.MessageLogic;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.WChatServer;
import com.rentafen.gmacs.Message.CommentSuccessCardMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Rules of sending, receiving and card content that the IM rests on. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    private static int users;
    private String me;

    /** What a send listener heard: "save code" and "result code" lines. */
    private final List<String> heard = new ArrayList<>();
    private final MessageManager.SendIMMsgListener listener = new MessageManager.SendIMMsgListener() {
        @Override
        public void onPreSaveMessage(Message message) {
        }

        @Override
        public void onAfterSaveMessage(Message message, int errcode, String errmsg) {
            heard.add("save " + errcode);
        }

        @Override
        public void onSendMessageResult(Message message, int errcode, String errmsg) {
            heard.add("result " + errcode);
        }
    };

    @Before
    public void setUp() throws Exception {
        ClientManager.getInstance().init(RuntimeEnvironment.getApplication(), "app", "1.0", "appid", false);
        me = "rule" + (++users);
        GmacsUserInfo info = new GmacsUserInfo();
        info.userId = me;
        info.userSource = 10;
        ClientManager.getInstance().setGmacsUserInfo(info);
        ClientManager.getInstance().loginAsync(me, 10, "d", "t", null);
        MessageManager.getInstance().setTotalRetryTime(0);
    }

    @Test
    public void invalidOverlongAndRefusedSendsFailAndAResendReusesTheRow() throws Exception {
        MessageManager.getInstance().sendIMMsg(1, new IMTextMsg("", ""), "", receiver("x"), null, listener);
        assertEquals(List.of("save 40001"), heard);

        heard.clear();
        MessageManager.getInstance().sendIMMsg(1, new IMTextMsg("a".repeat(4001), ""), "", receiver("x"), null, listener);
        until(() -> heard.size() == 2);
        assertTrue(heard.contains("result " + Gmacs.Error.ERROR_MESSAGE_CONTENT_OVERFLOW.getErrorCode()));
        assertTrue(WChatServer.received("x", 2).isEmpty());

        // the receiver has blacklisted me: the send fails and is not retried
        MessageManager.getInstance().setTotalRetryTime(300 * 1000);
        WChatServer.addUser("y", 2, "Y", null);
        WChatServer.loginElsewhere("y", 2, "y-phone");
        blacklist("y", me, true);
        heard.clear();
        Message message = send("y", "let me in");
        until(() -> heard.contains("result " + WChatServer.ERROR_BLACKED));
        assertEquals(2, status(history("y").get(0)));

        blacklist("y", me, false);
        heard.clear();
        MessageManager.getInstance().sendIMMsg(message, listener);
        until(() -> heard.contains("result 0"));
        List<Message> history = history("y");
        assertEquals(1, history.size());
        assertEquals(3, status(history.get(0)));
        assertEquals("let me in", new JSONObject(WChatServer.received("y", 2).get(0).content).getString("msg"));
    }

    @Test
    public void messagesForAnAbsentUserArriveAtLoginAndOnlyNewOnesOutsideTheOpenTalkNotify() throws Exception {
        ClientManager.getInstance().cleanup();
        WChatServer.sendFrom("zed", 2, me, 10, 1, "text", "{\"msg\":\"while away\"}");
        WChatServer.sendFrom("amy", 2, me, 10, 1, "text", "{\"msg\":\"also away\"}");
        List<Message> notified = new ArrayList<>();
        MessageLogic.getInstance().setNotifyHelper(new MessageLogic.NotifyHelper() {
            @Override
            protected void showMsgNotification(Message msg) {
                notified.add(msg);
            }

            @Override
            protected Notification configNotification(Message msg, Notification notification) {
                return notification;
            }
        });
        MessageLogic.getInstance().init();
        RecentTalkManager.getInstance().activeTalk("amy", 2);
        try {
            Thread.sleep(2);
            ClientManager.getInstance().loginAsync(me, 10, "d", "t", null);
            // kept while away: stored at login, but older than the login, so not notified
            assertEquals("while away", history("zed").get(0).getMsgContent().getPlainText());
            assertTrue(notified.isEmpty());
            Thread.sleep(2);
            WChatServer.sendFrom("amy", 2, me, 10, 1, "text", "{\"msg\":\"in the open talk\"}");
            WChatServer.sendFrom("zed", 2, me, 10, 1, "text", "{\"msg\":\"now\"}");
            until(() -> !notified.isEmpty());
            assertEquals(2, history("amy").size());
            assertEquals(1, notified.size());
            assertEquals("now", notified.get(0).getMsgContent().getPlainText());
        } finally {
            MessageLogic.getInstance().destroy();
            MessageLogic.getInstance().setNotifyHelper(null);
            RecentTalkManager.getInstance().deactiveTalk("amy", 2);
        }
    }

    @Test
    public void aCommentCardKeepsItsCommentWhenStoredAndReadBack() throws Exception {
        CommentSuccessCardMessage card = new CommentSuccessCardMessage();
        card.decode(new JSONObject("{\"title\":\"Thanks\",\"comment\":{\"score\":4,\"text\":\"kind\"}}"));
        JSONObject stored = new JSONObject();
        card.encode(stored);
        CommentSuccessCardMessage back = new CommentSuccessCardMessage();
        back.decode(stored);
        assertEquals("kind", back.comment.getString("text"));
        JSONObject sent = new JSONObject();
        card.encodeForSending(sent);
        assertEquals(4, sent.getJSONObject("comment").getInt("score"));
        assertNull(sent.opt("tags"));
    }

    // --- helpers

    private Message send(String to, String text) {
        Message message = new Message();
        message.mReceiverInfo = receiver(to);
        message.mTalkType = 1;
        message.setMsgContent(new IMTextMsg(text, ""));
        MessageManager.getInstance().sendIMMsg(message, listener);
        return message;
    }

    private static Message.MessageUserInfo receiver(String id) {
        Message.MessageUserInfo info = new Message.MessageUserInfo();
        info.mUserId = id;
        info.mUserSource = 2;
        return info;
    }

    /** Another user's blacklist, set as that user would through the server. */
    private static void blacklist(String owner, String other, boolean blacked) throws Exception {
        java.lang.reflect.Method set = WChatServer.class.getDeclaredMethod("setBlacked", String.class, int.class, String.class, int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(null, owner, 2, other, 10, blacked);
    }

    private static int status(Message message) {
        return com.dortefen.wchat.api.Define.Msg.class.cast(Message.buildMsg(message, false)).send_status;
    }

    private static List<Message> history(String peer) throws Exception {
        List<Message> found = new ArrayList<>();
        boolean[] done = {false};
        MessageManager.getInstance().getHistoryAsync(peer, 2, -1, 20, (code, msg, list) -> {
            found.addAll(list);
            done[0] = true;
        });
        until(() -> done[0]);
        return found;
    }

    private static void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
