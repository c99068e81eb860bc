/*
 * Feeds a RecyclerView strip of video thumbnails, one bitmap per item, framed by a header at
 * position 0 and a footer after the last thumbnail. The view type chosen by position decides which
 * view is built, and thumbnail position p shows bitmap p - 1. Every thumbnail gets an equal share
 * of the given total width.
 */
package com.rentafen.video.view.rangeSlider;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rentafen.weiliaoke.R;

import java.util.ArrayList;
import java.util.List;

public class VideoProgressAdapter extends RecyclerView.Adapter<VideoProgressAdapter.VideoProgressViewHolder> {
    private static final int TYPE_ITEM_HEADER = 1;
    private static final int TYPE_ITEM_FOOTER = 2;
    private static final int TYPE_ITEM_THUMBNAIL = 3;
    /**
     * Number of bitmaps, fixed at construction; later changes to the list are not counted.
     */
    private int mCount = 0;
    private int mVideoProcessViewWidth;
    private List<Bitmap> mImageList;


    class VideoProgressViewHolder extends RecyclerView.ViewHolder {
        ImageView imageview;

        public VideoProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    public VideoProgressAdapter(int videoProcessViewWidth, List<Bitmap> imageList) {
        mVideoProcessViewWidth = videoProcessViewWidth;
        if (imageList == null)
            mImageList = new ArrayList<>();
        else
            mImageList = imageList;
        mCount = mImageList.size();
    }

    @Override
    public VideoProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        VideoProgressViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_ITEM_HEADER:
            case TYPE_ITEM_FOOTER:
                // Header and footer are plain transparent views with no image, so onBindViewHolder
                // skips them.
                View zeroWidthItem = new View(parent.getContext());
                zeroWidthItem.setBackgroundColor(Color.TRANSPARENT);
                viewHolder = new VideoProgressViewHolder(zeroWidthItem);
                break;
            case TYPE_ITEM_THUMBNAIL:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_progress_thumbnail, null);
                // Each thumbnail gets an equal share of the width: 1000 px over 10 bitmaps gives
                // 100 px. mCount is never 0 here, because an empty list yields only the header.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(mVideoProcessViewWidth / mCount, ViewGroup.LayoutParams.MATCH_PARENT));
                viewHolder = new VideoProgressViewHolder(itemView);
                viewHolder.imageview = (ImageView) itemView.findViewById(R.id.video_progress_thumbnail);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(VideoProgressViewHolder holder, int position) {
        if (position != 0 && position != (mCount + 1)) {
            Bitmap bitmap = mImageList.get(position - 1);
            holder.imageview.setImageBitmap(bitmap);
        }

    }

    @Override
    public int getItemCount() {
        // An empty list yields just the header; otherwise there is one item per bitmap plus the
        // header and the footer.
        return mCount == 0 ? 1 : (mCount + 2);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_ITEM_HEADER : ((position == mCount + 1) ? TYPE_ITEM_FOOTER : TYPE_ITEM_THUMBNAIL);
    }

    @Override
    public void onViewRecycled(VideoProgressViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.imageview != null) {
            // Clear the bitmap so a recycled holder no longer holds on to its image.
            holder.imageview.setImageBitmap(null);
        }
    }
}
