/*
 * Builds thumbnail lists for the slider strip by sampling frames at even time steps across a
 * video.
 */
package com.rentafen.video.view.rangeSlider;

import android.graphics.Bitmap;
import android.util.Log;

import com.zenvelor.tools.ZenveLorUtils;

import java.util.ArrayList;
import java.util.List;

public class RangeSliderHelp {

    private static final String TAG = "SliderHelper";

    /**
     * 获取视频帧，按等间隔取出 thumbnailCout 个时间点的bitmap
     *
     * @param videoPath
     * @param thumbnailCout
     * @param videoDuration
     */
    public static List<Bitmap> getVideoFrames(String videoPath, int thumbnailCout, long videoDuration) {
        List<Bitmap> thumbnailList = new ArrayList<>();
        // A zero or negative count or duration gives an empty list rather than dividing by zero
        // below.
        if (thumbnailCout <= 0 || videoDuration <= 0) {
            return thumbnailList;
        }
        Bitmap thumbnail = null;
        long point = 0;
        // Integer division drops the remainder, e.g. 10000 over 3 gives 3333, so frames are taken
        // at 0, 3333 and 6666 and the tail is never sampled.
        long frameDistance = videoDuration / thumbnailCout;
        // An exception stops the loop early, and the frames fetched so far are still returned.
        try {

            for (int i = 0; i < thumbnailCout; i++) {
                thumbnail = ZenveLorUtils.getFrameAtTime(videoPath, point, 50, 60);

                thumbnailList.add(thumbnail);

                point += frameDistance;
            }
        } catch (Exception e) {
            Log.e(TAG, "getVideoFrames error: " + e.toString());
        }
        return thumbnailList;
    }
}
