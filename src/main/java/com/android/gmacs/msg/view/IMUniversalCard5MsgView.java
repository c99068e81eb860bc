/*
 * Renders a card message as a stack of item rows, each with a title, content text, an optional
 * image and label chips, plus a "more" row below them. initView inflates the left or right bubble
 * depending on who sent the message and attaches the more-row listeners once. setDataForView runs
 * after it on each bind, reusing the item rows in mItemLayout and the label TextViews in map from
 * earlier binds and hiding any that are left over. The bound message is stored as the more row's
 * tag, so listeners created once always read the current data.
 */
package com.android.gmacs.msg.view;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.view.GmacsDialog;
import com.android.gmacs.view.LabelView;
import com.android.gmacs.view.NetworkImageView;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard5Msg;
import com.common.gmacs.utils.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMUniversalCard5MsgView extends IMMessageView {

    /**
     * The "more" row; clicking it opens the card's list URL, read from the message stored in its
     * tag.
     */
    private RelativeLayout mRlMore;
    private LinearLayout mLlItem;
    /**
     * Inflated item rows, only ever added to; while bound, row i shows content item i.
     */
    private List<RelativeLayout> mItemLayout = new ArrayList<>();
    /**
     * Label TextViews created so far, keyed by item row index, so later binds reuse them instead
     * of adding new views.
     */
    private Map<Integer,ArrayList<TextView>> map =new HashMap<>();
    /**
     * Label container of the row being filled; showLabelView works on this field, so it must be
     * set before each call.
     */
    private  LabelView mLabelView;

    public IMUniversalCard5MsgView(IMMessage msg) {
        super(msg);
    }

    @Override
    public void setDataForView(final IMMessage msg) {
        super.setDataForView(msg);
        final IMUniversalCard5Msg mCard5Msg = (IMUniversalCard5Msg) mIMMessage;
        // The more-row listener is created once in initView, so it reads the message from this tag
        // rather than capturing it.
        mRlMore.setTag(mCard5Msg);

        if (mCard5Msg.mCardContentItems != null && mCard5Msg.mCardContentItems.size() > 0) {
            mRlMore.setVisibility(View.VISIBLE);
            // Hide every row first so rows beyond the new item count stay hidden; e.g. with 5 rows
            // kept from an earlier bind and 3 items now, rows 3 and 4 remain GONE.
            for(RelativeLayout itemLayout : mItemLayout){
                itemLayout.setVisibility(View.GONE);
            }
            // Inflate only the item layouts still missing; existing ones are reused
            int size = mItemLayout.size();
            for(int i = size; i < mCard5Msg.mCardContentItems.size(); i++){
                RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(getContentView().getContext()).inflate(R.layout.wchat_universal_card5_layout, null);
                mLlItem.addView(itemLayout);
                mItemLayout.add(itemLayout);
            }
            for(int i = 0; i < mCard5Msg.mCardContentItems.size(); i++) {
                // Held in a final local so each row's click listener opens its own item's URL.
                final IMUniversalCard5Msg.CardContentItem cardContentItem = mCard5Msg.mCardContentItems.get(i);

                mItemLayout.get(i).setVisibility(View.VISIBLE);
                TextView cardTitle = (TextView) mItemLayout.get(i).findViewById(R.id.tv_card_title);
                TextView cardContent = (TextView) mItemLayout.get(i).findViewById(R.id.tv_card_content);
                NetworkImageView cardImg = (NetworkImageView) mItemLayout.get(i).findViewById(R.id.iv_card_img);
                // Must be assigned before showLabelView, which adds chips to this field's view.
                mLabelView =(LabelView) mItemLayout.get(i).findViewById(R.id.label_view);
                showLabelView(i,mCard5Msg.mCardContentItems.get(i).mLabelsList);


                cardTitle.setText(mCard5Msg.mCardContentItems.get(i).cardSubTitle);
                cardContent.setText(mCard5Msg.mCardContentItems.get(i).cardSubContent);

                // The image is shown only for a non-empty URL; otherwise it is hidden so a reused
                // row doesn't keep an earlier item's image.
                if(!TextUtils.isEmpty(mCard5Msg.mCardContentItems.get(i).cardSubPictureUrl)){
                    cardImg.setVisibility(View.VISIBLE);
                    cardImg.setDefaultImageResId(R.drawable.wchat_universal_card_img_default)
                            .setErrorImageResId(R.drawable.wchat_universal_card_img_default)
                            .setImageUrl(ImageUtil.makeUpUrl(mCard5Msg.mCardContentItems.get(i).cardSubPictureUrl,
                                    NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
                }else{
                    cardImg.setVisibility(View.GONE);
                }

                // Listeners are replaced on every bind, so a reused row never keeps the action of
                // the item it showed before.
                mItemLayout.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("extra_url", cardContentItem.cardSubActionUrl);
                        bundle.putString("extra_title", cardContentItem.cardSubTitle);
                        GmacsUiUtil.startBrowserActivity(mChatActivity, bundle);
                    }
                });


                mItemLayout.get(i).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final GmacsDialog.Builder dialog = new GmacsDialog.Builder(
                                getContentView().getContext(), 1);
                        // The dialog has a single entry; position 0 deletes this message view.
                        dialog.initDialog(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        switch (position) {
                                            case 0:
                                                deleteIMMessageView();
                                                dialog.dismiss();
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setListTexts(new String[]{mChatActivity.getString(R.string.delete_message)})
                                .create().show();
                        return true;
                    }
                });
            }
        } else {
            // With no items, the more row and all cached rows are hidden.
            mRlMore.setVisibility(View.GONE);
            for(RelativeLayout itemLayout : mItemLayout){
                itemLayout.setVisibility(View.GONE);
            }
        }
        mContentView.setTag(mCard5Msg);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        // Messages sent by the user use the right-hand layout, others the left-hand one.
        if (mIMMessage.message.mIsSelfSendMsg) {
            mContentView = inflater.inflate(R.layout.gmacs_universal_card5_right, parentView, false);
        } else {
            mContentView = inflater.inflate(R.layout.gmacs_universal_card5_left, parentView, false);
        }

        // The bubble width is fixed to the maxWidth given by the caller, with height wrapping the
        // content.
        mContentView.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

        mRlMore = (RelativeLayout) mContentView.findViewById(R.id.rl_more);
        mLlItem = (LinearLayout) mContentView.findViewById(R.id.ll_card_item);

        mRlMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IMUniversalCard5Msg mCard5Msg = (IMUniversalCard5Msg) v.getTag();
                if (mCard5Msg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_url", mCard5Msg.mCardListUrl);
                    // The browser gets a fixed title here instead of a per-item one.
                    bundle.putString("extra_title", "查看更多");
                    GmacsUiUtil.startBrowserActivity(mChatActivity, bundle);
                }
            }
        });

        mRlMore.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final GmacsDialog.Builder dialog = new GmacsDialog.Builder(
                        getContentView().getContext(), 1);
                dialog.initDialog(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                switch (position) {
                                    case 0:
                                        deleteIMMessageView();
                                        dialog.dismiss();
                                        break;
                                }
                                dialog.dismiss();
                            }
                        })
                        .setListTexts(new String[]{mChatActivity.getString(R.string.delete_message)})
                        .create().show();
                return true;
            }
        });

        return mContentView;
    }

    /**
     * Shows one chip per label in mLabelView, caching the chip TextViews per row index in map;
     * e.g. a row that had 2 chips and now gets 4 labels reuses the 2 and creates 2 more.
     */
    private void showLabelView(int item,List<String>mLabelsList) {
        if (mLabelsList!=null&&mLabelsList.size()>0){
            ArrayList<TextView> mTvLabel=map.get(item);
            if (mTvLabel==null){
                mTvLabel = new ArrayList<>();
            }
           // Hide all cached chips first, so with fewer labels than chips the extra ones stay
           // hidden.
           for (TextView view:mTvLabel){
                view.setVisibility(View.GONE);
           }
           mLabelView.setVisibility(View.VISIBLE);
          int mSize=mTvLabel.size();
            // Creates only the missing chips, each wrapped in its own horizontal LinearLayout
            // before being added to the label view.
            for (int i = mSize; i <mLabelsList.size() ; i++) {
                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout linearLayout=new LinearLayout(mChatActivity);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams mTvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView textView =new TextView(mChatActivity);
                // Margins, padding and text size are fixed values, and the margins and padding are
                // in pixels.
                mTvParams.setMargins(6,3,3,6);
                textView.setBackgroundColor(Color.parseColor("#e6f2fd"));
                textView.setTextColor(Color.parseColor("#1d6ecb"));
                textView.setTextSize(10);
                textView.setPadding(10,5,10,5);
                linearLayout.addView(textView,mTvParams);
                mLabelView.addView(linearLayout,mParams);
                mTvLabel.add(textView);
                // Stores the list so a list created above is found again on the next bind of this
                // row.
                map.put(item,mTvLabel);
            }
            for (int i = 0; i <mLabelsList.size() ; i++) {
                mTvLabel.get(i).setVisibility(View.VISIBLE);
                mTvLabel.get(i).setText(mLabelsList.get(i));
            }
        }else{
            // No labels hides the whole label view; cached chips are left as they are.
            mLabelView.setVisibility(View.GONE);
        }

    }
}
