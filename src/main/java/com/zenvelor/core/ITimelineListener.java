package com.zenvelor.core;

import com.zenvelor.core.struct.RenderContext;

/**
 * Timeline的状态回调。
 */
public interface ITimelineListener {
    void onJsonParsed(String jsonId);

    void onPrepared(RenderContext context);

    void onStarted(RenderContext context);

    void onPaused(RenderContext context);

    void onRendering(RenderContext context);

    void onResumed(RenderContext context);

    void onStopped(RenderContext context);

    void onFinished(RenderContext context);
}
