package com.zenvelor.timeline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.ITimelineListener;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.ExportInfo;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.RenderContextHelper;
import com.zenvelor.core.struct.RenderResult;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * 按Json（timeline.stages与timeline.musics）排布各Stage，逐帧渲染。
 * 状态：2已解析，16已准备，17渲染中，18暂停，19停止。
 */
public class Timeline {
    private static final long DEFAULT_DELTA = 40;

    private final RenderContext renderContext = new RenderContext();
    private final RenderContextHelper helper = RenderContextHelper.getInstance(this);
    private final LinkedList<BaseStage> stages = new LinkedList<>();
    private final LinkedList<MusicStage> musicStages = new LinkedList<>();
    private final LinkedList<BaseStage> activeStages = new LinkedList<>();
    private final LinkedList<TimelineEvent> events = new LinkedList<>();
    private ITimelineListener listener;
    private volatile int state = 0;
    private boolean export = false;
    private boolean renderMusic = true;
    private boolean resourceLoaded = false;
    private int outputWidth;
    private int outputHeight;
    private long length;
    private long lastRenderTime;

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setListener(ITimelineListener listener) {
        this.listener = listener;
    }

    /* 导出时Stage在渲染线程上直接读帧 */
    public void setExport(boolean export) {
        this.export = export;
    }

    public void setRenderMusic(boolean renderMusic) {
        this.renderMusic = renderMusic;
    }

    public void parseJson(JSONObject json, String jsonId) throws Exception {
        JSONObject timelineJson = JsonUtil.getParameterFromJson(json, "timeline", new JSONObject());
        JSONArray stagesJson = JsonUtil.getParameterFromJson(timelineJson, "stages", new JSONArray());
        if (stagesJson.length() == 0) {
            throw new CodeMessageException(131329, "Timeline没有Stage");
        }
        long end = 0;
        for (int i = 0; i < stagesJson.length(); i++) {
            JSONObject stageJson = stagesJson.getJSONObject(i);
            String name = JsonUtil.getParameterFromJson(stageJson, "name", "");
            if (EntityGeneratorProtocol.getGenerator(name) == null) {
                throw new CodeMessageException(131330, "无法找到Stage：" + name + "，请确认已经注册");
            }
            BaseStage stage = EntityGeneratorProtocol.generateEntity(name, new Object[]{stageJson, export});
            stage.setOutputSize(outputWidth, outputHeight);
            stage.resolveLength();
            if (stage.getAbsoluteStartPoint() < 0) {
                stage.setAbsoluteStartPoint(end);
            }
            end = Math.max(end, stage.getAbsoluteStartPoint() + stage.getAbsoluteLength());
            stages.add(stage);
        }
        length = end;
        JSONArray musicsJson = JsonUtil.getParameterFromJson(timelineJson, "musics", new JSONArray());
        for (int i = 0; i < musicsJson.length(); i++) {
            musicStages.add(new MusicStage(musicsJson.getJSONObject(i)));
        }
        state = 2;
    }

    public int getState() {
        return state;
    }

    public long getLength() {
        return length;
    }

    public LinkedList<MusicStage> getMusicStages() {
        return musicStages;
    }

    public LinkedList<AudioInfo> getAudiosInfo() {
        LinkedList<AudioInfo> infos = new LinkedList<>();
        for (BaseStage stage : stages) {
            AudioInfo info = stage.getAudioInfo();
            if (info != null) {
                infos.add(info);
            }
        }
        if (renderMusic) {
            for (MusicStage stage : musicStages) {
                infos.add(stage.getAudioInfo());
            }
        }
        return infos;
    }

    /* 取第一个给出画面尺寸的Stage的信息 */
    public ExportInfo getExportInfo() {
        ExportInfo result = null;
        for (BaseStage stage : stages) {
            ExportInfo info = stage.getExportInfo();
            if (info != null && info.videoOutputWidth > 0) {
                if (result == null) {
                    result = info;
                } else if (result.sampleAudioRateInHz <= 0) {
                    result.sampleAudioRateInHz = info.sampleAudioRateInHz;
                    result.audioChannels = info.audioChannels;
                }
            }
        }
        return result != null ? result : new ExportInfo();
    }

    public void prepare() throws Exception {
        if (state != 2 && state != 19) {
            throw new CodeMessageException(131331, "Timeline状态错误，无法准备：" + state);
        }
        clearRender();
        helper.setOutputWidth(renderContext, outputWidth);
        helper.setOutputHeight(renderContext, outputHeight);
        helper.setStageSize(renderContext, stages.size());
        for (BaseStage stage : stages) {
            addEvent(stage.getStageId(), 1, stage.getAbsoluteStartPoint());
            addEvent(stage.getStageId(), 2, stage.getAbsoluteStartPoint() + stage.getAbsoluteLength());
        }
        state = 16;
        if (listener != null) {
            listener.onPrepared(renderContext);
        }
    }

    private void addEvent(String id, int operation, long timestamp) {
        TimelineEvent event = new TimelineEvent();
        event.id = id;
        event.operation = operation;
        event.timestamp = timestamp;
        TimelineEvent.insertEvent(event, events);
    }

    private void clearRender() {
        events.clear();
        activeStages.clear();
        helper.clear(renderContext);
        resourceLoaded = false;
    }

