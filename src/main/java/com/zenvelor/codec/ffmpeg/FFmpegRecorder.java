package com.zenvelor.codec.ffmpeg;

import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.recorder.BaseRecorder;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * 引擎的录制器：把帧编码写入输出文件，时间戳以毫秒计。
 */
public class FFmpegRecorder extends BaseRecorder {
    private final String outputPath;
    private final int width;
    private final int height;
    private final int audioChannels;
    private final int frameRate;
    private final int bitRate;
    private final int videoQuality;
    private final int videoCodecId;
    private final int audioCodecId;
    private final int sampleRate;
    private long handle = 0;
    private long timestamp = 0;
    private long timeTotal = 0;
    private String rotate = "0";
    private FFmpegGrabber musicMixGrabber;
    private int audioMixMode = 0;
    private boolean sourceHasAudioStream = true;
    private float videoVolumeRate = 1f;
    private float musicVolumeRate = 1f;
    private Frame musicFrame;
    private short[] musicSamples = new short[0];
    private int musicOffset = 0;

    private native long nativeOpen(String path, int width, int height, int audioChannels, int frameRate,
                                   int bitRate, int videoQuality, int videoCodecId, int audioCodecId, int sampleRate);
    private native void nativeWriteVideo(long handle, Frame frame, long timestamp);
    private native void nativeWriteAudio(long handle, short[] samples, int count);
    private native void nativeClose(long handle);

    public FFmpegRecorder(String outputPath, int width, int height, int audioChannels, int frameRate, int bitRate,
                          int videoQuality, int videoCodecId, int audioCodecId, int sampleRate) {
        this.outputPath = outputPath;
        this.width = width;
        this.height = height;
        this.audioChannels = audioChannels;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.videoQuality = videoQuality;
        this.videoCodecId = videoCodecId;
        this.audioCodecId = audioCodecId;
        this.sampleRate = sampleRate;
    }

    /* 录音回调类型：1为short采样 */
    public static Integer getSupportAudioType() {
        return 1;
    }

    @Override
    public synchronized void initialize() {
        if (handle == 0) {
            handle = nativeOpen(outputPath, width, height, audioChannels, frameRate, bitRate, videoQuality,
                    videoCodecId, audioCodecId, sampleRate);
        }
    }

    @Override
    public void startRecording() {
        initialize();
        timestamp = 0;
    }

    @Override
    public synchronized void recordVideoFrame(BaseFrame frame) {
        if (handle != 0) {
            nativeWriteVideo(handle, (Frame) frame, timestamp);
        }
    }

    /* 采样为交错排列，planes为数据块数，始终为1 */
    @Override
    public synchronized void recordAudioSample(short[] samples, int planes, int sampleSize) {
        if (handle != 0) {
            nativeWriteAudio(handle, samples, sampleSize);
        }
    }

    /* 16位小端PCM字节 */
    @Override
    public void recordAudioSample(byte[] samples, int planes, int sampleSize) {
        short[] shorts = new short[sampleSize / 2];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((samples[2 * i] & 0xff) | (samples[2 * i + 1] << 8));
        }
        recordAudioSample(shorts, planes, shorts.length);
    }

    /* 导出时：与原声混合的背景音乐，模式0为按音量混合 */
    public void setMusicMixGrabber(FFmpegGrabber grabber) {
        musicMixGrabber = grabber;
    }

    public void setAudioMixMode(int mode) {
        audioMixMode = mode;
    }

    /* 为false时源的声音不写入，只留背景音乐 */
    public void setSourceHasAudioStream(boolean hasAudioStream) {
        sourceHasAudioStream = hasAudioStream;
    }

    public void setRotate(String rotate) {
        this.rotate = rotate;
    }

    public void setMusicMixVolumeRate(float videoRate, float musicRate) {
        videoVolumeRate = videoRate;
        musicVolumeRate = musicRate;
    }

    public void start() {
        startRecording();
    }

    public void setTimeTotal(long timeTotal) {
        this.timeTotal = timeTotal;
    }

    public void stop() throws FFmpegException {
        stopRecording();
        if (musicFrame != null) {
            musicFrame.release();
            musicFrame = null;
        }
    }

    /* 写入一帧（视频按帧时间戳，音频按需混入背景音乐），出错时只返回false */
    public boolean recordFrameNoException(Frame frame) {
        try {
            if (frame.hasVideoFrame()) {
                setTimeStamp(frame.getTimeStamp());
                recordVideoFrame(frame);
            } else if (frame.hasAudioFrame()) {
                short[] samples = frame.getSampleData().clone();
                for (int i = 0; i < samples.length; i++) {
                    samples[i] = sourceHasAudioStream ? (short) Math.max(Short.MIN_VALUE,
                            Math.min(Short.MAX_VALUE, (int) (samples[i] * videoVolumeRate))) : 0;
                }
                if (musicMixGrabber != null && audioMixMode == 0) {
                    mix(samples, nextMusicSamples(samples.length), musicVolumeRate);
                }
                recordAudioSample(samples, 1, samples.length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /* 把各背景帧的采样加到目标帧上 */
    public void mixAudios(Frame target, Frame[] backgrounds) {
        short[] samples = target.getSampleData().clone();
        if (backgrounds != null) {
            int offset = 0;
            for (Frame background : backgrounds) {
                short[] data = background.getSampleData();
                short[] part = new short[samples.length];
                int count = Math.min(data.length, samples.length - offset);
                if (count > 0) {
                    System.arraycopy(data, 0, part, offset, count);
                    offset += count;
                }
                mix(samples, part, 1f);
            }
        }
        target.fromNioBufferSamples(new Buffer[]{ShortBuffer.wrap(samples)}, 1, samples.length);
    }

    private static void mix(short[] target, short[] source, float rate) {
        for (int i = 0; i < target.length && i < source.length; i++) {
            int value = target[i] + (int) (source[i] * rate);
            target[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        }
    }

    private short[] nextMusicSamples(int count) throws FFmpegException {
        short[] result = new short[count];
        int filled = 0;
        while (filled < count) {
            if (musicOffset >= musicSamples.length) {
                if (musicFrame == null) {
                    musicFrame = new Frame();
                }
                if (!musicMixGrabber.grabFrame(musicFrame)) {
                    break;
                }
                musicSamples = musicFrame.hasAudioFrame() ? musicFrame.getSampleData() : new short[0];
                musicOffset = 0;
            }
            int n = Math.min(count - filled, musicSamples.length - musicOffset);
            System.arraycopy(musicSamples, musicOffset, result, filled, n);
            filled += n;
            musicOffset += n;
        }
        return result;
    }

    @Override
    public synchronized void stopRecording() {
        if (handle != 0) {
            nativeClose(handle);
            handle = 0;
        }
    }

    @Override
    public void release() {
        stopRecording();
    }

    @Override
    public long getTimeStamp() {
        return timestamp;
    }

    @Override
    public void setTimeStamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
