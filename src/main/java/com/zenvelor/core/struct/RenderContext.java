/*
 * Carries per-render state: output size, timestamps, stage and action position, accumulated render
 * duration, and a two-level texture map keyed first by category and then by name. The
 * package-private fields are written by RenderContextHelper in the same package, while readers use
 * the getters. stop zeroes the sizes, timestamps, indices and absoluteRenderDur but leaves
 * deltaTime, and clear additionally creates or empties each category's inner map. Because the
 * constructor calls clear, every listed category has a map, and texture lookups fall back to one
 * shared bundle instead of returning null.
 */
package com.zenvelor.core.struct;

import java.util.HashMap;

public class RenderContext {
    /**
     * Must list the same strings as the TEXTURE_TYPE_* constants, since clear creates inner maps
     * only for these and isTypeAvailable accepts only these.
     */
    private static final String textureTypes[] =
            new String[]{"default", "input", "stage", "action", "image", "text"};

    /**
     * Linear scan with equals; a null or unlisted type returns false.
     */
    public static boolean isTypeAvailable(String type) {
        boolean ret = false;
        for (String t : textureTypes) {
            if (t.equals(type)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    public static final String TEXTURE_TYPE_DEFAULT = "default"; //默认纹理
    public static final String TEXTURE_TYPE_INPUT = "input"; //用于存放输入纹理
    public static final String TEXTURE_TYPE_STAGE = "stage"; //用于存放片段纹理
    public static final String TEXTURE_TYPE_ACTION = "action"; //用于存放动作纹理
    public static final String TEXTURE_TYPE_IMAGE = "image"; //用于存放图片纹理
    public static final String TEXTURE_TYPE_TEXT = "text"; //用于存放文字纹理

    int outputWidth = 0; //output width
    int outputHeight = 0; //output height
    long lastTimestamp = 0; //上一次渲染时的时间戳
    long timestamp = 0; //当前时间戳
    long nextTimestamp = 0; //下一帧的时间戳，按时长累加
    int stageIndex = 0; //stage index
    int stageSize = 0; //stage size
    int actionIndex = 0; //action index
    int actionSize = 0; //action size

    public long absoluteRenderDur = 0;//绝对渲染时长，按时长累加
    public long deltaTime = 0; //用于标记每次渲染间隔
    final HashMap<String, HashMap<String, TextureBundle>> textureMap = new HashMap<>();//依据前边定义的纹理分类保存纹理信息
    /**
     * The same instance is returned for every failed lookup, built with the arguments -1, 0, 0, 0.
     */
    private final TextureBundle fallbackTexture = new TextureBundle(-1, 0, 0, 0);

    public RenderContext() {
        clear();
    }

    /**
     * deltaTime and the textures are left as they are; clear handles the textures.
     */
    void stop() {
        outputWidth = 0; //output width
        outputHeight = 0; //output height
        lastTimestamp = 0; //上一次渲染时的时间戳
        timestamp = 0; //当前时间戳
        absoluteRenderDur = 0;//绝对渲染时长
        nextTimestamp = 0; //下一帧的时间戳
        stageIndex = 0; //stage index
        stageSize = 0; //stage size
        actionIndex = 0; //action index
        actionSize = 0; //action size
    }

    void clear() {
        stop();

        // Existing inner maps are emptied in place rather than replaced, so any reference already
        // held to one stays attached to the context.
        for (String type : textureTypes) {
            HashMap<String, TextureBundle> textures = textureMap.get(type);
            if (textures == null) {
                textureMap.put(type, new HashMap<String, TextureBundle>());
            } else {
                textures.clear();
            }
        }
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getNextTimestamp() {
        return nextTimestamp;
    }

    public long getRenderAbsoluteDur() {
        // Falls back to timestamp until a positive duration has been accumulated; for example,
        // absoluteRenderDur 0 with timestamp 400 returns 400, and absoluteRenderDur 120 returns
        // 120.
        return absoluteRenderDur > 0 ? absoluteRenderDur : timestamp;
    }

    public long getDeltaTime() {
        return deltaTime;
    }

    public int getStageIndex() {
        return stageIndex;
    }

    public int getStageSize() {
        return stageSize;
    }

    public int getActionIndex() {
        return actionIndex;
    }

    public int getActionSize() {
        return actionSize;
    }

    public TextureBundle getDefaultTexture() {
        return getTexture(TEXTURE_TYPE_DEFAULT, "");
    }

    /**
     * For the default category the key is ignored and the empty-string slot is read. An unknown
     * type makes the outer get return null, the resulting NullPointerException is caught and
     * ignored, and t stays null so the fallback is returned.
     */
    public TextureBundle getTexture(String type, String key) {
        TextureBundle t = null;
        try {
            if (TEXTURE_TYPE_DEFAULT.equals(type)) {
                t = textureMap.get(type).get("");
            } else {
                t = textureMap.get(type).get(key);
            }
        } catch (Exception e) {
            //do nothing
        } catch (Throwable th) {
            // Throwables that are not Exceptions also end in the fallback, returned from inside
            // the handler.
            if (t == null) {
                t = fallbackTexture;
            }
            return t;
        }

        if (t == null) {
            t = fallbackTexture;
        }

        return t;
    }
}
