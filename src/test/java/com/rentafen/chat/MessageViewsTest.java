package com.rentafen.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.activity.GmacsChatActivity;
import com.android.gmacs.msg.view.IMMessageView;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.view.NetworkImageView;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMAudioMsg;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.msg.data.IMUniversalCard1Msg;
import com.common.gmacs.msg.data.IMUniversalCard2Msg;
import com.common.gmacs.msg.data.IMUniversalCard3Msg;
import com.common.gmacs.msg.data.IMUniversalCard4Msg;
import com.common.gmacs.msg.data.IMUniversalCard5Msg;
import com.common.gmacs.parse.message.Message;
import com.rentafen.gmacs.Message.CallCardMessage;
import com.rentafen.gmacs.Message.CommentCardMessage;
import com.rentafen.gmacs.Message.CommentSuccessCardMessage;
import com.rentafen.gmacs.Message.FangyuanCardMessage;
import com.rentafen.gmacs.Message.HouseTypeMessage;
import com.rentafen.gmacs.Message.LoupanCardMessage;
import com.rentafen.gmacs.Message.RichContent1Card;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageViewsTest {

    private GmacsChatActivity chat;

    @Test
    public void eachContentTypeBindsItsViewWithTheMessagesFields() throws Exception {
        ClientManager.getInstance().init(RuntimeEnvironment.getApplication(), "app", "1.0", "appid", false);
        chat = Robolectric.buildActivity(GmacsChatActivity.class,
                GmacsUiUtil.createToChatActivity(RuntimeEnvironment.getApplication(), 1, "customer9", "", 2)).setup().get();

        assertShows(new IMTextMsg(), false, "{\"msg\":\"还有房吗\"}", "还有房吗");
        assertShows(new IMTipMsg(), false, "{\"text\":\"对方已加你为好友\"}", "对方已加你为好友");
        assertShows(new IMAudioMsg(), false, "{\"url\":\"https://img.example/v.amr\",\"duration\":7}", "7''");
        assertEquals("https://img.example/a.jpg", imageUrl(assertShows(new IMImageMsg(), false, "{\"url\":\"https://img.example/a.jpg\"}")));
        assertShows(new IMUniversalCard1Msg(), false, "{\"card_title\":\"T1\",\"card_content\":\"C1\",\"card_labels\":[\"L1\"],\"card_price\":\"P1\"}", "T1", "C1", "L1", "P1");
        assertEquals("https://img.example/2.jpg", imageUrl(assertShows(new IMUniversalCard2Msg(), true,
                "{\"card_title\":\"T2\",\"card_content\":\"C2\",\"card_picture_url\":\"https://img.example/2.jpg\",\"card_labels\":[\"L2\"],\"card_place\":\"浦东\"}", "T2", "C2", "L2", "浦东")));
        // every universal card 3 is the paixianchang card
        View card3 = assertShows(new IMUniversalCard3Msg(), true, "{\"card_title\":\"开盘\",\"card_picture_url\":\"https://img.example/3.jpg\",\"card_extend\":\"{\\\"has_video\\\":1}\"}", "[动态] 开盘");
        assertEquals("https://img.example/3.jpg", imageUrl(card3));
        assertEquals(View.VISIBLE, card3.findViewById(com.rentafen.weiliaoke.R.id.pxc_play_icon).getVisibility());
        assertShows(new IMUniversalCard4Msg(), false, "{\"card_title\":\"T4\",\"card_content_items\":[\"一居\",\"两居\"]}", "T4", "一居\n两居");
        assertShows(new IMUniversalCard5Msg(), false, "{\"card_list_url\":\"https://m.example/list\",\"card_content_items\":[{\"card_sub_title\":\"S1\",\"card_sub_content\":\"SC1\",\"card_sub_labels\":[\"L5\"]},{\"card_sub_title\":\"S2\"}]}", "S1", "SC1", "L5", "S2");
        assertShows(new RichContent1Card(), false, "{\"title\":\"活动\",\"desc\":\"周末看房\",\"img\":\"https://img.example/r.jpg\"}", "活动", "周末看房");
        assertShows(new FangyuanCardMessage(), false, "{\"text1\":\"阳光小区\",\"text2\":\"浦东\",\"text3\":\"300万\",\"url\":\"https://m.example/f\"}", "阳光小区", "浦东", "300万");
        assertShows(new LoupanCardMessage(), true, "{\"name\":\"绿城\",\"region\":\"徐汇\",\"price\":\"6万/平\",\"img\":\"\"}", "绿城", "徐汇", "6万/平");
        assertShows(new HouseTypeMessage(), true, "{\"name\":\"三室两厅\",\"loupan\":\"绿城\",\"price\":\"500万\"}", "已推荐如下户型", "三室两厅", "绿城", "500万");
        assertShows(new CommentCardMessage(), true, "{\"title\":\"邀请评价\",\"desc\":\"服务如何\",\"text\":\"去评价\",\"tip\":\"仅对方可见\"}", "邀请评价", "服务如何", "去评价", "仅对方可见");
        assertShows(new CommentSuccessCardMessage(), false, "{\"title\":\"评价成功\",\"content\":\"很专业\",\"tip\":\"谢谢\",\"comment\":{\"score\":5}}", "评价成功", "很专业", "谢谢", "score：5");
        assertShows(new CallCardMessage(), true, "{\"send_title\":\"已邀请致电\",\"send_tip\":\"等待回电\",\"receive_title\":\"顾问邀您致电\",\"receive_tip\":\"点击拨打\",\"button\":\"拨打\"}", "已邀请致电", "等待回电", "拨打");
        assertShows(new CallCardMessage(), false, "{\"send_title\":\"已邀请致电\",\"receive_title\":\"顾问邀您致电\",\"receive_tip\":\"点击拨打\",\"button\":\"拨打\"}", "顾问邀您致电", "点击拨打");
    }

    /** Decodes the content as a received or own message, binds the view the factory makes and checks its texts. */
    private View assertShows(IMMessage content, boolean self, String json, String... texts) throws Exception {
        content.decode(new JSONObject(json));
        Message message = new Message();
        message.mIsSelfSendMsg = self;
        message.setMsgContent(content);
        IMMessageView view = new WeiliaokeIMViewFactory().createItemView(content);
        LinearLayout parent = new LinearLayout(chat);
        view.createIMView(parent, chat.getLayoutInflater(), 600, chat);
        view.setDataForView(content);
        List<String> shown = new ArrayList<>();
        collect(view.getContentView(), shown);
        for (String text : texts) {
            assertTrue(content.showType + " shows " + text + " in " + shown, shown.contains(text));
        }
        return view.getContentView();
    }

    private static void collect(View view, List<String> shown) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            shown.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    private static String imageUrl(View view) throws Exception {
        List<NetworkImageView> images = new ArrayList<>();
        find(view, images);
        Field url = NetworkImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        return (String) url.get(images.get(0));
    }

    private static void find(View view, List<NetworkImageView> found) {
        if (view instanceof NetworkImageView) {
            found.add((NetworkImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
