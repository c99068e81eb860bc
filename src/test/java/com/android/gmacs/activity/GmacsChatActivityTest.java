package com.android.gmacs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.logic.MessageLogic;
import com.android.gmacs.utils.GmacsUiUtil;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.WChatServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** The SDK chat screen: history pages, the send bar and the send states in the list. */
@RunWith(RobolectricTestRunner.class)
public class GmacsChatActivityTest {

    @Test
    public void historyPagesLoadOnScrollToTopAndTheSendBarSendsToThePeer() throws Exception {
        ClientManager.getInstance().init(RuntimeEnvironment.getApplication(), "app", "1.0", "appid", false);
        GmacsUserInfo me = new GmacsUserInfo();
        me.userId = "consultant2";
        me.userSource = 10;
        ClientManager.getInstance().setGmacsUserInfo(me);
        ClientManager.getInstance().loginAsync("consultant2", 10, "d", "t", null);
        MessageManager.getInstance().setTotalRetryTime(0);
        MessageLogic.getInstance().init();
        until(() -> ClientManager.getInstance().isLoggedIn());
        WChatServer.addUser("customer3", 2, "王先生", null);
        for (int i = 1; i <= 25; i++) {
            WChatServer.sendFrom("customer3", 2, "consultant2", 10, 1, "text", "{\"msg\":\"m" + i + "\"}");
        }
        shadowOf(Looper.getMainLooper()).idle();

        GmacsChatActivity chat = Robolectric.buildActivity(GmacsChatActivity.class,
                GmacsUiUtil.createToChatActivity(RuntimeEnvironment.getApplication(), 1, "customer3", "", 2)).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        until(() -> list.getAdapter().getCount() == 20);
        until(() -> "王先生".equals(((TextView) chat.findViewById(R.id.title_text)).getText().toString()));
        assertEquals("m6", text(list, 0));

        // scrolled to the top: the list settles at position 0 once it is laid out
        list.setSelection(0);
        until(() -> {
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            return list.getAdapter().getCount() == 25;
        });
        assertEquals("m1", text(list, 0));
        assertEquals("m25", text(list, 24));

        ((EditText) chat.findViewById(R.id.send_msg_edit)).setText("明天看房");
        chat.findViewById(R.id.send_text_btn).performClick();
        until(() -> !WChatServer.received("customer3", 2).isEmpty());
        assertEquals("明天看房", new JSONObject(WChatServer.received("customer3", 2).get(0).content).getString("msg"));
        until(() -> chat.getSendStatus((Message) list.getAdapter().getItem(25)) == 3);
        assertEquals("明天看房", text(list, 25));
        assertEquals("", ((EditText) chat.findViewById(R.id.send_msg_edit)).getText().toString());
        MessageLogic.getInstance().destroy();
    }


    @Test
    public void aRefusedSendIsMarkedFailedAndResentOnTapAndALongPressDeletesIt() throws Exception {
        ClientManager.getInstance().init(RuntimeEnvironment.getApplication(), "app", "1.0", "appid", false);
        GmacsUserInfo me = new GmacsUserInfo();
        me.userId = "consultant3";
        me.userSource = 10;
        ClientManager.getInstance().setGmacsUserInfo(me);
        ClientManager.getInstance().loginAsync("consultant3", 10, "d", "t", null);
        MessageManager.getInstance().setTotalRetryTime(0);
        until(() -> ClientManager.getInstance().isLoggedIn());
        WChatServer.addUser("customer5", 2, "李女士", null);
        blacklist("customer5", "consultant3", true);

        GmacsChatActivity chat = Robolectric.buildActivity(GmacsChatActivity.class,
                GmacsUiUtil.createToChatActivity(RuntimeEnvironment.getApplication(), 1, "customer5", "", 2)).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        chat.sendTextMsg("在吗", "");
        until(() -> list.getAdapter().getCount() == 1 && chat.getSendStatus((Message) list.getAdapter().getItem(0)) == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.send_failed).getVisibility());

        blacklist("customer5", "consultant3", false);
        row.findViewById(R.id.send_failed).performClick();
        until(() -> chat.getSendStatus((Message) list.getAdapter().getItem(0)) == 3);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, WChatServer.received("customer5", 2).size());

        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.text_content).performLongClick();
        ListView choices = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        choices.performItemClick(null, 0, 0);
        until(() -> list.getAdapter().getCount() == 0);
    }

    /** The peer's blacklist, set as that user would through the server. */
    private static void blacklist(String owner, String other, boolean blacked) throws Exception {
        Method set = WChatServer.class.getDeclaredMethod("setBlacked", String.class, int.class, String.class, int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(null, owner, 2, other, 10, blacked);
    }

    private static String text(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text_content)).getText().toString();
    }

    private static void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
