/*
 * Extends the base chat list adapter so custom card messages get their own row types, container
 * layouts and sender display. getItemViewType maps showType to one of this class's types, and
 * getConvertParentView inflates the left, right or notice container when the base adapter returns
 * none. updateUIBySenderNameAndAvatar then fills in the matching side's user. The inner view comes
 * from WeiliaokeIMViewFactory, which must agree with these type choices.
 */
package com.rentafen.chat.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.android.gmacs.adapter.GmacsChatAdapter;
import com.android.wimsdk.R;
import com.rentafen.chat.WeiliaokeIMViewFactory;
import com.rentafen.chat.WeiliaokeMsgContentType;
import com.rentafen.weiliaoke.WeiLiaoKe;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.parse.talk.TalkType;
import com.common.gmacs.utils.GmacsEnvi;
import com.reactnativenavigation.controllers.CommonRNActivity;

import java.util.HashMap;

public class WeiliaokeChatAdapter extends GmacsChatAdapter{
    private static final String TAG = "WeiliaokeChatAdapter";

    /**
     * Each constant takes the next value of the base class's shared BASE_NUM counter in
     * declaration order, so the values are consecutive; if BASE_NUM were 40, they would run from
     * 40 to 47. The range checks below depend on this order: left cards are FANGYUAN through
     * COMMENT_SUCC, and right cards are LOUPAN through INVITE_CALL.
     */
    private static final int TYPE_RICH_CONTENT_ONE = BASE_NUM++;
    private static final int TYPE_FANGYUAN_CARD = BASE_NUM++;
    private static final int TYPE_COMMENT_SUCC_CARD = BASE_NUM++;

    private static final int TYPE_LOUPAN_CARD = BASE_NUM++;
    private static final int TYPE_PAIXIANCHANG_CARD = BASE_NUM++;
    private static final int TYPE_COMMENT_CARD = BASE_NUM++;
    private static final int TYPE_HOUSE_TYPE_CARD = BASE_NUM++;
    private static final int TYPE_INVITE_CALL_CARD = BASE_NUM++;

