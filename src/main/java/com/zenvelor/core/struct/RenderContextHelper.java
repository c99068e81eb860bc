/*
 * Writes RenderContext's package-private fields through one shared helper, and every call with a
 * null context does nothing. Most setters assign, but setNextTimestamp and setRenderAbsoluteTime
 * add their argument to the current value, so repeated calls accumulate until stop or clear zeroes
 * them. The texture methods index textureMap by category, so the category must be one that
 * RenderContext.clear created.
 */
package com.zenvelor.core.struct;

public class RenderContextHelper {
    private static final RenderContextHelper instance = new RenderContextHelper();

    /**
     * The argument is only dereferenced, so a null obj throws NullPointerException; any non-null
     * object gets the same eagerly created instance.
     */
    synchronized public static RenderContextHelper getInstance(Object obj){
        obj.getClass().getName();
        return instance;
    }

    private RenderContextHelper(){}

    public void setOutputWidth(RenderContext context, int outputWidth) {
        if (context != null) {
            context.outputWidth = outputWidth;
        }
    }

    public void setOutputHeight(RenderContext context, int outputHeight) {
        if (context != null) {
            context.outputHeight = outputHeight;
        }
    }

    public void setLastTimestamp(RenderContext context, long lastTimestamp) {
        if (context != null) {
            context.lastTimestamp = lastTimestamp;
        }
    }

    public void setTimestamp(RenderContext context, long timestamp) {
        if (context != null) {
            context.timestamp = timestamp;
        }
    }

    public void setNextTimestamp(RenderContext context, long duration) {
        if (context != null) {
            // Adds rather than assigns: starting from 0, durations of 40 and 40 leave
            // nextTimestamp at 80.
            context.nextTimestamp += duration;
        }
    }

    public void setStageIndex(RenderContext context, int stageIndex) {
        if (context != null) {
            context.stageIndex = stageIndex;
        }
    }

    public void setDeltaTime(RenderContext context, long deltaTime) {
        if (context != null) {
            context.deltaTime = deltaTime;
        }
    }

    public void setStageSize(RenderContext context, int stageSize) {
        if (context != null) {
            context.stageSize = stageSize;
        }
    }

    public void setRenderAbsoluteTime(RenderContext context, long duration) {
        if (context != null) {
            // Accumulates in the same way, and getRenderAbsoluteDur reports this total once it is
            // above 0.
            context.absoluteRenderDur += duration;
        }
    }

    public void setActionIndex(RenderContext context, int actionIndex) {
        if (context != null) {
            context.actionIndex = actionIndex;
        }
    }

    public void setActionSize(RenderContext context, int actionSize) {
        if (context != null) {
            context.actionSize = actionSize;
        }
    }

    public void setDefaultTexture(RenderContext context, TextureBundle texture) {
        if (context != null) {
            // Uses the empty-string key because getTexture reads only that slot for the default
            // category.
            context.textureMap.get(RenderContext.TEXTURE_TYPE_DEFAULT).put("", texture);
        }
    }

    public void setTexture(RenderContext context, String type, String key, TextureBundle texture) {
        if (context != null) {
            // An unlisted type makes textureMap.get return null, so the put throws
            // NullPointerException, whereas getTexture answers the same type with the fallback.
            context.textureMap.get(type).put(key, texture);
        }
    }

    public void clearTexture(RenderContext context, String type, String key) {
        if (context != null) {
            // Removing an absent key changes nothing; an unlisted type throws as in setTexture.
            context.textureMap.get(type).remove(key);
        }
    }

    public void stop(RenderContext context) {
        if (context != null) {
            context.stop();
        }
    }

    public void clear(RenderContext context) {
        if (context != null) {
            context.clear();
        }
    }

}
