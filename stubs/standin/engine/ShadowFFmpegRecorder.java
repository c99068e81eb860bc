package standin.engine;

import com.zenvelor.codec.ffmpeg.Frame;
import com.zenvelor.codec.ffmpeg.FFmpegRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the native engine's recorder (FFmpeg's muxer and encoders behind FFmpegRecorder's native
 * methods), as a Robolectric shadow. No encoding: it writes what it is handed to the output file in a plain
 * record format that ShadowFFmpegGrabber reads back. A header (magic, width, height, audio channels,
 * sample rate, frame rate), then records: 'V', timestamp ms, width, height, length, picture bytes; or 'A',
 * count, 16-bit samples.
 */
@Implements(value = FFmpegRecorder.class, isInAndroidSdk = false)
public class ShadowFFmpegRecorder {
    static final int MAGIC = 0x5A56454E;

    private DataOutputStream out;

    @Implementation
    protected long nativeOpen(String path, int width, int height, int audioChannels, int frameRate, int bitRate,
                              int videoQuality, int videoCodecId, int audioCodecId, int sampleRate) {
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            out.writeInt(MAGIC);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(audioChannels);
            out.writeInt(sampleRate);
            out.writeInt(frameRate);
            return 1;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void nativeWriteVideo(long handle, Frame frame, long timestamp) throws IOException {
        ShadowFrame shadow = Shadow.extract(frame);
        if (shadow.picture == null) {
            return;
        }
        out.writeByte('V');
        out.writeLong(timestamp);
        out.writeInt(shadow.width);
        out.writeInt(shadow.height);
        out.writeInt(shadow.picture.length);
        out.write(shadow.picture);
    }

    @Implementation
    protected void nativeWriteAudio(long handle, short[] samples, int count) throws IOException {
        out.writeByte('A');
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeShort(samples[i]);
        }
    }

    @Implementation
    protected void nativeClose(long handle) throws IOException {
        out.close();
        out = null;
    }
}
