/*
 * Collects frames into per-key lists and hands them over in one batch. addFrame appends.
 * takeFrames copies out every non-null frame that is not an EmptyAudioFrame and empties the store
 * without releasing anything. clear releases every held frame through FrameReleaser before
 * emptying. No method takes a lock, so concurrent callers need their own coordination.
 */
package com.zenvelor.editor.player;

import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.timeline.EmptyAudioFrame;
import com.zenvelor.timeline.FrameReleaser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *	按轨道缓存帧
 */
public final class FrameStore {
    protected volatile boolean released = false;
    protected volatile int trackId = 0;
    protected final HashMap<String, ArrayList<BaseFrame>> framesByTrack;
    protected long startTime = 0;



    public FrameStore(int trackId, long startTime) {
        framesByTrack = new HashMap<>();
        this.trackId = trackId;
        this.startTime = startTime;
    }

    public void addFrame(String key, BaseFrame frame){
            if (framesByTrack.containsKey(key)) {
                framesByTrack.get(key).add(frame);
            } else {
                ArrayList<BaseFrame> list = new ArrayList<>();
                list.add(frame);
                framesByTrack.put(key, list);
            }
    }

    /**
     * Returns a new map in HashMap iteration order, so key order is not insertion order.
     * EmptyAudioFrame entries are left out of their lists, and only the last one seen is kept as a
     * fallback. Example: {"a": [f1, e, f2]} yields {"a": [f1, f2]}, while {"a": [e]} yields
     * {"empty_audio": [e]}.
     */
    public Map<String, ArrayList<BaseFrame>> takeFrames()
    {
            BaseFrame emptyFrame = null;
            Map<String, ArrayList<BaseFrame>> framesByTrackMap = new LinkedHashMap<>();
            for(Map.Entry<String, ArrayList<BaseFrame>> entry : framesByTrack.entrySet()) {
                ArrayList<BaseFrame> frames = entry.getValue();
                if (frames != null && !frames.isEmpty()) {
                    for (BaseFrame baseFrame : frames) {
                        if (baseFrame != null) {
                            if (baseFrame instanceof EmptyAudioFrame) {
                                emptyFrame = baseFrame;
                            } else {
                                if (framesByTrackMap.containsKey(entry.getKey())) {
                                    framesByTrackMap.get(entry.getKey()).add(baseFrame);
                                } else {
                                    ArrayList<BaseFrame> frameArrayList = new ArrayList<BaseFrame>();
                                    framesByTrackMap.put(entry.getKey(), frameArrayList);
                                    frameArrayList.add(baseFrame);
                                }
                            }
                        }
                    }
                }
            }
            if (framesByTrackMap.size() == 0) {
                ArrayList<BaseFrame> frameArrayList = new ArrayList<BaseFrame>();
                // When no other frame was found, the fallback list holds the last EmptyAudioFrame,
                // or null if none was stored; this includes an empty store.
                frameArrayList.add(emptyFrame);
                framesByTrackMap.put("empty_audio", frameArrayList);
            }
            // Cleared without releasing, so the caller now owns the returned frames.
            framesByTrack.clear();
            return framesByTrackMap;
    }

    public void clear() {
        for(Map.Entry<String, ArrayList<BaseFrame>> entry : framesByTrack.entrySet()) {
            if (entry.getValue() != null) {
                for (BaseFrame frame : entry.getValue()) {
                    // Every element of each non-null list is handed to the shared releaser,
                    // EmptyAudioFrame included, unlike in takeFrames.
                    FrameReleaser.getInstance().release(frame);
                }
            }
        }
        framesByTrack.clear();
    }
}
