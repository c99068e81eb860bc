package com.android.gmacs.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.activity.GmacsChatActivity;
import com.android.gmacs.msg.IMViewFactory;
import com.android.gmacs.msg.view.IMMessageView;
import com.android.gmacs.view.NetworkImageView;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.msg.MsgContentType;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.utils.GmacsEnvi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The messages of one talk, oldest first. Each row is a container (left for the other side, right
 * for own messages, notice for tips) holding the content view that the IMViewFactory makes for
 * the message's showType.
 */
public class GmacsChatAdapter extends BaseAdapter {
    private static final String TAG = "GmacsChatAdapter";
    /** A message between these two times apart shows its time. */
    private static final long TIME_GAP = 5 * 60 * 1000;

    public static final int ITEM_TYPE_EMPTY = 0;
    public static final int ITEM_TYPE_TIP = 1;
    public static final int ITEM_TYPE_GROUP_NOTIFICATION = 2;
    public static final int ITEM_TYPE_LEFT_TEXT = 3;
    public static final int ITEM_TYPE_RIGHT_TEXT = 4;
    public static final int ITEM_TYPE_LEFT_IMAGE = 5;
    public static final int ITEM_TYPE_RIGHT_IMAGE = 6;
    public static final int ITEM_TYPE_LEFT_AUDIO = 7;
    public static final int ITEM_TYPE_RIGHT_AUDIO = 8;
    public static final int ITEM_TYPE_LEFT_LOCATION = 9;
    public static final int ITEM_TYPE_RIGHT_LOCATION = 10;
    public static final int ITEM_TYPE_LEFT_CALL = 11;
    public static final int ITEM_TYPE_RIGHT_CALL = 12;
    public static final int ITEM_TYPE_LEFT_UNIVERSAL_CARD1 = 13;
    public static final int ITEM_TYPE_RIGHT_UNIVERSAL_CARD1 = 14;
    public static final int ITEM_TYPE_LEFT_UNIVERSAL_CARD2 = 15;
    public static final int ITEM_TYPE_RIGHT_UNIVERSAL_CARD2 = 16;
    public static final int ITEM_TYPE_LEFT_UNIVERSAL_CARD3 = 17;
    public static final int ITEM_TYPE_RIGHT_UNIVERSAL_CARD3 = 18;
    public static final int ITEM_TYPE_LEFT_UNIVERSAL_CARD4 = 19;
    public static final int ITEM_TYPE_RIGHT_UNIVERSAL_CARD4 = 20;
    public static final int ITEM_TYPE_LEFT_UNIVERSAL_CARD5 = 21;
    public static final int ITEM_TYPE_RIGHT_UNIVERSAL_CARD5 = 22;
    /** The next free view type; subclasses take their types from it when their class loads. */
    protected static int BASE_NUM = 23;

    /** The showTypes with a left and a right type, in the order of the constants above. */
    private static final List<String> SIDED_TYPES = Arrays.asList(MsgContentType.TYPE_TEXT, MsgContentType.TYPE_IMAGE,
            MsgContentType.TYPE_AUDIO, MsgContentType.TYPE_LOCATION, MsgContentType.TYPE_CALL,
            MsgContentType.TYPE_UNIVERSAL_CARD1, MsgContentType.TYPE_UNIVERSAL_CARD2, MsgContentType.TYPE_UNIVERSAL_CARD3,
            MsgContentType.TYPE_UNIVERSAL_CARD4, MsgContentType.TYPE_UNIVERSAL_CARD5);

    protected List<Message> mAllMessage = new ArrayList<>();
    protected LayoutInflater mInflater;
    protected GmacsChatActivity mActivity;
    protected Talk mTalk;
    /** Group members by "id:source", for names and avatars in group talks. */
    protected HashMap userInfoCache;
    private IMViewFactory mIMViewFactory = new IMViewFactory();
    private View.OnClickListener mOnLeftAvatarClickListener;
    private View.OnClickListener mOnRightAvatarClickListener;

    public GmacsChatAdapter(Context context, Talk talk, HashMap userInfoCache) {
        mActivity = (GmacsChatActivity) context;
        mInflater = LayoutInflater.from(context);
        mTalk = talk;
        this.userInfoCache = userInfoCache;
    }

