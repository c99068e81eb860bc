package com.zenvelor.timeline;

import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.ExportInfo;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.PercentageStruct;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.util.JsonUtil;

import org.json.JSONObject;

/**
 * Timeline中的一个片段。Json：name（生成器名）、id、resource_id，以及timeline对象：
 * start（在Timeline上的起点，毫秒；缺省时接在上一片段之后）和length（毫秒或百分比）。
 */
public abstract class BaseStage {
    protected JSONObject inputJson;
    protected String stageName;
    protected String stageId;
    protected String resourceType;
    protected String resourceId;
    protected long absoluteStartPoint = -1;
    protected long absoluteLength;
    protected int outputWidth;
    protected int outputHeight;
    protected float scale;
    protected long duration;
    protected double length;
    protected boolean isLengthPercentage;

    public BaseStage() {
    }

    protected void parseName(JSONObject inputJson) throws Exception {
        stageName = JsonUtil.getParameterFromJson(inputJson, "name", "");
        stageId = JsonUtil.getParameterFromJson(inputJson, "id", stageName);
    }

    protected void parseResource(JSONObject inputJson) throws Exception {
        resourceType = JsonUtil.getParameterFromJson(inputJson, "resource_type", "");
        resourceId = JsonUtil.getParameterFromJson(inputJson, "resource_id", "");
    }

    protected void parseBase(JSONObject inputJson) throws Exception {
        if (!(inputJson.get("timeline") instanceof JSONObject)) {
            throw new CodeMessageException(197134, "Stage的timeline属性不是对象");
        }
    }

    protected void parseStartPoint(JSONObject inputJson) throws Exception {
        String start = JsonUtil.getParameterFromJson(inputJson.getJSONObject("timeline"), "start", "");
        if (start.length() > 0) {
            setAbsoluteStartPoint((long) JsonUtil.parsePercentage(start).value);
        }
    }

    protected void parseLength(JSONObject inputJson) throws Exception {
        PercentageStruct struct = JsonUtil.parsePercentage(
                JsonUtil.getParameterFromJson(inputJson.getJSONObject("timeline"), "length", "0"));
        length = struct.value;
        isLengthPercentage = struct.isPercentage;
        if (length <= 0) {
            throw new CodeMessageException(131333, "Length非法，length = " + length + "无效，其长度或百分比必须大于零。");
        }
        if (!isLengthPercentage) {
            setAbsoluteLength((long) length);
        }
    }

    public void setAbsoluteStartPoint(long startPoint) {
        absoluteStartPoint = startPoint;
    }

    public void setAbsoluteLength(long length) {
        absoluteLength = length;
    }

    public long getAbsoluteStartPoint() {
        return absoluteStartPoint;
    }

    public long getAbsoluteLength() {
        return absoluteLength;
    }

    /* 百分比长度按片段自身时长换算 */
    void resolveLength() {
        if (isLengthPercentage) {
            setAbsoluteLength((long) (duration * length / 100));
        }
    }

    void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public String getStageId() {
        return stageId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    public abstract void onAdded(RenderContext renderContext);

    public abstract void onRemoved(RenderContext renderContext);

    public abstract void beforeRender(RenderContext renderContext);

    public abstract FrameSegment render(RenderContext renderContext);

    public abstract void afterRender(RenderContext renderContext);

    public abstract void pausedRender();

    public abstract void resumedRender();

    public abstract long getFrameDeltaTime();

    public abstract double getFrameRate();

    public abstract AudioInfo getAudioInfo();

    public abstract ExportInfo getExportInfo();

    public abstract void release();
}
