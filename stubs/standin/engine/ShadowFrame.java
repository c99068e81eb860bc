package standin.engine;

import com.zenvelor.codec.ffmpeg.Frame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native engine's frame (the JNI library "engine" behind Frame's native methods), as a
 * Robolectric shadow: the frame's picture and samples are kept in Java. No GL: a frame gathered from a
 * texture holds a blank RGBA picture of that size.
 */
@Implements(value = Frame.class, isInAndroidSdk = false)
public class ShadowFrame {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    @RealObject
    private Frame realFrame;
    byte[] picture;
    int width;
    int height;
    short[] samples;
    long timestamp;

    @Implementation
    protected boolean nativeAllocate() {
        setNativeId(NEXT_ID.incrementAndGet());
        return true;
    }

    @Implementation
    protected boolean nativeCopyAllocate(Frame src) {
        nativeAllocate();
        copyFromFrame(src, true);
        return true;
    }

    @Implementation
    protected boolean nativeDeallocate() {
        clear();
        return true;
    }

    private void setNativeId(int id) {
        try {
            Field field = Frame.class.getDeclaredField("nativeId");
            field.setAccessible(true);
            field.setInt(realFrame, id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void clear() {
        picture = null;
        samples = null;
        width = 0;
        height = 0;
        timestamp = 0;
    }

    @Implementation
    public void setSampleToZero() {
        if (samples != null) {
            samples = new short[samples.length];
        }
    }

    @Implementation
    public void setStartTimeStamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Implementation
    public void gatherFromGl(int textureId, int inWidth, int inHeight) {
        width = inWidth;
        height = inHeight;
        picture = new byte[inWidth * inHeight * 4];
    }

    @Implementation
    public byte[] getByteSampleData() {
        if (samples == null) {
            return null;
        }
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    /** Interleaves the channels' sample buffers. */
    @Implementation
    public void fromNioBufferSamples(Buffer[] buffers, int channels, int sampleSize) {
        samples = new short[sampleSize * buffers.length];
        for (int b = 0; b < buffers.length; b++) {
            ShortBuffer buffer = ((ShortBuffer) buffers[b]).duplicate();
            for (int i = 0; i < sampleSize && buffer.hasRemaining(); i++) {
                samples[i * buffers.length + b] = buffer.get();
            }
        }
    }

    @Implementation
    public void copyFromFrame(Frame source, boolean init) {
        ShadowFrame src = Shadow.extract(source);
        picture = src.picture == null ? null : src.picture.clone();
        samples = src.samples == null ? null : src.samples.clone();
        width = src.width;
        height = src.height;
        timestamp = src.timestamp;
    }

    @Implementation
    public void nativeCopyYUVData(byte[] data, int width, int height, int format, int rotation, boolean mirror) {
        picture = data.clone();
        this.width = width;
        this.height = height;
    }

    @Implementation
    public int toTexture(int flags) {
        return 0;
    }

    @Implementation
    public void fromTexture(int textId) {
    }

    @Implementation
    public boolean hasVideoFrame() {
        return picture != null;
    }

    @Implementation
    public boolean hasAudioFrame() {
        return samples != null;
    }

    @Implementation
    public short[] getSampleData() {
        return samples;
    }

    @Implementation
    public void setTimeStamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Implementation
    public void setMusicAtteFactor(float factor) {
        if (samples != null) {
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) (samples[i] * factor);
            }
        }
    }

    @Implementation
    public byte[] copyDataToParam(byte[] data) {
        if (picture == null) {
            return data;
        }
        if (data == null || data.length < picture.length) {
            data = new byte[picture.length];
        }
        System.arraycopy(picture, 0, data, 0, picture.length);
        return data;
    }

    @Implementation
    public void copySampleDataToParam(short[] data) {
        if (samples != null) {
            System.arraycopy(samples, 0, data, 0, Math.min(samples.length, data.length));
        }
    }

    @Implementation
    public byte[] getYUVData() {
        return picture;
    }

    @Implementation
    public long getTimeStamp() {
        return timestamp;
    }

    @Implementation
    public int getSampleSize() {
        return samples == null ? 0 : samples.length;
    }
}
