package com.rentafen.chat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.activity.GmacsLocationActivity;
import com.android.gmacs.utils.GmacsUiUtil;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.msg.ChannelMsgParser;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.WChatServer;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.controllers.CommonRNActivity;
import com.reactnativenavigation.controllers.NavigationActivity;
import com.rentafen.weiliaoke.MainApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.ChatServer;
import standin.JsBridge;
import standin.StandInServer;

/** The chat screen, opened from JS as the app opens it, against the IM engine and the backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class WeiliaokeChatActivityTest {

    private static final int ME = 10, PEER = 2;
    private JsBridge js;

    @Test
    public void historyCardsSendLimitPeerMessageAndGrabHeader() throws Exception {
        login("consultant-b11");
        WChatServer.addUser("cust-b11", PEER, "李女士", null);
        WChatServer.sendFrom("cust-b11", PEER, "consultant-b11", ME, 1, "text", "{\"msg\":\"想看房\"}");
        WChatServer.sendFrom("cust-b11", PEER, "consultant-b11", ME, 1, "rentafen_propertycardv2",
                "{\"text1\":\"阳光小区\",\"text2\":\"浦东\",\"text3\":\"300万\",\"url\":\"https://m.example/f\"}");
        // a customer from a grab: a contact whose remark marks him, the backend knows his wishes
        WChatServer.addUser("cust-grab", PEER, "王先生", null);
        WChatServer.addContact("consultant-b11", ME, "cust-grab", PEER);
        call("RNWimsdk", "remarkWithUID", "cust-grab", PEER, "王先生", "", "", 1);
        ChatServer.putCustomer(new JSONObject().put("weiliao_id", "cust-grab").put("user_type", 0)
                .put("region", "浦东").put("price", "300万").put("loupan", "阳光城"));
        call("Weiliaoke", "setWeiliaoData", new JSONObject().put("ticket", "tk").put("cid", "c1"));
        call("Weiliaoke", "setChatDetailData", new JSONObject().put("sendMsgLimit", 1).put("inFFCity", false)
                .put("isBindingWechat", true).put("quickMsgList", new JSONArray().put("您好"))
                .put("sojList", new JSONObject().put("wlxqy", new JSONObject().put("kjhf", "quick_{0}")))
                .put("consultinfo", new JSONObject().put("check_status", "1").put("loupan_status", 1)
                        .put("has_active_order", true).put("consult_id", "c1")));

        WeiliaokeChatActivity chat = open("cust-b11");
        ListView list = (ListView) chat.findViewById(R.id.chat_list);

        // the history, the card in its view
        until(() -> texts(list).contains("想看房") && texts(list).contains("阳光小区"));

        // text from the send bar reaches the engine and the peer
        ((EditText) chat.findViewById(R.id.send_msg_edit)).setText("周六可以");
        chat.findViewById(R.id.send_text_btn).performClick();
        until(() -> WChatServer.received("cust-b11", PEER).size() == 1 && texts(list).contains("周六可以"));
        until(() -> chat.getSendStatus((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1)) == 3);

        // the quick replies: a tap puts one into the input and is tracked; the last item opens the JS editor
        ViewGroup quick = (ViewGroup) chat.findViewById(R.id.send_quick_panel);
        quick.getChildAt(0).performClick();
        assertEquals("您好", ((EditText) chat.findViewById(R.id.send_msg_edit)).getText().toString());
        assertEquals("{\"soj\":\"quick_0\"}", js.events("onSendSoj").get(0).data());
        quick.getChildAt(1).performClick();
        Intent quickReply = shadowOf(chat).getNextStartedActivity();
        assertEquals("QuickReply", quickReply.getStringExtra("screenId"));
        Robolectric.buildActivity(CommonRNActivity.class, quickReply).setup().pause().stop().destroy();

        // the daily limit (1) of unanswered messages stops the invite-call card with its toast
        chat.onMoreItemClick(4);
        idle();
        assertEquals("客户未回复前，今日发送的消息已达上限", ShadowToast.getTextOfLatestToast());
        assertEquals(1, WChatServer.received("cust-b11", PEER).size());

        // a peer's message shows while the screen is open
        WChatServer.sendFrom("cust-b11", PEER, "consultant-b11", ME, 1, "text", "{\"msg\":\"好的\"}");
        until(() -> texts(list).contains("好的"));

        // the grab header with the backend's answer
        WeiliaokeChatActivity grab = open("cust-grab");
        until(() -> ((ListView) grab.findViewById(R.id.chat_list)).getHeaderViewsCount() > 0);
        assertEquals("浦东", ((TextView) grab.findViewById(com.rentafen.weiliaoke.R.id.customer_prefer_comm_prefer_tv)).getText().toString());
        assertEquals("阳光城", ((TextView) grab.findViewById(com.rentafen.weiliaoke.R.id.customer_prefer_loupan_tv)).getText().toString());

        // the official account's talk shows no WeChat-binding tip
        assertFalse(open("113").findViewById(com.rentafen.weiliaoke.R.id.wechat_bind_btn).isShown());
    }

    @Test
    public void aTalkOfTheConversationListOpensWithItsType() throws Exception {
        login("consultant-t");
        WChatServer.sendFrom("pa-t", PEER, "consultant-t", ME, Gmacs.TalkType.TALKTYPE_OFFICIAL.getValue(), "text", "{\"msg\":\"通知\"}");
        call("RNWimsdk", "getConversationList");
        NavigationActivity host = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        call("Weiliaoke", "startChatingActivity", new JSONObject().put("userId", "pa-t").put("userSource", PEER));
        assertEquals(Gmacs.TalkType.TALKTYPE_OFFICIAL.getValue(), shadowOf(host).getNextStartedActivity().getIntExtra(GmacsUiUtil.EXTRA_TALK_TYPE, 0));
    }

    @Test
    public void sendChecksStopInTurnWithTheirHintsAndAReplyResetsTheLimit() throws Exception {
        login("consultant-rules");
        WChatServer.addUser("cust-r", PEER, "赵先生", null);
        WChatServer.sendFrom("cust-r", PEER, "consultant-rules", ME, 1, "text", "{\"msg\":\"在吗\"}");
        JSONObject consult = new JSONObject().put("check_status", "0").put("loupan_status", 1).put("has_active_order", false);
        call("Weiliaoke", "setChatDetailData", new JSONObject().put("sendMsgLimit", 1).put("inFFCity", false).put("consultinfo", consult));
        WeiliaokeChatActivity chat = open("cust-r");
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        until(() -> texts(list).contains("在吗"));

        // not certified: a toast
        inviteCall(chat, com.rentafen.weiliaoke.R.string.not_auth_account_wechat_tip);
        // a free city without an order: a local tip in the talk
        call("Weiliaoke", "setChatDetailData", new JSONObject().put("inFFCity", true).put("consultinfo", consult.put("check_status", "1")));
        inviteCall(chat, 0);
        until(() -> texts(list).contains(chat.getString(com.rentafen.weiliaoke.R.string.free_account_wechat_tip)));
        // the building is no longer valid: a toast
        call("Weiliaoke", "setChatDetailData", new JSONObject().put("inFFCity", false).put("consultinfo", consult.put("loupan_status", 0)));
        inviteCall(chat, com.rentafen.weiliaoke.R.string.loupan_invalid_tip);
        // blocked by the customer: a local tip
        call("Weiliaoke", "setChatDetailData", new JSONObject().put("shield", true).put("consultinfo", consult.put("loupan_status", 1)));
        inviteCall(chat, 0);
        until(() -> texts(list).contains(chat.getString(com.rentafen.weiliaoke.R.string.is_shield_tip)));
        assertEquals(0, WChatServer.received("cust-r", PEER).size());

        // all clear: the card goes; the limit of 1 then stops the next until the customer replies
        call("Weiliaoke", "setChatDetailData", new JSONObject().put("shield", false));
        inviteCall(chat, 0);
        until(() -> WChatServer.received("cust-r", PEER).size() == 1);
        until(() -> chat.getSendStatus((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1)) == 3);
        inviteCall(chat, com.rentafen.weiliaoke.R.string.overflow_limit_tip);
        WChatServer.sendFrom("cust-r", PEER, "consultant-rules", ME, 1, "text", "{\"msg\":\"请讲\"}");
        until(() -> texts(list).contains("请讲"));
        inviteCall(chat, 0);
        until(() -> WChatServer.received("cust-r", PEER).size() == 2);
    }

    @Test
    public void welcomeMessagesOfAGrabAndTheMorePanelCards() throws Exception {
        login("consultant-w");
        WChatServer.addUser("cust-list", PEER, "钱女士", null);
        WChatServer.addUser("cust-reply", PEER, "孙先生", null);
        ChatServer.putLoupanCard("c1", new JSONObject().put("loupan_name", "阳光城").put("region_sub", "浦东")
                .put("loupan_image", "https://img.example/l.jpg").put("loupan_url", "https://m.example/l").put("loupan_id", "77").put("price", "5万/平"));
        call("Weiliaoke", "setChatDetailData", new JSONObject().put("sendMsgLimit", 8).put("inFFCity", false).put("welcomeMsg", "欢迎咨询").put("isBindingWechat", false)
                .put("consultinfo", new JSONObject().put("check_status", "1").put("loupan_status", 1).put("consult_id", "c1")));

        // from the grab list: the welcome text, marked as a grab
        open("cust-list", new JSONObject().put("firstGrab", true).put("fromScreen", "grabList"));
        until(() -> WChatServer.received("cust-list", PEER).size() == 1);
        assertEquals("欢迎咨询", new JSONObject(WChatServer.received("cust-list", PEER).get(0).content).getString("msg"));

        // a paid match reply: the server tip, the building card, then the apology text, in that order
        WeiliaokeChatActivity chat = open("cust-reply", new JSONObject().put("firstGrab", true).put("grabType", "match_reply")
                .put("grabExtend", new JSONObject().put("send_time", 1700000000000d)));
        until(() -> WChatServer.received("cust-reply", PEER).size() == 3);
        assertEquals("tip", WChatServer.received("cust-reply", PEER).get(0).show_type);
        assertEquals("rentafen_agentloupan", WChatServer.received("cust-reply", PEER).get(1).show_type);
        assertEquals("阳光城", new JSONObject(WChatServer.received("cust-reply", PEER).get(1).content).getString("name"));
        assertEquals("text", WChatServer.received("cust-reply", PEER).get(2).show_type);
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        until(() -> texts(list).contains("联系过本楼盘"));

        // the "more" panel: the evaluation invite, and the house type picked on its JS screen
        chat.onMoreItemClick(2);
        until(() -> WChatServer.received("cust-reply", PEER).size() == 4);
        assertEquals("rentafen_invitecommentcard", WChatServer.received("cust-reply", PEER).get(3).show_type);
        chat.onMoreItemClick(6);
        Intent houseType = shadowOf(chat).getNextStartedActivity();
        assertEquals("HouseType", houseType.getStringExtra("screenId"));
        java.util.HashMap<String, Object> picked = new java.util.HashMap<>();
        picked.put("name", "三室两厅");
        picked.put("loupan", "阳光城");
        shadowOf(chat).receiveResult(houseType, WeiliaokeChatActivity.RESULT_CODE_HOUSETYPE, new Intent().putExtra("result", picked));
        until(() -> WChatServer.received("cust-reply", PEER).size() == 5);
        assertEquals("三室两厅", new JSONObject(WChatServer.received("cust-reply", PEER).get(4).content).getString("name"));
    }

    @Test
    public void theMorePanelSendsTheDevicePositionAndAReceivedOneShowsItsAddress() throws Exception {
        login("consultant-loc");
        WChatServer.addUser("cust-loc", PEER, "周先生", null);
        call("Weiliaoke", "setChatDetailData", new JSONObject().put("sendMsgLimit", 8).put("inFFCity", false).put("isBindingWechat", true)
                .put("consultinfo", new JSONObject().put("check_status", "1").put("loupan_status", 1)));
        WeiliaokeChatActivity chat = open("cust-loc");
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // no position yet: the screen says so and its send button sends nothing
        chat.onMoreItemClick(7);
        Intent started = shadowOf(chat).getNextStartedActivity();
        ActivityController<GmacsLocationActivity> screen = Robolectric.buildActivity(GmacsLocationActivity.class, started).setup();
        TextView address = (TextView) screen.get().findViewById(R.id.location_address);
        assertEquals(chat.getString(R.string.gmacs_location_unavailable), address.getText().toString());
        screen.get().findViewById(R.id.location_send).performClick();
        assertFalse(screen.get().isFinishing());

        // the device has a fix and the geocoder its address: back on the screen, send hands them to the chat
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address place = new Address(Locale.CHINA);
        place.setAddressLine(0, "上海市黄浦区人民大道200号");
        Field geocoder = GmacsLocationActivity.class.getDeclaredField("mGeocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(screen.get())).setFromLocation(Collections.singletonList(place));
        screen.pause().resume();
        assertEquals("上海市黄浦区人民大道200号", address.getText().toString());
        screen.get().findViewById(R.id.location_send).performClick();
        shadowOf(chat).receiveResult(started, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        until(() -> WChatServer.received("cust-loc", PEER).size() == 1 && texts(list).contains("上海市黄浦区人民大道200号"));
        assertEquals("location", WChatServer.received("cust-loc", PEER).get(0).show_type);
        JSONObject sent = new JSONObject(WChatServer.received("cust-loc", PEER).get(0).content);
        assertEquals(31.2304, sent.getDouble("latitude"), 0);
        assertEquals(121.4737, sent.getDouble("longitude"), 0);
        assertEquals("上海市黄浦区人民大道200号", sent.getString("address"));

        // the customer's location, parsed on receipt, shows its address
        WChatServer.sendFrom("cust-loc", PEER, "consultant-loc", ME, 1, "location", "{\"latitude\":31.24,\"longitude\":121.49,\"address\":\"中山东一路外滩\"}");
        until(() -> texts(list).contains("中山东一路外滩"));
    }

    /** The "more" panel's invite-call item; a hint expected as toast, or none (0). */
    private void inviteCall(WeiliaokeChatActivity chat, int toast) throws Exception {
        ShadowToast.reset();
        chat.onMoreItemClick(4);
        idle();
        assertEquals(toast == 0 ? null : chat.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private void login(String me) throws Exception {
        StandInServer.start();
        NavigationApplication.instance.startReactContextOnceInBackgroundAndExecuteJS();
        js = NavigationApplication.instance.getReactGateway().getBridge();
        call("RNWimsdk", "setUserDataInfo", new JSONObject().put("wliao_id", me).put("name", "顾问").put("image", "").put("uuid", "d1"));
        call("RNWimsdk", "connectWithUserId", new JSONObject().put("imToken", "t"));
        until(() -> com.common.gmacs.core.ClientManager.getInstance().isLoggedIn());
        call("RNWimsdk", "registerMessageType");
        call("RNWimsdk", "addReceiveMessageDelegate");
    }

    /** The process ends: the card parser and the receive delegate go with it. */
    @After
    public void tearDown() throws Exception {
        call("RNWimsdk", "removeReceiveMessageDelegate");
        ChannelMsgParser.getInstance().init(null);
    }

    /** JS opens the chat from the host screen; the screen started is built as Android would. */
    private WeiliaokeChatActivity open(String userId) throws Exception {
        return open(userId, new JSONObject());
    }

    private WeiliaokeChatActivity open(String userId, JSONObject params) throws Exception {
        NavigationActivity host = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        call("Weiliaoke", "startChatingActivity", params.put("userId", userId).put("userSource", PEER));
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(WeiliaokeChatActivity.class, intent).setup().get();
    }

    private JsBridge.Reply call(String module, String method, Object... args) throws Exception {
        JSONArray json = new JSONArray();
        for (Object arg : args) {
            json.put(arg);
        }
        JsBridge.Reply reply = js.call(module, method, json.toString());
        idle();
        return reply;
    }

    /** Every text the list's items show, one a line. */
    private static String texts(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), all);
        }
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }
}
