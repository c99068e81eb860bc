/*
 * Shows one still image as a timeline stage. The constructor parses name, resource, placement and
 * length from JSON and records the image's upright size. onAdded fetches the texture once and
 * sizes it to cover the output frame. Each render republishes that texture and queues silent audio
 * frames up to the render time. One FrameSegment is reused for every render and carries the
 * stage's id, name, start point and length.
 */
package com.zenvelor.timeline;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.ExportInfo;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.RenderContextHelper;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.TextureBundleUtil;

import java.io.File;

import org.json.JSONObject;

public class ImageStage extends BaseStage {
    /**
     * Upright size of the image; it stays 0 when the resource is not an image or the file is
     * missing, and getExportInfo reports it as is.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Texture id -1 means not yet fetched, so onAdded loads and sizes the texture only once.
     */
    private final TextureBundle mTextureBundle;

    private final FrameSegment frameSegment;

    private final RenderContextHelper renderHelper;

    public ImageStage(JSONObject jsonObject) throws Exception {
        mTextureBundle = new TextureBundle(-1, 0, 0, 0);
        frameSegment = new FrameSegment();
        renderHelper = RenderContextHelper.getInstance(this);
        inputJson = jsonObject;
        parseName(jsonObject);
        parseResource(jsonObject);
        if (!JsonUtil.hasParameter(jsonObject, "timeline")) {
            throw new CodeMessageException(197134, "Stage没有timeline属性");
        }
        parseBase(jsonObject);
        parseStartPoint(jsonObject);
        parseLength(jsonObject);
        // Needs resourceType and resourceId, so it must follow parseResource.
        readImageSize();

        frameSegment.stageName = stageName;
        frameSegment.stageId = stageId;
    }

    private void readImageSize() {
        if ("image".equals(resourceType)) {
            String path = ResourceManager.getInstance().getResource(resourceId).path;
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, o);
                int degree = TextureBundleUtil.readPictureDegree(path);
                // A 90 or 270 degree tag swaps the stored sides, e.g. a 4000x3000 file tagged 90
                // reports 3000x4000.
                switch (degree) {
                    case 90:
                    case 270:
                        imageWidth = o.outHeight;
                        imageHeight = o.outWidth;
                        break;
                    default:
                        imageWidth = o.outWidth;
                        imageHeight = o.outHeight;
                        break;
                }
            }

        }
    }

    @Override
    public void onAdded(RenderContext renderContext) {
        // The silent-audio cursor restarts at the stage start on every add, even when the texture
        // is already loaded.
        scale = absoluteStartPoint;
        if (mTextureBundle.textureId == -1) {
            TextureBundle textureBundle = renderContext.getTexture(resourceType, resourceId);
            mTextureBundle.textureId = textureBundle.textureId;


            int outputW = textureBundle.width;
            int outputH = textureBundle.height;
            // Scales while keeping the texture's aspect ratio until both sides reach the output
            // size, so one side may overshoot; without a positive output size the texture's own
            // size stays.
            if (this.outputWidth > 0 && this.outputHeight > 0) {
                float o = (float) outputWidth / outputHeight;
                float b = (float) textureBundle.width / textureBundle.height;
                if (o == b) {
                    outputW = outputWidth;
                    outputH = outputHeight;
                } else if (o < b) {
                    outputH = outputHeight;
                    outputW = (int) (outputH * b);
                } else if (o > b) {
                    outputW = outputWidth;
                    outputH = (int) (outputW / b);
                }
            }

            mTextureBundle.width = outputW;
            mTextureBundle.height = outputH;
            mTextureBundle.orientation = textureBundle.orientation;
        }
    }

    @Override
    public void onRemoved(RenderContext renderContext) {

    }

    @Override
    public void beforeRender(RenderContext renderContext) {

    }

    @Override
    public void pausedRender() {

    }

    @Override
    public void resumedRender() {

    }

    @Override
    public FrameSegment render(RenderContext renderContext) {
        frameSegment.audioQueue.clear();
        renderHelper.setTexture(renderContext, "stage", stageId, mTextureBundle);
        frameSegment.frameAbsoluteTimestamp = renderContext.getRenderAbsoluteDur();

        // Fill the audio queue with silent frames, one every 23.256 ms, up to the render time
        while (scale <= renderContext.getRenderAbsoluteDur()) {
            EmptyAudioFrame emptyAudioFrame = new EmptyAudioFrame();
            // Stamps are truncated while scale keeps its fraction: from 0 with render time 50,
            // frames 0, 23 and 46 are queued and scale stops at 69.768, where the next render
            // resumes without repeats.
            emptyAudioFrame.setTimeStamp((long)scale);
            emptyAudioFrame.setAbsoluteTimeStamp((long)scale);
            frameSegment.audioQueue.offer(emptyAudioFrame);
            scale += 23.256F;
        }
        return frameSegment;
    }

    @Override
    public long getFrameDeltaTime() {
        // 40 ms matches the 25 fps from getFrameRate.
        return 40L;
    }

    @Override
    public double getFrameRate() {
        return 25.0;
    }

    @Override
    public AudioInfo getAudioInfo() {
        return null;
    }

    @Override
    public ExportInfo getExportInfo() {
        ExportInfo exportInfo = new ExportInfo();
        exportInfo.videoOutputWidth = imageWidth;
        exportInfo.videoOutputHeight = imageHeight;
        return exportInfo;
    }

    @Override
    public void afterRender(RenderContext renderContext) {

    }

    @Override
    public void release() {

    }

    @Override
    public void setAbsoluteStartPoint(long absoluteStartPoint) {
        super.setAbsoluteStartPoint(absoluteStartPoint);
        // Mirrored into the shared segment so every rendered frame carries the stage's placement;
        // the length setter below does the same.
        frameSegment.stageAbsoluteStartPoint = absoluteStartPoint;
    }

    @Override
    public void setAbsoluteLength(long absoluteLength) {
        super.setAbsoluteLength(absoluteLength);
        frameSegment.stageAbsoluteLength = absoluteLength;
    }

    public static class StageEntityGenerator implements
            EntityGeneratorProtocol.EntityGenerator {

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            // args[0] must be the stage's JSONObject; the result is cast unchecked to the caller's
            // type.
            return (ENTITY) new ImageStage((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName,
                                                  Object[] args) throws Exception {
            return null;
        }

    }
}
