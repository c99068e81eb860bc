package com.zenvelor.capture;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.IAudio;
import com.zenvelor.core.IAudioListener;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.RecorderConfig;

/**
 * 麦克风录音，在独立线程中读取PCM并交给监听者。audioType为1时输出short采样，为16时输出byte采样。
 */
public class Audio implements IAudio {
    private static final String TAG = "Audio";

    private final RecorderConfig config;
    private final IAudioListener listener;
    private final int audioType;
    private AudioRecord audioRecord;
    private int bufferSize;
    private volatile boolean running = false;
    private Thread readThread;

    public Audio(RecorderConfig config, IAudioListener listener, int audioType) {
        this.config = config;
        this.listener = listener;
        this.audioType = audioType;
    }

    private int channelConfig() {
        return config.audioChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
    }

    @Override
    public void initialize() throws Exception {
        bufferSize = AudioRecord.getMinBufferSize(config.sampleAudioRateInHz, channelConfig(),
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            bufferSize = config.sampleAudioRateInHz * config.audioChannels / 10 * 2;
        }
        // 缓冲区取整到整帧
        int frameSize = config.audioChannels * 2;
        bufferSize = (bufferSize + frameSize - 1) / frameSize * frameSize;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleAudioRateInHz,
                channelConfig(), AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new CodeMessageException(8454674, "录音器初始化失败");
        }
    }

    @Override
    public synchronized void start() throws Exception {
        if (running || audioRecord == null) {
            return;
        }
        audioRecord.startRecording();
        running = true;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] shorts = new short[bufferSize / 2];
                byte[] bytes = new byte[bufferSize];
                while (running) {
                    int count = audioType == 16 ? audioRecord.read(bytes, 0, bytes.length)
                            : audioRecord.read(shorts, 0, shorts.length);
                    if (count < 0) {
                        listener.onAudioError(8454674, "录音读取失败：" + count);
                        break;
                    }
                    if (count > 0 && running) {
                        if (audioType == 16) {
                            listener.onAudioOutput(bytes.clone(), count);
                        } else {
                            listener.onAudioOutput(shorts.clone(), count);
                        }
                    }
                }
            }
        }, "audio_record_thread");
        readThread.start();
    }

    @Override
    public synchronized void stop() throws Exception {
        if (!running) {
            return;
        }
        running = false;
        readThread.join();
        readThread = null;
        audioRecord.stop();
    }

    @Override
    public void release() throws Exception {
        stop();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        Log.d(TAG, "released");
    }

    @Override
    public boolean checkAudioPermission() {
        Context context = AndroidGlobalResource.getApplicationContext();
        return context != null && context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public AudioInfo getAudioInfo() {
        AudioInfo info = new AudioInfo();
        info.sampleRate = config.sampleAudioRateInHz;
        info.audioChannels = config.audioChannels;
        info.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        return info;
    }
}
