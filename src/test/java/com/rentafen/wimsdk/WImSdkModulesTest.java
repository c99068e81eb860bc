package com.rentafen.wimsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.Define;
import com.dortefen.wchat.api.WChatServer;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.rentafen.gmacs.Message.CallCardMessage;
import com.rentafen.gmacs.Message.CommentSuccessCardMessage;
import com.rentafen.gmacs.Message.FangyuanCardMessage;
import com.rentafen.gmacs.Message.HouseTypeMessage;
import com.rentafen.gmacs.Message.LoupanCardMessage;
import com.rentafen.gmacs.Message.RichContent1Card;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.JsBridge;
import standin.StandInServer;

/** The IM module RNWimsdk from JS, through the bridge, against the engine's server part. */
@RunWith(RobolectricTestRunner.class)
public class WImSdkModulesTest {

    /** The module's fixed user source, and the one the peers here use. */
    static final int ME = 10, PEER = 2, NORMAL = 1;
    private static int users;
    private JsBridge js;
    private String me;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        ClientManager.getInstance().init(RuntimeEnvironment.getApplication(), "app", "1.0", "appid", false);
        js = new JsBridge(new ReactApplicationContext(RuntimeEnvironment.getApplication()),
                Collections.singletonList(new WImSdkPackage()));
        me = "me" + (++users);
    }

    @Test
    public void loginKickOffDisconnectAndReconnect() throws Exception {
        call("setUserDataInfo", new JSONObject().put("wliao_id", me).put("name", "Me").put("image", "").put("uuid", "dev1"));
        call("onConnectStatusListener");
        JsBridge.Reply refused = call("connectWithUserId", new JSONObject().put("imToken", ""));
        assertEquals("41001", refused.rejected.split(":")[0]);
        assertEquals("imtoken_invalid", awaitEvent("onConnectStatusChange").data());
        js.events().clear();

        assertEquals("success", new org.json.JSONTokener((String) login().resolved).nextValue());
        assertTrue(ClientManager.getInstance().isLoggedIn());
        WChatServer.loginElsewhere(me, ME, "dev2");
        assertEquals("imtoken_kickoff", awaitEvent("onConnectStatusChange").data());
        assertFalse(ClientManager.getInstance().isLoggedIn());

        call("disconnect");
        call("reconnect");
        assertNotNull(login().resolved);
        assertTrue(ClientManager.getInstance().isLoggedIn());
    }

    @Test
    public void conversationsWithUnreadCountsRemoveAndAck() throws Exception {
        loginAs();
        call("addConversationListUpdateDelegate");
        peerSays("ann", "one");
        peerSays("ann", "two");
        peerSays("bob", "three");
        JSONObject list = new JSONObject((String) call("getConversationList").resolved);
        assertEquals(2, list.getJSONArray("conversationList").length());
        assertEquals(3, list.getInt("allUnreadCount"));
        assertEquals("bob", list.getJSONArray("conversationList").getJSONObject(0).getString("mTalkOtherUserId"));
        assertEquals(2, list.getJSONArray("conversationList").getJSONObject(1).getInt("mNoReadMsgCount"));
        assertFalse(js.events("onConversationListDidUpdate").isEmpty());

        assertNotNull(call("ackConversationsHasRead", "ann", PEER).resolved);
        assertEquals(1, new JSONObject((String) call("getConversationList").resolved).getInt("allUnreadCount"));
        call("removeConversation", "bob", PEER);
        list = new JSONObject((String) call("getConversationList").resolved);
        assertEquals(1, list.getJSONArray("conversationList").length());
        assertEquals(0, list.getInt("allUnreadCount"));
        assertEquals("40004", call("removeConversation", "bob", PEER).rejected.split(":")[0]);
    }

    @Test
    public void sendTextCardsAndImage() throws Exception {
        loginAs();
        String peer = "p" + me;
        JSONObject sent = new JSONObject((String) send("sendMessage", new JSONObject().put("msg", "hello"), peer).resolved);
        assertEquals("hello", sent.getJSONObject("mMsgContent").getString("mMsg"));
        assertEquals(0, ((ReadableMap) awaitEvent("onSendMessageComplete").data()).getInt("code"));
        send("sendCallCardMessage", new JSONObject().put("send_title", "Call me").put("button", "Call"), peer);
        send("sendUniversalCard1Msg", new JSONObject().put("card_title", "House").put("card_content", "3 rooms")
                .put("card_version", "1").put("card_action_url", "https://m.example/h/1").put("card_action_pc_url", "")
                .put("card_extend", "").put("card_price", "").put("card_place", "").put("card_labels", new JSONArray()), peer);
        until(() -> WChatServer.received(peer, PEER).size() == 3);
        List<Define.Msg> got = WChatServer.received(peer, PEER);
        assertEquals("hello", new JSONObject(got.get(0).content).getString("msg"));
        assertEquals(CallCardMessage.contentType, got.get(1).show_type);
        assertEquals("Call me", new JSONObject(got.get(1).content).getString("send_title"));
        assertEquals("3 rooms", new JSONObject(got.get(2).content).getString("card_content"));
        assertEquals("110", new JSONObject(got.get(2).content).getString("card_source"));

        File image = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        js.events().clear();
        js.call("RNWimsdk", "sendImageMessage", new JSONArray().put(image.getPath()).put(peer).put(PEER).put("")
                .put(false).put("").toString());
        until(() -> WChatServer.received(peer, PEER).size() == 4);
        JSONObject content = new JSONObject(WChatServer.received(peer, PEER).get(3).content);
        assertEquals("40", content.getString("image_width"));
        assertTrue(content.getString("url").startsWith("https://im.example/file/"));
        assertEquals(Files.readAllBytes(image.toPath()).length, new URL(content.getString("url")).openStream().readAllBytes().length);

        send("sendUniversalCard5Msg", new JSONObject().put("card_list_url", "https://m.example/list").put("card_extend", "{\"k\":1}"), peer);
        until(() -> WChatServer.received(peer, PEER).size() == 5);
        JSONObject card5 = new JSONObject(WChatServer.received(peer, PEER).get(4).content);
        assertEquals("https://m.example/list", card5.getString("card_list_url"));
        assertEquals("{\"k\":1}", card5.getString("card_extend"));
    }

    @Test
    public void universalCards2And3CarryTheLabelsJsGave() throws Exception {
        loginAs();
        String peer = "l" + me;
        JSONObject card = new JSONObject().put("card_title", "House").put("card_picture_url", "https://img.example/h.png")
                .put("card_picture_w", "300").put("card_picture_h", "200").put("card_content", "3 rooms").put("card_version", "1")
                .put("card_action_url", "").put("card_action_pc_url", "").put("card_extend", "").put("card_price", "").put("card_place", "")
                .put("card_labels", new JSONArray().put("近地铁").put("南北通透"));
        send("sendUniversalCard2Msg", card, peer);
        send("sendUniversalCard3Msg", card, peer);
        send("sendUniversalCard3Msg", card.put("card_labels", JSONObject.NULL), peer);
        until(() -> WChatServer.received(peer, PEER).size() == 3);
        assertEquals("[\"近地铁\",\"南北通透\"]", new JSONObject(WChatServer.received(peer, PEER).get(0).content).getJSONArray("card_labels").toString());
        assertEquals("[\"近地铁\",\"南北通透\"]", new JSONObject(WChatServer.received(peer, PEER).get(1).content).getJSONArray("card_labels").toString());
    }

    @Test
    public void houseTypeCardKeepsItsTagsForThePeer() throws Exception {
        loginAs();
        String peer = "h" + me;
        send("sendHouseTypeMessage", new JSONObject().put("name", "三室").put("tags", new JSONArray().put("南北通透")), peer);
        until(() -> WChatServer.received(peer, PEER).size() == 1);
        HouseTypeMessage received = new HouseTypeMessage();
        received.decode(new JSONObject(WChatServer.received(peer, PEER).get(0).content));
        assertEquals(List.of("南北通透"), received.tags);
    }

    @Test
    public void theTestEnvironmentKeepsItsUsersAndMessages() throws Exception {
        try {
            call("setEnvironment", 1);
            loginAs();
            send("sendMessage", new JSONObject().put("msg", "on test"), "t" + me);
            until(() -> WChatServer.received("t" + me, PEER).size() == 1);
            call("setEnvironment", 0);
            assertTrue(WChatServer.received("t" + me, PEER).isEmpty());
        } finally {
            call("setEnvironment", 0);
        }
    }

    @Test
    public void receivedTextReachesJs() throws Exception {
        loginAs();
        call("addReceiveMessageDelegate");
        peerSays("carl", "hi there");
        JSONObject received = new JSONObject((String) awaitEvent("onReceiveMessage").data());
        assertEquals("hi there", received.getJSONObject("mMsgContent").getString("mMsg"));
        assertEquals("carl", received.getJSONObject("mSenderInfo").getString("mUserId"));
        call("removeReceiveMessageDelegate");
        js.events().clear();
        peerSays("carl", "unheard");
        idle();
        assertTrue(js.events("onReceiveMessage").isEmpty());
    }

    @Test
    public void historyPagedAndLocalInsert() throws Exception {
        loginAs();
        for (int i = 1; i <= 5; i++) {
            peerSays("dan", "m" + i);
        }
        JSONArray latest = new JSONArray((String) call("getLatestMessages", "dan", PEER, 3).resolved);
        assertEquals(List.of("m3", "m4", "m5"), texts(latest));
        long oldest = latest.getJSONObject(0).getLong("mLocalId");
        assertEquals(List.of("m1", "m2"), texts(new JSONArray((String) call("getHistoryMessages", "dan", PEER, 5, oldest).resolved)));

        JsBridge.Reply inserted = call("insertLocalMessageFreely", new JSONObject().put("userId", "dan").put("deviceId", "").put("userSource", PEER),
                new JSONObject().put("userId", me).put("deviceId", "").put("userSource", ME),
                new JSONObject().put("messageType", "tip").put("content", "dan was invited"));
        assertEquals(4, new JSONObject((String) inserted.resolved).getInt("mSendStatus"));
        JSONArray last = new JSONArray((String) call("getLatestMessages", "dan", PEER, 1).resolved);
        assertEquals("dan was invited", last.getJSONObject(0).getJSONObject("mMsgContent").getString("mText"));
        assertEquals("未知消息类型", call("insertLocalMessageFreely", new JSONObject().put("userId", "dan").put("deviceId", "").put("userSource", PEER),
                new JSONObject().put("userId", me).put("deviceId", "").put("userSource", ME),
                new JSONObject().put("messageType", "video")).rejected.split(":")[0]);
    }

    @Test
    public void registeredCardTypesParseIntoTheirClasses() throws Exception {
        loginAs();
        WChatServer.sendFrom("eve", PEER, me, ME, NORMAL, LoupanCardMessage.contentType, "{\"name\":\"Lakeside\"}");
        idle();
        assertTrue(history("eve").isEmpty());

        call("registerMessageType");
        WChatServer.sendFrom("eve", PEER, me, ME, NORMAL, RichContent1Card.contentType, "{\"title\":\"News\"}");
        WChatServer.sendFrom("eve", PEER, me, ME, NORMAL, FangyuanCardMessage.contentType, "{}");
        WChatServer.sendFrom("eve", PEER, me, ME, NORMAL, CommentSuccessCardMessage.contentType,
                "{\"title\":\"Thanks\",\"comment\":{\"score\":5}}");
        List<Message> cards = history("eve");
        assertEquals("Lakeside", ((LoupanCardMessage) cards.get(0).getMsgContent()).name);
        assertEquals("News", ((RichContent1Card) cards.get(1).getMsgContent()).title);
        assertTrue(cards.get(2).getMsgContent() instanceof FangyuanCardMessage);
        assertEquals(5, ((CommentSuccessCardMessage) cards.get(3).getMsgContent()).comment.getInt("score"));
    }

    @Test
    public void contactsListRemarkUserInfoAndDelete() throws Exception {
        loginAs();
        WChatServer.addUser("fay", PEER, "Fay", "https://img.example/fay.png");
        WChatServer.addContact(me, ME, "fay", PEER);
        call("addContactListUpdateDelegate");
        assertTrue(((String) awaitEvent("onContactListDidUpdate").data()).contains("Fay"));
        assertEquals("Fay", new JSONArray((String) call("getContactList").resolved).getJSONObject(0).getString("name"));

        call("remarkWithUID", "fay", PEER, "Fay Z", "123", "buyer", 0);
        JsBridge.Reply info = call("getUserInfoAsync", "fay", PEER);
        assertEquals(0, info.callbacks.get(0)[0]);
        JSONObject user = new JSONObject((String) info.callbacks.get(0)[1]);
        assertEquals("Fay Z", user.getJSONObject("remark").getString("remark_name"));
        assertTrue(user.getBoolean("isContact"));

        js.events().clear();
        call("deleteContact", "fay", PEER);
        assertEquals(0, new JSONArray((String) call("getContactList").resolved).length());
        assertEquals("{\"contacts\":[],\"stars\":[]}", awaitEvent("onContactListDidUpdate").data());
        assertEquals("40004", call("deleteContact", "fay", PEER).rejected.split(":")[0]);
    }

    @Test
    public void blacklist() throws Exception {
        loginAs();
        assertEquals("notInBlackList", call("isContactInBlackList", "gus", PEER).resolved);
        call("addContactToBlackList", "gus", PEER);
        assertEquals("inBlackList", call("isContactInBlackList", "gus", PEER).resolved);
        call("removeContactFromBlackList", "gus", PEER);
        assertEquals("notInBlackList", call("isContactInBlackList", "gus", PEER).resolved);
    }

    @Test
    public void publicAccountsAndFunctionConfig() throws Exception {
        loginAs();
        WChatServer.addPublicAccount(ME, "pa" + me, 3, "Notices", "{\"menu\":[\"help\"]}", "{}");
        JSONArray accounts = new JSONArray((String) call("getPublicAccountListWithTargetSource").resolved);
        assertEquals("Notices", accounts.getJSONObject(accounts.length() - 1).getString("name"));
        assertEquals("{\"menu\":[\"help\"]}", call("getPAFunctionConfigWithTargetId", "pa" + me).resolved);
        assertEquals("40004", call("getPAFunctionConfigWithTargetId", "nobody").rejected.split(":")[0]);
    }

    @Test
    public void createGroup() throws Exception {
        loginAs();
        JSONObject group = new JSONObject((String) call("createGroup", "Team", "https://img.example/t.png", 1, 0, "hello all", "{}").resolved);
        assertEquals(ME, group.getInt("groupSource"));
        assertEquals("Team", WChatServer.group(group.getString("groupId"))[1]);
        assertEquals(me + ":" + ME, WChatServer.group(group.getString("groupId"))[0]);
        assertEquals("1:0", WChatServer.group(group.getString("groupId"))[5]);
        assertEquals("40001", call("createGroup", "", "", 1, 0, "", "").rejected.split(":")[0]);
    }

    // --- helpers

    JsBridge.Reply login() throws Exception {
        return call("connectWithUserId", new JSONObject().put("imToken", "token-" + me));
    }

    void loginAs() throws Exception {
        call("setUserDataInfo", new JSONObject().put("wliao_id", me).put("name", "Me").put("image", "").put("uuid", "dev1"));
        assertNotNull(login().resolved);
    }

    void peerSays(String peer, String text) throws Exception {
        WChatServer.sendFrom(peer, PEER, me, ME, NORMAL, "text", new JSONObject().put("msg", text).toString());
    }

    JsBridge.Reply send(String method, JSONObject body, String peer) throws Exception {
        return call(method, body, peer, PEER, "", false, "");
    }

    /** Calls the method with the arguments, then runs the main thread until the reply is settled. */
    JsBridge.Reply call(String method, Object... args) throws Exception {
        JSONArray json = new JSONArray();
        for (Object arg : args) {
            json.put(arg);
        }
        JsBridge.Reply reply = js.call("RNWimsdk", method, json.toString());
        boolean answers = false;
        for (java.lang.reflect.Method m : WImSdkModules.class.getMethods()) {
            for (Class<?> type : m.getName().equals(method) ? m.getParameterTypes() : new Class<?>[0]) {
                answers |= type == Promise.class || type == Callback.class;
            }
        }
        for (int i = 0; i < (answers ? 400 : 20) && reply.resolved == null && reply.rejected == null && reply.callbacks.isEmpty(); i++) {
            idle();
        }
        return reply;
    }

    List<Message> history(String peer) throws Exception {
        List<Message> found = new ArrayList<>();
        boolean[] done = {false};
        MessageManager.getInstance().getHistoryAsync(peer, PEER, -1, 20, (code, msg, list) -> {
            found.addAll(list);
            done[0] = true;
        });
        until(() -> done[0]);
        return found;
    }

    static List<String> texts(JSONArray messages) throws Exception {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            texts.add(messages.getJSONObject(i).getJSONObject("mMsgContent").getString("mMsg"));
        }
        return texts;
    }

    JsBridge.Event awaitEvent(String name) throws Exception {
        until(() -> !js.events(name).isEmpty());
        return js.events(name).get(0);
    }

    static void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    static void idle() throws InterruptedException {
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
