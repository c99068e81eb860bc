package com.zenvelor.core.struct;

import java.util.Map;

/**
 * Timeline一次渲染的结果，resultCode为1表示成功。
 */
public class RenderResult {
    public int resultCode;
    public RenderContext renderContext;
    public Map<String, FrameSegment> frameSegments;
    public Map<String, FrameSegment> musicSegments;
}
