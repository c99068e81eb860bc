/*
 * Runs the chat screen for one conversation on top of GmacsChatActivity and decides whether and
 * how the signed-in consultant may send messages. Setup in onCreate and initData depends on the
 * React context having started and on the WeiLiaoKe singleton; when either is missing, the screen
 * opens MainActivity and finishes. Each "more" panel action first passes checkCanSendMessage,
 * which can show toasts or local tips. The action then sends an IM card through
 * MessageManager.sendIMMsg, inserts a local-only message, or opens a React Native screen whose
 * result returns through onActivityResult. Shared state includes the cached consultInfo, the
 * inherited isShield flag, grabInfo with isSetgrabInfo for the intent header, and loupanCardJSON.
 * OkHttp callbacks and EventBus events update this state.
 */
package com.rentafen.chat.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.gmacs.activity.GmacsChatActivity;
import com.android.gmacs.logic.MessageLogic;
import com.android.gmacs.utils.ChatHelper;
import com.rentafen.chat.CallBack;
import com.rentafen.chat.GrabUserInfo;
import com.rentafen.chat.adapter.WeiliaokeChatAdapter;
import com.rentafen.event.ChatDataUpdateEvent;
import com.rentafen.gmacs.Message.CallCardMessage;
import com.rentafen.gmacs.Message.CommentCardMessage;
import com.rentafen.gmacs.Message.CommentSuccessCardMessage;
import com.rentafen.gmacs.Message.HouseTypeMessage;
import com.rentafen.gmacs.Message.LoupanCardMessage;
import com.rentafen.weiliaoke.MainActivity;
import com.rentafen.weiliaoke.R;
import com.rentafen.weiliaoke.WeiLiaoKe;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.msg.data.IMUniversalCard3Msg;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.TalkType;
import com.common.gmacs.utils.ToastUtil;
import com.facebook.react.bridge.ReadableMap;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.bridge.BundleConverter;
import com.reactnativenavigation.controllers.CommonRNActivity;
import com.reactnativenavigation.events.CommonRNEvent;
import com.reactnativenavigation.params.LightBoxParams;
import com.reactnativenavigation.params.parsers.LightBoxParamsParser;
import com.reactnativenavigation.views.LightBox;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiliaokeChatActivity extends GmacsChatActivity {
    /**
     * Each code is passed both as the request code and as a "resultCode" extra to the launched
     * screen. onActivityResult switches on the result code, not the request code, so the screen
     * must return the matching value. RESULT_CODE_COMPLAIN is only matched on the result side
     * here.
     */
    public static final int RESULT_CODE_PAIXIANCHANG = 998;
    public static final int RESULT_CODE_HOUSETYPE = 999;
    public static final int RESULT_CODE_COMPLAIN = 1001;

    /**
     * Consult data read from WeiLiaoKe.instance, filled lazily by getConsultInfo and refreshed in
     * onCreate and onEvent; holds check_status, loupan_status, has_active_order and consult_id.
     */
    private ReadableMap consultInfo;
    /**
     * Set only from the matchUserInfo response; isEvaluation appends it as the uid parameter.
     */
    private String customerId;
    /**
     * Intent data built from the matchUserInfo response; once set, isGrabUser returns true and
     * setCustomerPreferHeaderUI may add the header.
     */
    private GrabUserInfo grabInfo;
    private View wechatTip;
    /**
     * Becomes true after the intent header is added, so repeated header calls add nothing more; it
     * also makes isGrabUser true.
     */
    private boolean isSetgrabInfo = false;
    /**
     * Building card from the first successful fetch; later sends reuse it without another request.
     */
    private JSONObject loupanCardJSON;
    /**
     * At most one light box at a time; cleared when it is hidden here or when its own close
     * callback runs.
     */
    private LightBox lightBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "getSDKVersionName: " + ClientManager.getInstance().getSDKVersionName());
        super.onCreate(savedInstanceState);
        // Both the started React context and the WeiLiaoKe singleton are needed by almost every
        // method below; the same guard is repeated in initData.
        if (NavigationApplication.instance.getReactGateway().hasStartedCreatingContext() && getWeiliaokeInstance() != null) {
            // Replaces the parent's adapter, reusing the parent's talk and user cache, so messages
            // render with this app's card types.
            setChatAdapter(new WeiliaokeChatAdapter(this, mTalk, userInfoCache));
            mHelper.setBackEnable(false);
            if (WeiLiaoKe.instance != null) {
                consultInfo = WeiLiaoKe.instance.consultInfo;
                // Shows or hides the bind tip from the freshly copied consult data.
                updateWechatTipView();
            }

        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // The saved state is appended to the reported throwable so the crash report shows what
            // the activity was restored with.
            com.tencent.bugly.crashreport.CrashReport.postCatchedException(new Throwable("WeiliaokeChatActivity start error: " + savedInstanceState));
            finish();
        }
    }

    /**
     * 获取联系人屏蔽状态
     */
    private void getContactShieldStatus() {
        // Asynchronous; isShield is only overwritten on errCode 0, so after an error it keeps its
        // previous value. checkIsShield treats status 1 as blocked.
        ContactsManager.getInstance().isBlackedAsync(mTalk.mTalkOtherUserId, mTalk.mTalkOtherUserSource, new ContactsManager.IsBlackedCb() {
            @Override
            public void done(int errCode, String errMsg, int status) {
                if (errCode == 0) {
                    isShield = status;
                }
            }
        });
    }

    /**
     * 更新绑定微信号tip的显示状态
     */
    private void updateWechatTipView() {
        //只有非公众号对话下才能显示微信绑定tip
        if (!isPublicAccount()) {
            //是否已关闭，从sharedpreference判断
            boolean isClose;
            // The stored counter is bumped by each close, and the tip counts as closed only from
            // the second close on. For example, the counter goes 0 to 1 on the first close and the
            // tip returns next time; a second close makes it 2, and it stays hidden from then on.
            isClose = getSharedPreferences("WeiliaokeChatActivity", Context.MODE_PRIVATE).getInt("WechatBindTip", 0) >= 2;
            if (getConsultInfo() != null) {
                // check_status arrives as a string and is parsed; 1 means certified. The tip shows
                // only for a certified account that has not closed it twice and that the singleton
                // does not already mark as bound. With no consult data, the visibility is left
                // unchanged.
                boolean isBindingWechat = Integer.valueOf(BundleConverter.toBundle(getConsultInfo()).getString("check_status")) == 1;
                if (isBindingWechat && !isClose && !getWeiliaokeInstance().isBindingWechat) {
                    wechatTip.setVisibility(View.VISIBLE);
                } else {
                    wechatTip.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 关闭微信绑定提醒
     */
    private void closeWechatTip() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("WeiliaokeChatActivity", Context.MODE_PRIVATE);
        int count = sharedPreferences.getInt("WechatBindTip", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        count = count + 1;
        editor.putInt("WechatBindTip", count);
        // commit writes synchronously, so the log line below reads back the new count.
        editor.commit();
        Log.d(TAG, "closeWechatTip: " + sharedPreferences.getInt("WechatBindTip", 0));

        //关闭行为的埋点
        getWeiliaokeInstance().sendSoj("bdwx.gbtx", null);

        // Hides the tip for this screen even after only the first close; updateWechatTipView may
        // show it again later while the count is below 2.
        wechatTip.setVisibility(View.GONE);
    }

    /**
     * 获取WeiLiaoKe实例
     *
     * @return WeiLiaoKe实例对象
     */
    public WeiLiaoKe getWeiliaokeInstance() {
        return WeiLiaoKe.instance;
    }

    /**
     * 重置view显示
     */
    @Override
    protected void resetViewState() {
        // Runs after the parent's reset so the input area stays hidden for public-account talks
        // whatever the parent restored.
        super.resetViewState();
        //如果当前是公众号对话的话，不显示发送消息layout
        if (isPublicAccount()) {
            sendMsgLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSendMoreItemResources() {
        // Labels and icons are parallel arrays, and their order defines the indexes 0 to 7 that
        // onMoreItemClick switches on. Reordering one without the other and the switch mismatches
        // actions.
        String[] imText = new String[]{"发送图片", "拍摄照片", "邀请评价", "发送动态", "邀请致电", "发送楼盘", "发送户型", "位置"};
        sendMsgLayout.setSendMoreItemResources(
                new int[]{R.drawable.wlk_ic_send_image,
                        R.drawable.wlk_ic_send_camera,
                        R.drawable.wlk_ic_send_evaluate,
                        R.drawable.wlk_ic_send_pxc,
                        R.drawable.wlk_ic_send_chating_send_tel,
                        com.rentafen.weiliaoke.R.drawable.wlk_ic_send_loupan_card,
                        R.drawable.wlk_ic_send_house_type_card,
                        com.android.wimsdk.R.drawable.gmacs_ic_send_location
                },
                imText, false
        );
    }

    /**
     *
     * @param btnIndex 表示对应的item的index, 从0开始
     */
    @Override
    public void onMoreItemClick(int btnIndex) {
        // Every item is gated by checkCanSendMessage; when it fails, nothing below runs and the
        // failing check's toast or local tip is the only feedback.
        if (checkCanSendMessage()) {
            Log.d(TAG, "onMoreItemClick: " + btnIndex);
            switch (btnIndex) {
                //发送图片
                case 0:
                    getWeiliaokeInstance().sendSoj("wlxqy.tp", null);
                    super.onMoreItemClick(btnIndex);
                    break;
                //拍摄照片
                case 1:
                    getWeiliaokeInstance().sendSoj("wlxqy.pz", null);
                    super.onMoreItemClick(btnIndex);
                    break;
                //发送评价
                case 2:
                    //当前对话是58用户的话不发送评价
                    if (!is58User()) {
                        getWeiliaokeInstance().sendSoj("wlxqy.pj", null);
                        //查看此用户是否已经评论
                        isEvaluation(new CallBack() {
                            @Override
                            public void done(Object result) {
                                if (result instanceof Boolean) {
                                    Boolean hasEvaluation = (Boolean) result;
                                    if (hasEvaluation) {
                                        sendHasEvaluateMsg();
                                    } else {
                                        sendEvaluateMsg();
                                    }
                                }
                            }
                        });
                    }
                    break;
                //发送动态
                case 3:
                    //如果是58用户，不进入发送动态页面
                    if (!is58User()) {
                        getWeiliaokeInstance().sendSoj("wlxqy.my_replease", null);
                        sendPaixianchangCardMsg();
                    }
                    break;
                //邀请致电
                case 4:
                    if (!is58User()) {
                        getWeiliaokeInstance().sendSoj("wlxqy.invite_call", null);
                        // sendInviteCallCard runs checkCanSendMessage again, so from this path the
                        // checks and their prompts run twice.
                        sendInviteCallCard();
                    }
                    break;
                //发送楼盘
                case 5:
                    if (!is58User()) {
                        getWeiliaokeInstance().sendSoj("wlxqy.lp", null);
                        // The callback is empty here; only the match-reply flow uses it to chain a
                        // follow-up text.
                        sendLoupanCardMsg(new CallBack() {
                            @Override
                            public void done(Object loupanType) {
                            }
                        });
                    }
                    break;
                //发送相关户型
                case 6:
                    if (!is58User()) {
                        getWeiliaokeInstance().sendSoj("wlxqy.hx", null);
                        sendHouseTypeCardMsg();
                    }
                    break;
                //发送位置
                case 7:
                    getWeiliaokeInstance().sendSoj("wlxqy.add_send_address", null);
                    // Opens the parent's location picker.
                    openLocationActivity();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 判断此用户是否已经评价
     *
     * @param callBack
     */
    public void isEvaluation(final CallBack callBack) {
        String url = WeiLiaoKe.instance.buildUrl("/user/getEvaluation.json");
        // Adds the customer id learned by matchUserInfo to the built URL as a query parameter.
        url = url + "&uid=" + customerId;
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = okHttpClient.newCall(request);
        // enqueue runs the request asynchronously, and both callbacks run on an OkHttp worker
        // thread, not the UI thread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.showToast("获取评价结果失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                Log.d(TAG, "onResponse: " + res);
                try {
                    // Evaluated means result.rows exists and is non-empty. A missing result,
                    // missing or empty rows, or unparsable JSON all report false.
                    JSONObject data = new JSONObject(res);
                    JSONObject result = data.optJSONObject("result");
                    if (result == null) {
                        callBack.done(false);
                    } else {
                        JSONArray rows = result.optJSONArray("rows");
                        if (rows == null || rows.length() == 0) {
                            callBack.done(false);
                        } else {
                            callBack.done(true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.done(false);
                }
            }
        });
    }

    /**
     * 楼盘是无效楼盘，检查和提示
     *
     * @return 是否是无效楼盘
     */
    public boolean loupanIsInvalid() {
        boolean isInvalid = false;
        ReadableMap consultInfo = this.getConsultInfo();
        if (consultInfo != null) {
            // Only a certified account (check_status 1) can be rejected here, and only when
            // loupan_status is not 1. For example, ck=1 and lp=0 shows the toast and returns true.
            // Uncertified accounts pass here and are stopped by isAuthAccount instead.
            int ck = Integer.parseInt(consultInfo.getString("check_status"));
            int lp = consultInfo.getInt("loupan_status");
            if (ck == 1 && lp != 1) {
                isInvalid = true;
                ToastUtil.showToast(R.string.loupan_invalid_tip);
            }
        }
        return isInvalid;
    }

    /**
     * 判断是否超过数量限制，检查和提示
     *
     * @return 是否超过数量限制
     */
    public boolean isOverflowLimitMsg() {
        boolean isOverflow = false;
        int sendMsgLimit = getSendMsgLimit();
        // The limit applies only to conversations whose contact info is loaded and marked as not a
        // contact; otherwise this returns false without counting.
        if (mContactInfo != null && !mContactInfo.isContact) {
            List<Message> msgList = chatAdapter.getAllMessages();
            SimpleDateFormat mSimpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
            mSimpleDateFormat.applyPattern("yyyy-MM-dd");
            String today = mSimpleDateFormat.format(new Date(System.currentTimeMillis()));
            int sendCount = 0;

            // Walks from the newest message backwards and stops at the first one not sent by this
            // user. Only the unbroken run of own messages since the other side last wrote is
            // counted.
            int count = msgList.size() - 1;
            for (int i = count; i >= 0; i--) {
                Message msg = msgList.get(i);
                if (!msg.mIsSelfSendMsg) {
                    break;
                }

                //发送成功的消息
                if (msg.mLinkMsgId != 0) {
                    String date = mSimpleDateFormat.format(msg.mMsgUpdateTime);
                    if (date.equals(today)) {
                        sendCount = sendCount + 1;
                    }
                    // For example, with the default limit of 8, eight successful own messages
                    // today with no reply in between reach sendCount 8 and block sending; a reply
                    // after the fifth stops the walk before the limit is reached.
                    if (sendCount >= sendMsgLimit) {
                        isOverflow = true;
                        break;
                    }
                }
            }
            if (isOverflow) {
                ToastUtil.showToast(R.string.overflow_limit_tip);
            }
        }
        return isOverflow;
    }

    /**
     * 检查当前用户是否是58的用户，是的话发送本地消息文字提示
     *
     * @return 当前用户是否是58
     */
    public boolean is58User() {
        boolean is58 = false;
        // Compares the receiver's numeric source with the SDK's USERSOURCE_58 value. Every true
        // result also inserts the local tip, so each call has a visible side effect.
        if (getReceiverInfo().mUserSource == Gmacs.UserSource.USERSOURCE_58.getValue()) {
            sendLocalMessage(getResources().getString(R.string.oldversion_58_tip));
            is58 = true;
        }
        return is58;
    }

    @Override
    public boolean checkCanSendMessage() {
        // The checks short-circuit left to right: auth, free city, invalid building, daily limit,
        // shield. The first failure stops the rest, so only its prompt is shown.
        boolean canSend = isAuthAccount() && inFFCity() && !loupanIsInvalid() && !isOverflowLimitMsg() && !checkIsShield();
        Log.d(TAG, "checkCanSendMessage: " + canSend);
        return canSend;
    }

    /**
     * 是否是认证用户，检查和提示
     * @return 是否是认证用户
     */
    private boolean isAuthAccount () {
        boolean isAuth = true;
        ReadableMap consultInfo = this.getConsultInfo();
        // Missing consult data does not block sending; it is only reported as an error and the
        // account counts as certified.
        if (consultInfo == null) {
            getWeiliaokeInstance().BuglyReportError("isAuthAccount error");
        } else {
            int ck = Integer.parseInt(consultInfo.getString("check_status"));
            if (ck != 1) {	    //	1:已通过
                ToastUtil.showToast(R.string.not_auth_account_wechat_tip);
                isAuth = false;
            }
        }
        return isAuth;
    }

    /**
     * 是否位于免费的城市且没有有效订单，检查和提示
     * @return 是否可以发送消息
     */
    private boolean inFFCity () {
        boolean z = false;
        if (WeiLiaoKe.instance != null) {
            // This returns false when there is no WeiLiaoKe instance. In a free city it blocks
            // accounts without an active order, and also while consult info is not loaded.
            if (WeiLiaoKe.instance.inFFCity && (getConsultInfo() == null || !getConsultInfo().getBoolean("has_active_order"))) {
                sendLocalMessage(this.getResources().getString(R.string.free_account_wechat_tip));
            } else {
                z = true;
            }
        }
        return z;
    }

    /**
     * 检查对方是否被屏蔽，是的话发送本地消息文字提示
     * @return 是否被屏蔽
     */
    private boolean checkIsShield () {
        boolean shielded = true;
        // Only status 1 blocks; 0 or any other value lets sending continue.
        if (isShield == 1) {
            sendLocalMessage(getResources().getString(R.string.is_shield_tip));
        } else {
            shielded = false;
        }
        return shielded;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initData() {
        super.initData();
        // Registers this activity to receive the shared MessageLogic's send results after the
        // parent has initialised its data.
        MessageLogic.getInstance().setSendMessageListener(this);
        if (NavigationApplication.instance.getReactGateway().hasStartedCreatingContext() && getWeiliaokeInstance() != null) {
            // Without a talk none of the later steps can run, so the screen closes.
            if (mTalk == null) {
                ToastUtil.showToast("未获取到当前会话信息");
                finish();
            } else {
                getContactShieldStatus();

                // Header, bind tip, first-grab welcome and the page tracking key apply only to
                // normal one-to-one talks; other talks only send the public-account page key.
                if (TalkType.isNormalTalk(mTalk)) {
                    setCustomerPreferHeaderUI();
                    updateWechatTipView();
                    sendMsgIfFirstSnatchCustomer();
                    getWeiliaokeInstance().sendSoj("wlxqy.page", null);
                } else {
                    getWeiliaokeInstance().sendSoj("gzh.page", null);
                }
            }
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            com.tencent.bugly.crashreport.CrashReport.postCatchedException(new Throwable("WeiliaokeChatActivity start error: "));
            finish();
        }
    }

    @Override
    public void reSendMsg(Message message) {
        super.reSendMsg(message);
        // Tracking key sent after the parent has resent the message.
        getWeiliaokeInstance().sendSoj("wlxqy.xx.bd", null);
    }

    public ReadableMap getConsultInfo () {
        // Filled once from the singleton and then kept; later changes in WeiLiaoKe reach this
        // screen only through onCreate or onEvent.
        if (consultInfo == null) {
            consultInfo = WeiLiaoKe.instance.consultInfo;
        }
        return consultInfo;
    }

    @Override
    protected void initView() {
        super.initView();
        if (this.mStatusBar != null) {
            //修改status bar的颜色
            this.mStatusBar.setBackgroundColor(Color.parseColor("#486370"));
        }
        //微信提示绑定view
        wechatTip = getLayoutInflater().inflate(R.layout.chating_bind_wechat_tip, null);
        personTopView.addView(wechatTip);
        personTopView.setVisibility(View.VISIBLE);
        Button bindBtn = (Button) findViewById(R.id.wechat_bind_btn);
        ImageView closeBtn = (ImageView) findViewById(R.id.wechat_close_btn);
        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳转到微信绑定的页面
                wechatClickHandler();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //关闭微信提示
                closeWechatTip();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Calls finish directly instead of the parent's back handling and plays a
        // slide-out-to-the-right transition.
        super.finish();
        overridePendingTransition(com.android.wimsdk.R.anim.slide_out_right, com.android.wimsdk.R.anim.slide_in_right);
    }

    @Override
    public String[] getQuickMsgContents() {
        //没有快捷消息的情况下，直接返回
        if (WeiLiaoKe.instance == null || WeiLiaoKe.instance.quickMsgList == null) {
            return null;
        }
        ArrayList<Object> list = WeiLiaoKe.instance.quickMsgList.toArrayList();
        // The bridged list is copied into a String array, so every element must be a string or the
        // copy throws ArrayStoreException.
        return list.toArray(new String[0]);
    }

    @Override
    public boolean justPutQuickMsgToInput() {
        return true;
    }

    public String getWelcomeMsg() {
        // Empty text when the singleton is gone; sendGrabUserWelcomeMsg then sends nothing.
        return WeiLiaoKe.instance == null ? "" : WeiLiaoKe.instance.welcomeMsg;
    }

    public int getSendMsgLimit() {
        // Falls back to a limit of 8 own messages per day when the singleton is missing.
        return WeiLiaoKe.instance == null ? 8 : WeiLiaoKe.instance.sendMsgLimit;
    }

    @Override
    protected boolean isGrabUser() {
        // && binds tighter than ||. The user counts as grabbed if the header was set, if intent
        // data was fetched, or if the contact's remark has business_source 1.
        return isSetgrabInfo || grabInfo != null || mContactInfo != null && mContactInfo.remark != null && mContactInfo.remark.business_source == 1;
    }

    @Override
    protected void setSomethingByUserInfo(UserInfo targetUserInfo) {
        super.setSomethingByUserInfo(targetUserInfo);
        // The header may not appear yet, because grabInfo usually arrives later from
        // matchUserInfo, which calls this again.
        setCustomerPreferHeaderUI();

        /**
         * 匹配客户意向数据
         */
        matchUserInfo();
    }

    /**
     * 显示抢客户的顶部
     */
    private void setCustomerPreferHeaderUI() {
        // Posted to the UI thread because this is also called from the OkHttp callback in
        // matchUserInfo. The header is added only when the remark has business_source 1, no header
        // exists yet, and grabInfo has a region other than the empty string.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (WeiLiaoKe.instance != null) {
                    if (mContactInfo != null && mContactInfo.remark != null && mContactInfo.remark.business_source == 1 && !isSetgrabInfo) {
                        View headerView = getLayoutInflater().inflate(R.layout.view_chat_header_customer_prefer, null);
                        if (grabInfo != null && !"".equals(grabInfo.region)) {
                            ((TextView) headerView.findViewById(R.id.customer_prefer_title)).setText("- " + mContactInfo.getNameToShow() + "的购房意向 -");
                            ((TextView) headerView.findViewById(R.id.customer_prefer_comm_prefer_tv)).setText(grabInfo.region);
                            ((TextView) headerView.findViewById(R.id.customer_prefer_price_tv)).setText(grabInfo.price);
                            ((TextView) headerView.findViewById(R.id.customer_prefer_loupan_tv)).setText(grabInfo.loupan);
                            headerView.setVisibility(View.VISIBLE);
                            chatListView.addHeaderView(headerView);
                            // Marks the header as added so calls from onEvent or
                            // setSomethingByUserInfo do not add a second list header.
                            isSetgrabInfo = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * 匹配用户信息
     */
    private void matchUserInfo() {
        //只有非公众号对话下才匹配用户信息
        if (!isPublicAccount()) {
            String url = WeiLiaoKe.instance.buildUrl("/msg/matchUserInfo.json");
            String userId = mTalk.mTalkOtherUserInfo.getId();
            String deviceId = mTalk.mTalkOtherUserInfo.getDeviceId();
            // An id longer than 20 characters is sent as the device id instead, with an empty chat
            // id.
            if (userId.length() > 20) {
                //如果ID的长度超过了20位，则认为userId是deviceId
                deviceId = userId;
                userId = "";
            }
            url = url + "&userChatId=" + Uri.encode(userId);
            url = url + "&userDeviceId=" + Uri.encode(deviceId);
            url = url + "&userSource=" + mTalk.mTalkOtherUserInfo.getSource();
            // The reply time parameter is always sent empty.
            url = url + "&replyTime=";
            url = url + "&userName=" + Uri.encode(mTalk.mTalkOtherUserInfo.getName());
            url = url + "&userImg=" + Uri.encode(mTalk.mTalkOtherUserInfo.getAvatar());

            Log.d(TAG, "matchUserInfo: " + "url:::" + url);

            OkHttpClient okHttpClient = new OkHttpClient();
            final Request request = new Request.Builder()
                    .url(url)
                    .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ToastUtil.showToast("匹配用户信息失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = response.body().string();
                    Log.d(TAG, "onResponse: " + res);
                    try {
                        JSONObject data = new JSONObject(res);
                        if (data.getInt("status") == 200) {
                            JSONObject userInfo = data.getJSONObject("result").optJSONObject("userInfo");
                            customerId = userInfo.optString("id");
                            if (isGrabUser() || userInfo.optInt("user_type") == 0) {
                                grabInfo = new GrabUserInfo(userInfo);
                                setCustomerPreferHeaderUI();
                            }
                            Log.d(TAG, "onResponse: " + "userInfo" + userInfo);
                        } else {
                            ToastUtil.showToast("匹配用户信息失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 微信绑定tip的事件处理
     */
    private void wechatClickHandler() {
        //跳转到微信绑定的页面
        Intent intent = new Intent(this, CommonRNActivity.class);
        // Opens the React Native screen by id with empty props, after sending the click tracking
        // key.
        intent.putExtra("screenId", "OpenWeChatService");
        Bundle props = new Bundle();
        intent.putExtra("props", props);
        //点击微信的埋点
        getWeiliaokeInstance().sendSoj("bdwx.wxsz", null);
        startActivity(intent);
        overridePendingTransition(com.android.wimsdk.R.anim.gmacs_push_left_in, com.android.wimsdk.R.anim.gmacs_push_left_out);
    }

    /**
     * 如果是抢客户进入页面的
     */
    private void sendMsgIfFirstSnatchCustomer() {
        Intent intent = getIntent();
        Bundle grabExtend = intent.getBundleExtra("grab_extend");
        // These extras come from the screen that opened the chat; send_time is read only when the
        // grab_extend bundle is present.
        Boolean firstGrab = intent.getBooleanExtra("first_grab", false);
        String welcomMsg = this.getWelcomeMsg();
        Boolean isFree = intent.getBooleanExtra("is_free", false);
        Double sendTime = null;

        //避免再次进入该页面的时候，重新发送消息
        intent.removeExtra("first_grab");
        if (firstGrab) {
            if (grabExtend != null)
                sendTime = grabExtend.getDouble("send_time");//发送时间
            // The match-reply grab type is checked before the source screen, so it wins when both
            // are set.
            if ("match_reply".equals(intent.getStringExtra("grabType"))) {  // 来自邀约回复，推送获取到的快速回复
                sendMatchReplyWelcomeMsg(sendTime, isFree);
            } else if ("grabList".equals(intent.getStringExtra("fromScreen"))) {    //来自抢客户列表
                sendGrabUserWelcomeMsg(welcomMsg);
            }
        }
    }

    @Override
    protected void initSendMsgLayout() {
        super.initSendMsgLayout();
        // Gives the send layout a reference back to this activity after the parent has built it.
        sendMsgLayout.setGmacsChatActivity(this);
    }

    public void showLightBox(Bundle params) {
        // The params are parsed on each call, but a new box is shown only when none is open; a
        // call while one is showing is ignored. The close callback clears the field so a later
        // call can show a new one.
        LightBoxParams lbp = new LightBoxParamsParser(params).parse();
        if (lightBox == null) {
            lightBox = new LightBox(this, new Runnable() {
                @Override
                public void run() {
                    lightBox = null;
                }
            }, lbp);
            lightBox.show();
        }
    }

    public void dismissLightBox() {
        if (lightBox != null) {
            // Hides the box and drops the reference so showLightBox can create a new one.
            lightBox.hide();
            lightBox = null;
        }

    }

    /**
     * 从抢客户列表进入时，发送欢迎消息
     * @param welcomMsg
     */
    private void sendGrabUserWelcomeMsg(String welcomMsg) {
        if (welcomMsg != null && !TextUtils.isEmpty(welcomMsg)) {
            // The extra JSON tags the text as sent to a grabbed customer.
            sendTextMsg(welcomMsg, "{\"isQiangKeHu\" : \"1\"}");
        }
    }

    /**
     * 客户回复后，发送文本消息
     * @param sendTime 用户联系的时间
     * @param isFree 是否免费
     */
    private void sendMatchReplyWelcomeMsg(Double sendTime, Boolean isFree) {
        GmacsUserInfo gmacsUserInfo = ClientManager.getInstance().getGmacsUserInfo();
        // DateFormat.format accepts the Double as a Number of epoch milliseconds, so send_time
        // must be in milliseconds.
        SimpleDateFormat dateTimeDay = new SimpleDateFormat("MM月dd日");
        if (sendTime != null)
            sendLocalMessage("该用户 " + dateTimeDay.format(sendTime) + " 联系过本楼盘，未及时得到回复。目前已与您建立连接。");
        else
            Log.d(TAG, "sendMatchReplyWelcomeMsg: sendTime 不存在");
        // Only paid matches get the server-side tip, the building card and then the fixed welcome
        // text. The text is chained in the card callback, so it is sent only when the card was
        // sent.
        if (!isFree) {
            sendTipMessage("你好，系统检测到上一个置业顾问没有及时回复，已为你重新分配同楼盘的" + gmacsUserInfo.userName + "为你服务。");
            sendLoupanCardMsg(new CallBack() {
                @Override
                public void done(Object loupanType) {
                    String welcomMsg = "您好，抱歉让您久等了，我也是楼盘的置业顾问，您有哪些问题可以直接问我，一定为您解答！";
                    if (welcomMsg != null && !TextUtils.isEmpty(welcomMsg))
                        sendTextMsg(welcomMsg, "");
                }
            });
        }
    }

    /**
     * 发送一条本地消息
     *
     * @param message 消息对象
     * @param isReverse 是否显示为对方所发送
     */
    private void sendLocalMessage (IMMessage message, boolean isReverse) {
        // Inserted into local storage only, not sent. isReverse swaps sender and receiver so the
        // message looks as if the other party sent it.
        String refer = ChatHelper.getMsgRefer(mContactInfo, chatAdapter.getAllMessages());
        MessageManager.getInstance().insertLocalMessage(
                mTalk.mTalkType,
                isReverse ? getReceiverInfo() : Message.MessageUserInfo.createLoginUserInfo(),
                isReverse ? Message.MessageUserInfo.createLoginUserInfo() : getReceiverInfo(),
                refer,
                message,
                false,
                false,
                true,
                new InsertLocalMessageCb(this)
        );
    }

    /**
     * 发送一条文本消息(本地)
     *
     * @param text 文本内容
     */
    private void sendLocalMessage (String text, boolean isReverse) {
        Log.d(TAG, "sendLocalMessage:  " + text);
        IMTipMsg imTipMsg = new IMTipMsg();
        imTipMsg.mText = text;
        sendLocalMessage(imTipMsg, isReverse);
    }

    /**
     * 发送一条文本消息(本地)
     *
     * @param text 文本内容
     */
    private void sendLocalMessage (String text) {
        // Shows the tip as coming from the signed-in user.
        sendLocalMessage(text, false);
    }

    /**
     * 发送一条文本消息(服务器)
     *
     * @param text 文本内容
     */
    public void sendTipMessage(String text) {
        Message.MessageUserInfo receiverInfo = getReceiverInfo();
        Log.d(TAG, "sendTipMessage: " + text);
        IMTipMsg imTipMsg = new IMTipMsg();
        imTipMsg.mText = text;
        String refer = ChatHelper.getMsgRefer(mContactInfo, chatAdapter.getAllMessages());
        // Unlike sendLocalMessage, this goes through sendIMMsg to the receiver, with the shared
        // MessageLogic as the result listener.
        MessageManager.getInstance().sendIMMsg(mTalk.mTalkType, imTipMsg, refer, receiverInfo, sendMsgLayout.getAtInfo(), MessageLogic.getInstance());
    }

    /**
     * 发送邀请评价消息
     */
    public void sendEvaluateMsg() {
        //发送添加评论的消息
        Message.MessageUserInfo receiverInfo = getReceiverInfo();

        // Keys and values are what CommentCardMessage reads; the type string names the
        // invite-evaluation card and jsonVersion is 1.
        HashMap mapMessage = new HashMap();
        mapMessage.put("title", "请您对本次服务进行评价");
        mapMessage.put("content", "");
        mapMessage.put("tip", "请您对本次服务进行评价");
        mapMessage.put("img", "https://img.example/material/get/e6ba7651062c803c5ddd844f26191818.png");
        mapMessage.put("desc", "您的评价是我们前进的动力!");
        mapMessage.put("text", "立即评价");
        mapMessage.put("jsonVersion", 1);
        mapMessage.put("type", "rentafen_invitecommentcard");
        CommentCardMessage message = new CommentCardMessage(mapMessage);
        // Grabbed customers' cards carry the grab marker JSON; others get an empty extra.
        message.extra = isGrabUser() ? "{\"isQiangKeHu\" : \"1\"}" : "";

        String refer = ChatHelper.getMsgRefer(mContactInfo, chatAdapter.getAllMessages());
        MessageManager.getInstance().sendIMMsg(
                mTalk.mTalkType,
                message,
                refer,
                receiverInfo,
                sendMsgLayout.getAtInfo(),
                MessageLogic.getInstance()
        );
    }

    /**
     * 发送已评价消息
     */
    public void sendHasEvaluateMsg() {
        Message.MessageUserInfo receiverInfo = getReceiverInfo();
        HashMap extra = new HashMap();
        // Built from the consult id and the contact's ids, then inserted locally in reverse so it
        // appears as sent by the customer; nothing goes to the server.
        extra.put("consultant_uid", getConsultInfo().getString("consult_id"));
        extra.put("user_device_id", mContactInfo.getDeviceId());
        extra.put("user_uid", mContactInfo.getId());
        extra.put("tip", "对方已对您进行了评价");
        extra.put("title", "对方已对您进行了评价");
        CommentSuccessCardMessage message = new CommentSuccessCardMessage(extra);
        message.extra = isGrabUser() ? "{\"isQiangKeHu\" : \"1\"}" : "";
        sendLocalMessage(message, true);
    }

    /**
     * 发起拍现场
     */
    public void sendPaixianchangCardMsg() {
        //进入拍现场列表
        Intent intent = new Intent(this, CommonRNActivity.class);
        intent.putExtra("screenId", "TakePhotoPublishList");
        // Tells the React Native screen which result code to return, so onActivityResult routes
        // the result back to the card sender below.
        intent.putExtra("resultCode", RESULT_CODE_PAIXIANCHANG);
        Bundle props = new Bundle();
        intent.putExtra("props", props);
        startActivityForResult(intent, RESULT_CODE_PAIXIANCHANG);
        overridePendingTransition(com.android.wimsdk.R.anim.gmacs_push_left_in, com.android.wimsdk.R.anim.gmacs_push_left_out);
    }

    /**
     * 发送拍现场的消息
     * @param cardData
     */
    private void sendPaixianchangCardMsg(HashMap cardData) {
        // Copies the fields from the map returned by the React Native screen. Each value must have
        // the cast type (String, HashMap or List), or a ClassCastException is thrown. Picture size
        // is sent as 0 by 0, and card_extend is serialised with fastjson.
        IMUniversalCard3Msg message = new IMUniversalCard3Msg();
        message.extra = isGrabUser() ? "{\"isQiangKeHu\" : \"1\"}" : "";
        message.cardTitle = (String)cardData.get("card_title");
        message.cardPictureUrl = (String)cardData.get("card_picture_url");
        message.cardPictureWidth = 0;
        message.cardPictureHeight = 0;
        message.cardSource = "110";
        message.cardContent = (String)cardData.get("card_content");
        message.cardVersion = "1.0";
        message.cardActionUrl = (String)cardData.get("card_action_url");
        message.cardActionPcUrl = (String)cardData.get("card_action_pc_url");
        message.cardExtend = JSON.toJSONString((HashMap)cardData.get("card_extend"));
        message.cardPrice = (String)cardData.get("card_price");
        message.cardPlace = (String)cardData.get("card_place");
        message.mCardLabels = (List)cardData.get("card_labels");
        String refer = ChatHelper.getMsgRefer(this.mContactInfo, this.chatAdapter.getAllMessages());
        MessageManager.getInstance().sendIMMsg(this.mTalk.mTalkType, message, refer, this.getReceiverInfo(), this.sendMsgLayout.getAtInfo(), MessageLogic.getInstance());
    }

    /**
     * 邀请致电
     */
    @Override
    public void sendInviteCallCard() {
        // Also an override, so the send gate is applied here as well as in the panel handler.
        if (checkCanSendMessage()) {
            HashMap extra = new HashMap();
            extra.put("send_title", "电话沟通邀请已发送");
            extra.put("send_tip", "如对方同意电话沟通，来电会转接到您注册的手机号，请留意。");
            extra.put("receive_title", "电话沟通，获取更多服务");
            extra.put("receive_tip", "示例平台会对置业顾问隐藏你的手机号，放心沟通");
            extra.put("button", "打TA电话");
            extra.put("type", "rentafen_invitecallcard");
            CallCardMessage message = new CallCardMessage(extra);
            message.extra = isGrabUser() ? "{\"isQiangKeHu\" : \"1\"}" : "";
            String refer = ChatHelper.getMsgRefer(this.mContactInfo, this.chatAdapter.getAllMessages());
            MessageManager.getInstance().sendIMMsg(this.mTalk.mTalkType, message, refer, this.getReceiverInfo(), this.sendMsgLayout.getAtInfo(), MessageLogic.getInstance());
        }
    }

    /**
     * 发送楼盘相关
     */
    public void sendLoupanCardMsg(JSONObject msgData) {
        LoupanCardMessage message = new LoupanCardMessage(msgData);
        // Same grab marker as the other cards; the JSON is passed to LoupanCardMessage unchanged.
        message.extra = isGrabUser() ? "{\"isQiangKeHu\" : \"1\"}" : "";
        String refer = ChatHelper.getMsgRefer(this.mContactInfo, this.chatAdapter.getAllMessages());
        MessageManager.getInstance().sendIMMsg(this.mTalk.mTalkType, message, refer, this.getReceiverInfo(), this.sendMsgLayout.getAtInfo(), MessageLogic.getInstance());
    }

    /**
     * 发送楼盘相关
     */
    public void sendLoupanCardMsg(final CallBack sendMsgFinish) {
        //避免获取两次数据
        if (loupanCardJSON != null) {
            sendLoupanCardMsg(loupanCardJSON);
            sendMsgFinish.done("rentafen_agentloupan");
        } else {
            String url = WeiLiaoKe.instance.buildUrl("/consultant/loupanCard.json");
            // An empty uid is sent when consult data is not loaded.
            url = url + "&uid=" + (getConsultInfo() == null ? "" : getConsultInfo().getString("consult_id"));
            Log.d(TAG, "sendLoupanCardMsg: url:::" + url);
            OkHttpClient okHttpClient = new OkHttpClient();
            final Request request = new Request.Builder()
                    .url(url)
                    .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ToastUtil.showToast("获取楼盘卡片失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = response.body().string();
                    Log.d(TAG, "onResponse: " + res);
                    try {
                        JSONObject data = new JSONObject(res);
                        JSONObject card = null;
                        // A card is taken only from a status 200 response. Otherwise, or when
                        // result has no loupancard object, a toast is shown and the callback is
                        // not called.
                        if (data.getInt("status") == 200) {
                            card = data.getJSONObject("result").optJSONObject("loupancard");
                        }
                        if (card != null) {
                            loupanCardJSON = card;
                            // Copies the server's field names into the keys the card reads;
                            // optString yields an empty string for any missing source field.
                            loupanCardJSON.put("url", loupanCardJSON.optString("loupan_url"));
                            loupanCardJSON.put("region", loupanCardJSON.optString("region_sub"));
                            loupanCardJSON.put("img", loupanCardJSON.optString("loupan_image"));
                            loupanCardJSON.put("name", loupanCardJSON.optString("loupan_name"));
                            loupanCardJSON.put("loupanid", loupanCardJSON.optString("loupan_id"));
                            loupanCardJSON.put("tip", loupanCardJSON.optString("tips"));
                            // The send and the callback run only when a card was received.
                            sendLoupanCardMsg(loupanCardJSON);
                            sendMsgFinish.done("rentafen_agentloupan");
                        } else {
                            ToastUtil.showToast("获取楼盘卡片失败");
                        }
                    } catch (JSONException e) {
                        // A parse error only prints the trace; the callback is not called and the
                        // cache stays empty, so the next click fetches again.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 发送相关户型卡片
     */
    private void sendHouseTypeCardMsg() {
        //进入发送相关户型页面
        Intent intent = new Intent(this, CommonRNActivity.class);
        intent.putExtra("screenId", "HouseType");
        intent.putExtra("resultCode", RESULT_CODE_HOUSETYPE);
        Bundle props = new Bundle();
        // Tells the house-type screen it was opened from the chat.
        props.putString("from", "chating");
        intent.putExtra("props", props);
        startActivityForResult(intent, RESULT_CODE_HOUSETYPE);
        overridePendingTransition(com.android.wimsdk.R.anim.gmacs_push_left_in, com.android.wimsdk.R.anim.gmacs_push_left_out);
    }

    /**
     * 发送户型卡片的消息
     * @param cardData
     */
    private void sendHouseTypeCardMsg(HashMap cardData) {
        HouseTypeMessage message = new HouseTypeMessage(cardData);
        // Passes the returned map straight into HouseTypeMessage with the usual grab marker.
        message.extra = isGrabUser() ? "{\"isQiangKeHu\" : \"1\"}" : "";
        String refer = ChatHelper.getMsgRefer(this.mContactInfo, this.chatAdapter.getAllMessages());
        MessageManager.getInstance().sendIMMsg(this.mTalk.mTalkType, message, refer, this.getReceiverInfo(), this.sendMsgLayout.getAtInfo(), MessageLogic.getInstance());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without result data the empty map is used, so the card senders read nulls from it.
        HashMap extra = new HashMap();
        if (data != null) {
            extra = (HashMap) data.getSerializableExtra("result");
        }

        // Routing uses the result code the React Native screen returned, not the request code.
        switch (resultCode) {
            //拍现场
            case RESULT_CODE_PAIXIANCHANG:
                sendPaixianchangCardMsg(extra);
                Log.d(TAG, "onActivityResult: " + extra.toString());
                break;

            //发送户型
            case RESULT_CODE_HOUSETYPE:
                sendHouseTypeCardMsg(extra);
                Log.d(TAG, "onActivityResult: " + extra.toString());
                break;

            //屏蔽对方的确认提示
            case RESULT_CODE_COMPLAIN:
                // Shows a confirm box through the light box, then opens CommonRNActivity with no
                // extra data.
                Bundle props = new Bundle();
                props.putString("screenId", "WAlert");
                props.putString("title", "温馨提示");
                props.putString("content", "是否要屏蔽对方？");
                showLightBox(props);
                CommonRNActivity.startCommonRNActivity(this, null);
                break;
            default:
                break;
        }
    }

    /**
     * Delivered on the main thread. It reloads consult data from the singleton, takes the shield
     * state from the event, refreshes quick messages when there are any, and retries the header
     * and the bind tip.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatDataUpdateEvent event) {
        Log.d(TAG, "onEvent: WeiliaokeChatActivity");
        consultInfo = WeiLiaoKe.instance.consultInfo;
        isShield = event.getShield() ? 1 : 0;
        String[] quickMsgContents = getQuickMsgContents();
        if (quickMsgContents != null) {
            this.sendMsgLayout.updateQuickMsgView(quickMsgContents);
        }
        setCustomerPreferHeaderUI();
        updateWechatTipView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommonRNEvent(CommonRNEvent event) {
        Log.d(TAG, "onEvent: WeiliaokeChatActivity");
        // delete_customer closes the chat with no transition animation; other event types are
        // ignored.
        switch (event.eventType) {
            //删除用户通知
            case "delete_customer":
                finish();
                overridePendingTransition(0, 0);
                break;
            default:
                break;
        }
    }

}