    public void renderStart() throws Exception {
        if (state != 16) {
            throw new CodeMessageException(131332, "Timeline状态错误，无法开始：" + state);
        }
        if (renderMusic) {
            for (MusicStage stage : musicStages) {
                stage.onAdded(renderContext);
            }
        }
        state = 17;
        if (listener != null) {
            listener.onStarted(renderContext);
        }
    }

    public void renderPause() throws Exception {
        if (state != 17) {
            throw new CodeMessageException(131332, "Timeline状态错误，无法暂停：" + state);
        }
        for (BaseStage stage : activeStages) {
            stage.pausedRender();
        }
        state = 18;
        if (listener != null) {
            listener.onPaused(renderContext);
        }
    }

    public void renderResume() throws Exception {
        if (state != 18) {
            throw new CodeMessageException(131332, "Timeline状态错误，无法继续：" + state);
        }
        for (BaseStage stage : activeStages) {
            stage.resumedRender();
        }
        state = 17;
        if (listener != null) {
            listener.onResumed(renderContext);
        }
    }

    public void renderStop() throws Exception {
        for (BaseStage stage : activeStages) {
            stage.pausedRender();
        }
        state = 19;
        if (listener != null) {
            listener.onStopped(renderContext);
        }
    }

    /* 停止后清理渲染状态，回到已解析状态 */
    public void stopClear() {
        clearRender();
        state = 2;
    }

    public boolean needLoadResource() {
        return !resourceLoaded;
    }

    /* 把图片资源上传为纹理，需在GL线程调用 */
    public void loadResource() throws Exception {
        for (BaseStage stage : stages) {
            if ("image".equals(stage.getResourceType())) {
                StageResource resource = ResourceManager.getInstance().getResource(stage.getResourceId());
                Bitmap bitmap = resource == null ? null : BitmapFactory.decodeFile(resource.path);
                if (bitmap == null) {
                    throw new CodeMessageException(131334, "图片资源无法读取：" + stage.getResourceId());
                }
                int[] texture = new int[1];
                GLES20.glGenTextures(1, texture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                helper.setTexture(renderContext, "image", stage.getResourceId(),
                        new TextureBundle(texture[0], bitmap.getWidth(), bitmap.getHeight(), 0));
                bitmap.recycle();
            }
        }
        resourceLoaded = true;
    }

    public void beforeRender() {
        TimelineEvent event;
        while ((event = TimelineEvent.pollEvent(renderContext.getTimestamp(), events)) != null) {
            for (BaseStage stage : stages) {
                if (stage.getStageId().equals(event.id)) {
                    if (event.operation == 1) {
                        stage.onAdded(renderContext);
                        activeStages.add(stage);
                    } else {
                        stage.onRemoved(renderContext);
                        activeStages.remove(stage);
                    }
                }
            }
        }
        for (BaseStage stage : activeStages) {
            stage.beforeRender(renderContext);
        }
    }

    public RenderResult render() {
        RenderResult result = new RenderResult();
        result.renderContext = renderContext;
        if (state != 17 && state != 19) {
            return result;
        }
        result.frameSegments = new LinkedHashMap<>();
        long delta = 0;
        int index = 0;
        for (BaseStage stage : activeStages) {
            helper.setStageIndex(renderContext, index++);
            FrameSegment segment = stage.render(renderContext);
            result.frameSegments.put(stage.getStageId(), segment);
            helper.setDefaultTexture(renderContext, renderContext.getTexture("stage", stage.getStageId()));
            if (delta <= 0) {
                delta = stage.getFrameDeltaTime();
            }
        }
        if (renderMusic) {
            result.musicSegments = new LinkedHashMap<>();
            for (MusicStage stage : musicStages) {
                result.musicSegments.put(stage.getStageId().substring("music:".length()), stage.render(renderContext));
            }
        }
        helper.setDeltaTime(renderContext, delta > 0 && delta < 1000 ? delta : DEFAULT_DELTA);
        result.resultCode = 1;
        if (listener != null) {
            listener.onRendering(renderContext);
        }
        return result;
    }

    public void afterRender() {
        for (BaseStage stage : activeStages) {
            stage.afterRender(renderContext);
        }
    }

    /* 播放时按实际经过时间、导出时按帧间隔推进时间戳，到达总长时结束 */
    public void refreshAdaptiveTimestamp() {
        long delta = !export && lastRenderTime > 0 ? lastRenderTime : renderContext.getDeltaTime();
        helper.setLastTimestamp(renderContext, renderContext.getTimestamp());
        helper.setTimestamp(renderContext, renderContext.getTimestamp() + delta);
        helper.setRenderAbsoluteTime(renderContext, delta);
        helper.setNextTimestamp(renderContext, delta);
        if (state == 17 && renderContext.getTimestamp() >= length) {
            state = 19;
            if (listener != null) {
                listener.onFinished(renderContext);
            }
        }
    }

    /* 播放时两帧之间实际经过的时间 */
    public void setLastRenderTime(long millis) {
        lastRenderTime = millis;
    }

    public void release() {
        for (BaseStage stage : stages) {
            stage.release();
        }
        for (MusicStage stage : musicStages) {
            stage.release();
        }
        stages.clear();
        musicStages.clear();
        clearRender();
        state = 0;
    }
}