    public WeiliaokeChatAdapter(Context context, Talk talk, HashMap<String, GroupMember> groupMemberInfoCache) {
        super(context, talk, groupMemberInfoCache);
        setOnLeftAvatarClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entryTalkDetail();
            }
        });
        setOnRightAvatarClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        setIMViewFactory(new WeiliaokeIMViewFactory());
    }

    @Override
    public int getItemViewType(int position) {
        int defaultType = super.getItemViewType(position);
        Message message = mAllMessage.get(position);
        String showType = message.getMsgContent().showType;
        //根据 showType 来处理
        int newType = defaultType;
        // universal_card3 is remapped only when the base adapter placed it on the right; a
        // left-side one keeps its base type.
        if (defaultType == ITEM_TYPE_RIGHT_UNIVERSAL_CARD3 && showType.equals("universal_card3")) {
            newType = TYPE_PAIXIANCHANG_CARD;
        } else if (defaultType == ITEM_TYPE_EMPTY) {
            switch (showType) {
                case WeiliaokeMsgContentType.TYPE_RICH_CONTENT1:
                    newType = TYPE_RICH_CONTENT_ONE;
                    break;
                case WeiliaokeMsgContentType.TYPE_FANGYUAN_CARD:
                    newType = TYPE_FANGYUAN_CARD;
                    break;
                case WeiliaokeMsgContentType.TYPE_COMMENT_SUCC_CARD:
                    newType = TYPE_COMMENT_SUCC_CARD;
                    break;
                case WeiliaokeMsgContentType.TYPE_LOUPAN_CARD:
                    newType = TYPE_LOUPAN_CARD;
                    break;
                case WeiliaokeMsgContentType.TYPE_COMMENT_CARD:
                    newType = TYPE_COMMENT_CARD;
                    break;
                case WeiliaokeMsgContentType.TYPE_HOUSE_TYPE_CARD:
                    newType = TYPE_HOUSE_TYPE_CARD;
                    break;
                case WeiliaokeMsgContentType.TYPE_INVITE_CALL_CARD:
                    newType = TYPE_INVITE_CALL_CARD;
                    break;
                default:
                    break;
            }
        }
        return newType;
    }

    @Override
    protected View getConvertParentView(int type, ViewGroup parent, int[] maxWidthForChild) {
        // A non-null view from the base adapter is kept as is, so the custom branches run only for
        // types the base adapter does not build.
        View convertView = super.getConvertParentView(type, parent, maxWidthForChild);
        Log.d("WeiliaokeChatAdapter:","getConvertParentView::: " + type + "：：：" + TYPE_PAIXIANCHANG_CARD);

        if (convertView != null) {
            Log.d("WeiliaokeChatAdapter:","has convertView::: " + type);
        } else {
            // The notice container sets no maxWidthForChild value, and a type outside all three
            // branches returns null.
            if (type == TYPE_RICH_CONTENT_ONE) {
                convertView = mInflater.inflate(R.layout.gmacs_adapter_msg_container_notice, null);
            }

            // 右侧卡片
            if (type >= TYPE_LOUPAN_CARD && type <= TYPE_INVITE_CALL_CARD ) {
                // maxWidthForChild[0] is an output: screen width, minus twice the sum of avatar
                // size and right margin, minus the send-failed margin and the sending icon size.
                // With a 1080px screen, 120px avatar, 20px margin, 10px failed margin and 40px
                // icon, that is 1080 - 2*140 - 10 - 40 = 750.
                convertView = mInflater.inflate(R.layout.gmacs_adapter_msg_container_right, null);
                maxWidthForChild[0] = GmacsEnvi.screenWidth - 2 * (parent.getResources().getDimensionPixelOffset(R.dimen.avatar_chat) + parent.getResources().
                        getDimensionPixelOffset(R.dimen.im_chat_content_item_margin_right)
                ) - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_send_failed_margin_right) - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_sending_icon_size);
            }

            // 左侧卡片
            if (type >= TYPE_FANGYUAN_CARD && type <= TYPE_COMMENT_SUCC_CARD) {
                // Left cards use the left container but the same width formula as right cards.
                convertView = mInflater.inflate(R.layout.gmacs_adapter_msg_container_left, null);
                maxWidthForChild[0] = GmacsEnvi.screenWidth - 2 * (parent.getResources().getDimensionPixelOffset(R.dimen.avatar_chat) + parent.getResources().
                        getDimensionPixelOffset(R.dimen.im_chat_content_item_margin_right)
                ) - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_send_failed_margin_right) - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_sending_icon_size);
            }
        }
        return convertView;
    }

    @Override
    protected boolean updateUIBySenderNameAndAvatar(MsgViewHolder viewHolder, int position, int type) {
        // 右侧卡片
        if (type >= TYPE_LOUPAN_CARD && type <= TYPE_INVITE_CALL_CARD ) {
            // Custom cards fill in the sender here and return false; all other types, including
            // the rich-content notice, are left to the base adapter.
            initRightUser(viewHolder);
        } else if (type >= TYPE_FANGYUAN_CARD && type <= TYPE_COMMENT_SUCC_CARD) {
            initLeftUser(viewHolder, position);
        } else {
            return super.updateUIBySenderNameAndAvatar(viewHolder, position, type);
        }
        return false;
    }

    /**
     * 跳转到聊天用户信息
     */
    @Override
    public void entryTalkDetail() {
        // Reads the other user's info from the hosting chat activity before choosing the React
        // Native screen.
        UserInfo info = mActivity.getOtherUserInfo();
        Bundle props = new Bundle();
        if (TalkType.isOfficialTalk(mActivity.mTalk)){
            props.putString("screenId", "OfficialAccountsInfo");
        } else {
            props.putString("screenId", "CustomerInfo");
            // Only non-official chats send this sendSoj event.
            WeiLiaoKe.instance.sendSoj("wlxqy.tx", null);
        }

        // The screen opens only for a known contact or an official chat; otherwise the props are
        // discarded and nothing is shown, though a non-official chat has already sent the sendSoj
        // event above.
        if ((mActivity.mContactInfo != null && mActivity.mContactInfo.isContact)
                || TalkType.isOfficialTalk(mActivity.mTalk)) {
            props.putString("fromType", "chat");    //从哪个入口进客户信息页
            props.putString("fromScreen", "Chating");   //该入口所在页面
            props.putString("userId", info.getId());
            props.putInt("userSource", info.getSource());
            // talkType is always the normal talk value, even when the chat is official.
            props.putInt("talkType", Gmacs.TalkType.TALKTYPE_NORMAL.getValue());
            CommonRNActivity.startCommonRNActivity(mActivity, props, true);
        }
    }
}