    public void setIMViewFactory(IMViewFactory factory) {
        mIMViewFactory = factory;
    }

    public void setOnLeftAvatarClickListener(View.OnClickListener listener) {
        mOnLeftAvatarClickListener = listener;
    }

    public void setOnRightAvatarClickListener(View.OnClickListener listener) {
        mOnRightAvatarClickListener = listener;
    }

    public List<Message> getAllMessages() {
        return mAllMessage;
    }

    /** Older messages (a history page) go before the ones shown; a message shown already is skipped. */
    public void addHistoryMessages(List<Message> older) {
        List<Message> page = new ArrayList<>();
        for (Message message : older) {
            if (indexOf(message) < 0) {
                page.add(message);
            }
        }
        mAllMessage.addAll(0, page);
        notifyDataSetChanged();
    }

    private int indexOf(Message message) {
        for (int i = 0; i < mAllMessage.size(); i++) {
            if (message.mLocalId > 0 && mAllMessage.get(i).mLocalId == message.mLocalId || mAllMessage.get(i) == message) {
                return i;
            }
        }
        return -1;
    }

    /** A new or changed message: replaces the one with its local id, or goes last. */
    public void addOrUpdateMessage(Message message) {
        int index = indexOf(message);
        if (index >= 0) {
            mAllMessage.set(index, message);
        } else {
            mAllMessage.add(message);
        }
        notifyDataSetChanged();
    }

    public void removeMessage(Message message) {
        mAllMessage.remove(message);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAllMessage.size();
    }

    @Override
    public Message getItem(int position) {
        return mAllMessage.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return BASE_NUM;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = mAllMessage.get(position);
        String showType = message.getMsgContent() == null ? null : message.getMsgContent().showType;
        if (MsgContentType.TYPE_TIP.equals(showType)) {
            return ITEM_TYPE_TIP;
        }
        if (MsgContentType.TYPE_GROUP_NOTIFICATION.equals(showType)) {
            return ITEM_TYPE_GROUP_NOTIFICATION;
        }
        int index = SIDED_TYPES.indexOf(showType);
        if (index < 0) {
            return ITEM_TYPE_EMPTY;
        }
        return ITEM_TYPE_LEFT_TEXT + 2 * index + (message.mIsSelfSendMsg ? 1 : 0);
    }

