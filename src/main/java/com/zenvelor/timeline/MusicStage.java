package com.zenvelor.timeline;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IGrabber;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.ExportInfo;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.struct.RenderContext;

import org.json.JSONObject;

/**
 * 背景音乐：Json的musics数组中的一项（id、resource_id），从头播放，音频帧随渲染时间读出。
 */
public class MusicStage extends BaseStage {
    private final FrameSegment frameSegment = new FrameSegment();
    private String audioPath;
    private IGrabber grabber;

    public MusicStage(JSONObject inputJson) throws Exception {
        this.inputJson = inputJson;
        parseName(inputJson);
        parseResource(inputJson);
        StageResource resource = ResourceManager.getInstance().getResource(resourceId);
        if (resource == null) {
            throw new CodeMessageException(197122, "Music资源为空，请检查Json。");
        }
        audioPath = resource.path;
        stageId = "music:" + stageId;
        frameSegment.stageName = stageName;
        frameSegment.stageId = stageId;
        setAbsoluteStartPoint(0);
    }

    public String getAudioPath() {
        return audioPath;
    }

    private void openGrabber() throws Exception {
        if (grabber == null) {
            IGrabber newGrabber = EntityGeneratorProtocol.generateEntity("FFmpegGrabber", new Object[]{audioPath});
            newGrabber.setImageMode(2);
            newGrabber.setAudioChannels(2);
            newGrabber.setSampleFormat(RecorderConfig.AV_SAMPLE_FMT_S16P);
            newGrabber.setGrabEnable(false, true);
            try {
                newGrabber.start();
            } catch (Exception e) {
                newGrabber.release();
                throw e;
            }
            grabber = newGrabber;
        }
    }

    @Override
    public void onAdded(RenderContext renderContext) {
        try {
            openGrabber();
            grabber.restart();
        } catch (Exception e) {
            e.printStackTrace();
        }
        frameSegment.reset();
    }

    @Override
    public void onRemoved(RenderContext renderContext) {
    }

    @Override
    public void beforeRender(RenderContext renderContext) {
    }

    /* 读出音频直到赶上渲染时间 */
    @Override
    public FrameSegment render(RenderContext renderContext) {
        try {
            BaseFrame frame = EntityGeneratorProtocol.generateEntity("Frame", null);
            try {
                while (grabber != null && frameSegment.lastAudioTimeStamp <= renderContext.getRenderAbsoluteDur()
                        && grabber.grabFrame(frame)) {
                    if (frame.hasAudioFrame()) {
                        BaseFrame copy = EntityGeneratorProtocol.generateEntity("Frame", new Object[]{frame});
                        copy.setAbsoluteTimeStamp(copy.getTimeStamp());
                        frameSegment.audioQueue.offer(copy);
                        frameSegment.lastAudioTimeStamp = copy.getTimeStamp() + 1;
                    }
                }
            } finally {
                FrameReleaser.getInstance().release(frame);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frameSegment;
    }

    @Override
    public void afterRender(RenderContext renderContext) {
    }

    @Override
    public void pausedRender() {
    }

    @Override
    public void resumedRender() {
    }

    @Override
    public long getFrameDeltaTime() {
        return 0;
    }

    @Override
    public double getFrameRate() {
        return 0;
    }

    @Override
    public AudioInfo getAudioInfo() {
        AudioInfo info = new AudioInfo();
        info.stageId = stageId;
        try {
            openGrabber();
            info.sampleRate = grabber.getSampleRate();
            info.audioChannels = grabber.getAudioChannels();
            info.audioFormat = grabber.getSampleFormat();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    @Override
    public ExportInfo getExportInfo() {
        return null;
    }

    @Override
    public void release() {
        if (grabber != null) {
            grabber.release();
            grabber = null;
        }
    }
}
