package com.zenvelor.codec;

import android.util.Log;

import com.zenvelor.codec.ffmpeg.FFmpegGrabber;
import com.zenvelor.codec.ffmpeg.FFmpegRecorder;
import com.zenvelor.codec.ffmpeg.Frame;
import com.zenvelor.core.EntityGeneratorProtocol;

/**
 * 注册编解码相关的生成器，可重复调用，每个名称只注册一次。
 */
public class CodecGeneratorRegister {
    private static final String TAG = "CodecGeneratorRegister";

    public static synchronized void register() {
        registerOnce(Frame.NAME, new Frame.EntityGenerator());
        registerOnce("FFmpegRecorder", new EntityGeneratorProtocol.EntityGenerator() {
            @Override
            public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
                if ("getSupportAudioType".equals(methodName)) {
                    return (RESULT) FFmpegRecorder.getSupportAudioType();
                }
                return null;
            }

            /* 参数：输出路径、宽、高、声道数、帧率、码率、视频质量、视频编码、音频编码、采样率 */
            @Override
            public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
                return (ENTITY) new FFmpegRecorder((String) args[0], (Integer) args[1], (Integer) args[2],
                        (Integer) args[3], (Integer) args[4], (Integer) args[5], (Integer) args[6],
                        (Integer) args[7], (Integer) args[8], (Integer) args[9]);
            }
        });
        registerOnce("FFmpegGrabber", new EntityGeneratorProtocol.EntityGenerator() {
            @Override
            public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
                return null;
            }

            @Override
            public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
                return (ENTITY) new FFmpegGrabber((String) args[0]);
            }
        });
    }

    private static void registerOnce(String name, EntityGeneratorProtocol.EntityGenerator generator) {
        if (EntityGeneratorProtocol.getGenerator(name) != null) {
            return;
        }
        try {
            EntityGeneratorProtocol.registerGenerator(name, generator);
        } catch (Exception e) {
            Log.d(TAG, "register " + name + " failed: " + e.getMessage());
        }
    }
}
