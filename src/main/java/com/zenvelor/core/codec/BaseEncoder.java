/*
 * Base encoder that holds shared audio and video settings and has empty lifecycle and frame
 * callbacks for subclasses to override. The constructor fixes the frame rate at 30 and sets the
 * audio bitrate. The GOP length is kept at twice the frame rate, both there and in setFrameRate.
 * calcFps lets a subclass log its measured throughput when called once per frame.
 */
package com.zenvelor.core.codec;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class BaseEncoder implements IBaseCodec {
    protected long mPresentTimeUs;
    protected IEncoderCallBack mCallback;
    protected int audioTrack;
    protected int videoTrack;

    protected int mAudioChannel;
    protected int mASampleRate = 44100;
    protected int mVideoColorFormat;
    protected int mABitrate;
    protected int mHighestQuality = 800000;
    protected int mLowestQuality = 600000;
    protected int vOutWidth = 360;
    protected int vOutHeight = 640;
    protected int mVFps;
    protected int mVGop;
    protected int mVBitrate;
    /**
     * volatile so a write from one thread is seen by others without locking.
     */
    protected volatile int mOrientation = 1;
    /**
     * Atomic because getYuvCacheNum hands out this same instance by reference.
     */
    protected AtomicInteger yuvCacheNum = new AtomicInteger(0);
    protected long totalBytes = 0;
    // 用于计算帧率
    private int frameCount = 0;
    private long fpsStartTime = 0;

    public BaseEncoder(IEncoderCallBack callBack, int channelNum , int vps, int vBitrate, int audioSampleRate) {
        mCallback = callBack;
        mAudioChannel = channelNum;
        Log.d("ailey89", "BaseEncoder mAudioChannel" + "=" + mAudioChannel);
        mABitrate = 32768;
        // vps is only logged; the frame rate stays 30 until setFrameRate changes it, which gives a
        // GOP of 60 frames.
        Log.d("ailey890", "mVps"+"="+vps);
        mVFps = 30;
        mVBitrate = vBitrate;
        mASampleRate = audioSampleRate;
        mVGop = mVFps * 2;
    }

    /**
     * The first call stamps a start time in milliseconds. When the count reaches the GOP length,
     * the average rate is logged and the count resets to 0, which is then returned. E.g. GOP 60
     * reached 2000 ms after the start logs 1000*60/2000 = 30 fps.
     */
    protected int calcFps() {
        if (frameCount == 0) {
            fpsStartTime = System.nanoTime() / 1000000;
            frameCount += 1;
        } else {
            frameCount += 1;
            if (frameCount >= mVGop) {
                long fpsEndTime = System.nanoTime() / 1000000;
                Log.d("BaseEncoder", "fps:" + 1000.0 * frameCount / (fpsEndTime - fpsStartTime));
                frameCount = 0;
            }
        }
        return frameCount;
    }

    @Override
    public void initialize() {

    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {

    }

    @Override
    public void onGetPcmFrame(byte[] data, int size) {

    }

    @Override
    public void onProcessedYuvFrame(byte[] processedData,int type,boolean front, int width, int height,
                                     int mode,long presentTime) {

    }

    public void setPresentTime(long timestamp) {
        mPresentTimeUs = timestamp;
    }

    @Override
    public void onChangeState(int orientation) {

    }

    public int getBitrate() {
        return mVBitrate;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getPresentTimeUs() {
        return mPresentTimeUs;
    }

    public AtomicInteger getYuvCacheNum() {
        return yuvCacheNum;
    }
    public int getGop(){
        return mVGop;
    }
    public int getFps(){
        return mVFps;
    }

    public int getVideoColorFormat() {
        return mVideoColorFormat;
    }

    public void setVideoColorFormat(int videoColorFormat) {
        this.mVideoColorFormat = videoColorFormat;
    }

    public void setFrameRate(int frameRate) {
        mVFps = frameRate;
        // Keeps the GOP at two seconds of frames at the new rate.
        mVGop = mVFps * 2;
    }

    public void setBitrate(int videoBitrate) {
        mVBitrate = videoBitrate;
    }

    public void setPreviewSize(int width, int height) {
    }

    public void setOutWidth(int width) {
        vOutWidth = width;
    }

    public void setOutHeight(int height) {
        vOutHeight = height;
    }

    public int getOutHeight(){
        return vOutHeight;
    }

    public int getOutWidth(){
        return vOutWidth;
    }
    public void setABitrate(int aBitrate){
        mABitrate = aBitrate;
    }
}