    /** The container of a row of the type; null for a type this adapter does not know. */
    protected View getConvertParentView(int type, ViewGroup parent, int[] maxWidthForChild) {
        int sidePart = parent.getResources().getDimensionPixelOffset(R.dimen.avatar_chat)
                + parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_content_item_margin_right);
        if (type == ITEM_TYPE_TIP || type == ITEM_TYPE_GROUP_NOTIFICATION) {
            maxWidthForChild[0] = GmacsEnvi.screenWidth - 2 * sidePart;
            return mInflater.inflate(R.layout.gmacs_adapter_msg_container_notice, null);
        }
        if (type >= ITEM_TYPE_LEFT_TEXT && type <= ITEM_TYPE_RIGHT_UNIVERSAL_CARD5) {
            maxWidthForChild[0] = GmacsEnvi.screenWidth - 2 * sidePart
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_send_failed_margin_right)
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_sending_icon_size);
            return mInflater.inflate(type % 2 == 1 ? R.layout.gmacs_adapter_msg_container_left : R.layout.gmacs_adapter_msg_container_right, null);
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message message = mAllMessage.get(position);
        int type = getItemViewType(position);
        MsgViewHolder holder;
        if (convertView == null) {
            int[] maxWidth = new int[]{GmacsEnvi.screenWidth};
            convertView = getConvertParentView(type, parent, maxWidth);
            if (convertView == null) {
                // A type nothing shows takes no room.
                convertView = new View(parent.getContext());
            }
            holder = new MsgViewHolder(convertView);
            holder.imView = holder.contentItem == null || message.getMsgContent() == null ? null : mIMViewFactory.createItemView(message.getMsgContent());
            if (holder.imView != null) {
                holder.imView.createIMView(holder.contentItem, mInflater, maxWidth[0], mActivity);
                holder.contentItem.addView(holder.imView.getContentView());
            }
            convertView.setTag(holder);
        } else {
            holder = (MsgViewHolder) convertView.getTag();
        }
        holder.message = message;
        if (holder.imView != null) {
            holder.imView.setDataForView(message.getMsgContent());
        }
        if (holder.time != null) {
            boolean showTime = position == 0 || message.mMsgUpdateTime - mAllMessage.get(position - 1).mMsgUpdateTime > TIME_GAP;
            holder.time.setVisibility(showTime && message.mMsgUpdateTime > 0 ? View.VISIBLE : View.GONE);
            holder.time.setText(DateFormat.format("MM-dd HH:mm", message.mMsgUpdateTime));
        }
        updateUIBySenderNameAndAvatar(holder, position, type);
        if (holder.sendFailed != null) {
            final Message shown = message;
            int status = mActivity.getSendStatus(message);
            holder.sendProgress.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
            holder.sendFailed.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
            holder.sendFailed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.reSendMsg(shown);
                }
            });
        }
        return convertView;
    }

    /** Sets the avatar (and in groups the name) of the row; true when a sender name is shown. */
    protected boolean updateUIBySenderNameAndAvatar(MsgViewHolder viewHolder, int position, int type) {
        if (type >= ITEM_TYPE_LEFT_TEXT && type <= ITEM_TYPE_RIGHT_UNIVERSAL_CARD5) {
            if (type % 2 == 0) {
                initRightUser(viewHolder);
            } else {
                return initLeftUser(viewHolder, position);
            }
        }
        return false;
    }

    protected void initRightUser(MsgViewHolder viewHolder) {
        GmacsUserInfo self = ClientManager.getInstance().getGmacsUserInfo();
        viewHolder.rightHead.setDefaultImageResId(R.drawable.gmacs_default_avatar).setErrorImageResId(R.drawable.gmacs_default_avatar)
                .setImageUrl(self == null ? null : self.avatar);
        viewHolder.rightHead.setOnClickListener(mOnRightAvatarClickListener);
    }

    protected boolean initLeftUser(MsgViewHolder viewHolder, int position) {
        Message message = mAllMessage.get(position);
        String avatar = mTalk.mTalkOtherUserInfo == null ? null : mTalk.mTalkOtherUserInfo.getAvatar();
        boolean showName = mTalk.mTalkType == Gmacs.TalkType.TALKTYPE_GROUP.getValue();
        if (showName && message.mSenderInfo != null) {
            Object member = userInfoCache == null ? null : userInfoCache.get(message.mSenderInfo.mUserId + ":" + message.mSenderInfo.mUserSource);
            viewHolder.leftName.setText(member == null ? message.mSenderInfo.getUserName() : member.toString());
            avatar = message.mSenderInfo.gmacsUserInfo == null ? null : message.mSenderInfo.gmacsUserInfo.avatar;
        }
        viewHolder.leftName.setVisibility(showName ? View.VISIBLE : View.GONE);
        viewHolder.leftHead.setDefaultImageResId(R.drawable.gmacs_default_avatar).setErrorImageResId(R.drawable.gmacs_default_avatar)
                .setImageUrl(avatar);
        viewHolder.leftHead.setOnClickListener(mOnLeftAvatarClickListener);
        return showName;
    }

    /** Opens the details of the other user of the talk; the app's adapter says where. */
    public void entryTalkDetail() {
    }

    public static class MsgViewHolder {
        public Message message;
        public IMMessageView imView;
        public TextView time;
        public TextView leftName;
        public NetworkImageView leftHead;
        public NetworkImageView rightHead;
        public LinearLayout contentItem;
        public View sendProgress;
        public ImageView sendFailed;

        MsgViewHolder(View container) {
            time = (TextView) container.findViewById(R.id.time);
            leftName = (TextView) container.findViewById(R.id.left_name);
            leftHead = (NetworkImageView) container.findViewById(R.id.left_head);
            rightHead = (NetworkImageView) container.findViewById(R.id.right_head);
            contentItem = (LinearLayout) container.findViewById(R.id.content_item);
            sendProgress = container.findViewById(R.id.send_progress);
            sendFailed = (ImageView) container.findViewById(R.id.send_failed);
        }
    }
}
