/*
 * Backs a RecyclerView grid of local media files with single selection. setData replaces the list
 * and resets the remembered selection index. onBindViewHolder draws the thumbnail, duration and
 * check mark for each FileInfo. A tap on a thumbnail calls changeSingleSelection, which moves the
 * selected flag from the previous item to the tapped one and reports the file path to the
 * OnSelectListener. The selected state is stored in the FileInfo objects, so the adapter's index
 * and those flags must be changed together.
 */
package com.rentafen.video.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentafen.video.FileInfo;
import com.rentafen.weiliaoke.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class MediaPickerListAdapter extends RecyclerView.Adapter<MediaPickerListAdapter.ViewHolder> {
    private static final String TAG = "MediaPickerListAdapter";

    private ArrayList<FileInfo> mFileInfoList = new ArrayList<>();

    /**
     * Index of the selected item, or -1 after setData until an item is tapped.
     */
    private int mLastSelectedFile;

    private int mSelectedCount;

    private int mNeedMediaNumber;

    private OnSelectListener mOnSelectListener;

    private boolean isSingleSelect;

    public Context mContext;

    public MediaPickerListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = View.inflate(parent.getContext(),R.layout.item_selector_video,null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        FileInfo fileInfo = mFileInfoList.get(position);
        holder.ivSelected.setVisibility(fileInfo.isSelected() ? View.VISIBLE : View.GONE);
        // Cleared first because view holders are reused; otherwise a recycled row for a type 1
        // item would keep the previous item's duration text.
        holder.duration.setText("");
        if (fileInfo.getType() != 1) {
            // The duration is divided by 1000 before formatting, so it is treated as milliseconds:
            // 95000 shows "01:35".
            holder.duration.setText(formattedTime(fileInfo.getDuration()/1000));
        }
        Glide.with(mContext).load(Uri.fromFile(new File(fileInfo.getFilePath()))).into(holder.thumb);
        holder.thumb.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured when the row was bound, so the tap selects
                        // the index this row had at its last bind.
                        changeSingleSelection(position);
                    }
                });
    }


    public void setNeedMediaNumber(int needMediaNumber) {
        this.mNeedMediaNumber = needMediaNumber;
    }

    @Override
    public int getItemCount() {
        return mFileInfoList.size();
    }

    /**
     * 选择改变回调
     */
    public interface OnSelectListener {
        /**
         * 回调方法
         *
         * @param file 文件
         */
        void onSelectChange(String file);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.mOnSelectListener = onSelectListener;
    }

    public void setSelectType(boolean isSingleSelect){
        this.isSingleSelect = isSingleSelect;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumb;
        private final TextView duration;
        private final ImageView ivSelected;

        public ViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.iv_thumb);
            duration = (TextView) itemView.findViewById(com.reactlibrary.R.id.tv_duration);
            ivSelected = (ImageView) itemView.findViewById(R.id.iv_selected);
        }
    }

    /**
     * 设置数据
     *
     * @param fileInfoList 文件集合
     */
    public void setData(ArrayList<? extends FileInfo> fileInfoList) {
        if (null == fileInfoList) {
            return;
        }

        try {
            mFileInfoList.clear();
            // Reset before the new items are added, so the next selection does not clear a flag on
            // an old item or at an index that is no longer valid.
            mLastSelectedFile = -1;
            mFileInfoList.addAll(fileInfoList);
        } catch (Exception e) {
            Log.e(TAG, "设置数据源异常");
        }
        notifyDataSetChanged();
    }

    /**
     * 是否可选
     *
     * @return true表示可选，false表示不可选
     */
    public boolean checkFile(FileInfo fileInfo) {
        // Accepts every file; a subclass can override this to block selection of some items.
        return true;
    }

    /**
     * 单选
     * @param position
     */
    public void changeSingleSelection(int position){

        FileInfo fileInfo = mFileInfoList.get(position);
        if(null != fileInfo && checkFile(fileInfo)){

            //取消上一个选中状态
            if(mLastSelectedFile!=-1) {
                // Tapping the item that is already selected clears and then resets the same flag,
                // so it stays selected and the listener fires again.
                mFileInfoList.get(mLastSelectedFile).setSelected(false);
                notifyItemChanged(mLastSelectedFile);
            }

            fileInfo.setSelected(true);
            notifyItemChanged(position);

            mLastSelectedFile = position;
            mSelectedCount = 1;

            if (null != mOnSelectListener) {
                mOnSelectListener.onSelectChange(fileInfo.getFilePath());
            }
        }
    }

    //格式化时间
    public static String formattedTime(long second) {
        String strM;
        String strS;

        long m = second / 60;
        // second % 3600 % 60 equals second % 60. Minutes are not capped at 59: 3725 seconds gives
        // m 62 and s 5, shown as "62:05".
        long s = second % 3600 % 60;


        // Pads single digits to two characters, so 5 minutes and 7 seconds shows "05:07".
        if (m < 10) {
            strM = "0" + m;
        } else {
            strM = m + "";
        }

        if (s < 10) {
            strS = "0" + s;
        } else {
            strS = s + "";
        }

        return strM + ":" + strS;
    }
}
