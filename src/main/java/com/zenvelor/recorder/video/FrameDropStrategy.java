/*
 * Decides for each incoming video frame whether to drop it, based on how fast the encode queue
 * drains compared with how fast frames arrive. shouldDropFrame is called once per incoming frame,
 * and updateQueueSize once per dequeue with the current depth. Every two seconds or more, a queue
 * deeper than 10 frames triggers a comparison of input and output frame rates, and their ratio
 * picks a drop level. Each level is a modulo pattern on a running frame count.
 */
package com.zenvelor.recorder.video;

import android.util.Log;

/**
 * 帧丢弃策略
 */
public class FrameDropStrategy {
    /**
     * Queue depth at the start of the window, so output can count frames that left the queue but
     * were not reported as dequeues.
     */
    private int queuedBase = 0;
    private int queueSize = 0;
    private float inputFps;
    private float outputFps;
    private long windowStartMs;
    private int dropLevel = 0;
    /**
     * Only reset() clears it, so the drop pattern carries across windows.
     */
    private int frameCounter = 0;

    private int inputCount = 0;
    private int dequeuedCount;
    protected void reset() {
        queueSize = 0;
        queuedBase = 0;
        outputFps = 0;
        inputFps = 0;
        windowStartMs = 0;
        dequeuedCount = 0;
        inputCount = 0;
        frameCounter = 0;
        dropLevel = 0;
    }

    protected boolean shouldDropFrame() {
        frameCounter++;
        inputCount++;
        // The first call only opens a window, so the first frame is never dropped.
        if (windowStartMs == 0) {
            windowStartMs = System.currentTimeMillis();
        } else {
            updateDropLevel();
        }
        return decideDrop();
    }

    private void updateDropLevel() {
        long elapsedMs = System.currentTimeMillis() - windowStartMs;
        // The level is revisited only once the window is at least 2000 ms old; until then the
        // previous level holds.
        if (elapsedMs >= 2000) {
            Log.d("RecorderStrategy", "update drop video frame strtegy");
            // 缓存帧不多时不丢帧
            if (queueSize <= 10) {
                resetWindow();
                dropLevel = 0;
            } else {
                // Integer division on longs truncates: 50 frames over 2000 ms gives 50000/2000 =
                // 25.
                inputFps = (inputCount * 1000) / elapsedMs;
                // Example: 30 dequeues, base 12 and current size 22 give (30+12-22)*1000/2000 =
                // 10.
                outputFps = ((dequeuedCount + queuedBase - queueSize) * 1000) / elapsedMs;
                Log.d("RecorderStrategy", "Video Frame Input Speed Speed: " + inputFps + ",Video Frame DeQueue Speed: " + outputFps);
                if (inputFps!=0&&inputFps > outputFps) {
                    // Example: 10/25 = 0.4 falls in the >0.2 branch; 25/3 is below 10 and 25*0.5 =
                    // 12.5 is not, so level 4 is chosen. A rate at or below 0.2, or a branch where
                    // no test passes, leaves the previous level.
                    float rate = outputFps / inputFps;
                    // 输出速率/输入速率超过 0.8 ，默认策略(不丢帧) 0
                    if(rate>0.8){
                        dropLevel = 0;
                    }else if (rate > 0.7) {
                        // 输出速率/输入速率超过0.7，默认策略(丢弃策略) 2
                        if((inputFps * (0.75))>=10){
                            dropLevel = 2;
                        }else if((inputFps * (0.8))>=10){
                            dropLevel = 1;
                        }
                    } else if (rate > 0.6) {
                        // 输出速率/输入速率超过0.6，默认策略(丢弃策略) 3
                        if((inputFps * (0.667))>=10){
                            dropLevel = 3;
                        }else if((inputFps * (0.75))>=10){
                            dropLevel = 2;
                        }else if((inputFps * (0.8))>=10){
                            dropLevel = 1;
                        }
                    } else if (rate > 0.5) {
                        // 输出速率/输入速率超过0.5，默认策略(丢弃策略) 4
                        if((inputFps * (0.5))>=10){
                            dropLevel = 4;
                        }else if((inputFps * (0.667))>=10){
                            dropLevel = 3;
                        }else if((inputFps * (0.75))>=10){
                            dropLevel = 2;
                        }else if((inputFps * (0.8))>=10){
                            dropLevel = 1;
                        }
                    }else if (rate > 0.2) {
                        // 输出速率/输入速率超过0.2，默认策略(丢弃策略) 5
                        if((inputFps / 3)>=10){
                            dropLevel = 5;
                        }else if ((inputFps * (0.5))>=10){
                            dropLevel = 4;
                        }else if((inputFps * (0.667))>=10){
                            dropLevel = 3;
                        }else if((inputFps * (0.75))>=10){
                            dropLevel = 2;
                        }else if((inputFps * (0.8))>=10){
                            dropLevel = 1;
                        }
                    }
                    Log.e("RecorderStrategy", "rate: " + rate);
                    resetWindow();
                } else {
                    resetWindow();
                    dropLevel = 0;
                }
            }
        }
    }

    private void resetWindow() {
        windowStartMs = System.currentTimeMillis();
        dequeuedCount = 0;
        inputCount = 0;
        // The current depth becomes the next window's baseline for the output count.
        queuedBase = queueSize;
    }

    private boolean decideDrop() {
        if (dropLevel == 0) {
            return false;
        } else {
            boolean drop = false;
            if (dropLevel == 1) {
                // 下降到80%的帧率，每5帧丢弃1帧
                if (frameCounter % 5 == 0) {
                    drop = true;
                }
            } else if (dropLevel == 2) {
                // 下降到75%的帧率,每4丢1
                if (frameCounter % 4 == 0) {
                    drop = true;
                }
            }else if (dropLevel == 3) {
                // 下降到66.7%的帧率,每3丢1
                if (frameCounter % 3 == 0) {
                    drop = true;
                }
            } else if (dropLevel == 4) {
                // 下降到50%的帧率,每2帧丢1
                if (frameCounter % 2 == 0) {
                    drop = true;
                }
            }else if (dropLevel == 5) {
                // 每3帧只保留1帧
                if (frameCounter % 3 != 0) {
                    drop = true;
                }
            }

            Log.d("RecorderStrategy", "drop video frame strtegy : " + dropLevel);
            Log.d("RecorderStrategy", "is drop this video frame : " + drop);
            return drop;
        }
    }

    /**
     * 更新编码前缓存帧数量
     *
     * @param size 当前缓存帧数量
     */
    protected void updateQueueSize(int size) {
        // Each call counts one dequeued frame for the current window.
        dequeuedCount++;
        queueSize = size;
    }


}
