package com.zenvelor.timeline;

import android.util.Log;

import com.zenvelor.core.EntityGeneratorProtocol;

import org.json.JSONObject;

/**
 * 注册Timeline与各Stage的生成器，可重复调用，每个名称只注册一次。
 */
public class TimelineGeneratorRegister {
    private static final String TAG = "TimelineGeneratorRegister";

    public static synchronized void register() {
        registerOnce("Timeline", new EntityGeneratorProtocol.EntityGenerator() {
            @Override
            public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) {
                return null;
            }

            @Override
            public <ENTITY> ENTITY generateEntity(Object[] args) {
                return (ENTITY) new Timeline();
            }
        });
        registerOnce("VideoStage", new VideoStage.VideoStageFactory());
        registerOnce("ImageStage", new ImageStage.StageEntityGenerator());
        registerOnce("MusicStage", new EntityGeneratorProtocol.EntityGenerator() {
            @Override
            public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) {
                return null;
            }

            @Override
            public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
                return (ENTITY) new MusicStage((JSONObject) args[0]);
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
