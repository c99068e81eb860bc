package com.zenvelor.editor.player;

import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.RenderResult;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 导出时把每次渲染结果中各路的音频帧收成一个FrameStore，按顺序交给合成循环。
 */
public class FrameCache {
    private final ConcurrentLinkedQueue<FrameStore> stores = new ConcurrentLinkedQueue<>();
    private volatile boolean done = false;

    public void addResult(RenderResult result) {
        FrameStore store = new FrameStore(stores.size(), result.renderContext == null ? 0
                : result.renderContext.getRenderAbsoluteDur());
        boolean added = addSegments(store, result.frameSegments);
        added |= addSegments(store, result.musicSegments);
        if (added) {
            stores.offer(store);
        }
    }

    private boolean addSegments(FrameStore store, Map<String, FrameSegment> segments) {
        boolean added = false;
        if (segments != null) {
            for (Map.Entry<String, FrameSegment> entry : segments.entrySet()) {
                BaseFrame frame;
                while (entry.getValue() != null && (frame = entry.getValue().audioQueue.poll()) != null) {
                    store.addFrame(entry.getKey(), frame);
                    added = true;
                }
            }
        }
        return added;
    }

    public void markDone() {
        done = true;
    }

    public boolean hasPending() {
        return !stores.isEmpty();
    }

    public FrameStore pollStore() {
        return stores.poll();
    }

    public void clear() {
        FrameStore store;
        while ((store = stores.poll()) != null) {
            store.clear();
        }
        done = false;
    }

    public void release() {
        clear();
    }
}
