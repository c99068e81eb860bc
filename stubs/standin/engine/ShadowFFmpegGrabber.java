package standin.engine;

import com.zenvelor.codec.ffmpeg.FFmpegException;
import com.zenvelor.codec.ffmpeg.FFmpegGrabber;
import com.zenvelor.codec.ffmpeg.Frame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the native engine's grabber (FFmpeg's demuxer and decoders behind FFmpegGrabber's native
 * methods), as a Robolectric shadow: reads back, frame by frame, the record format that
 * ShadowFFmpegRecorder writes. Rotation is always 0.
 */
@Implements(value = FFmpegGrabber.class, isInAndroidSdk = false)
public class ShadowFFmpegGrabber {
    private DataInputStream in;

    @Implementation
    protected long nativeOpen(String path, int[] info) throws FFmpegException {
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            if (in.readInt() != ShadowFFmpegRecorder.MAGIC) {
                throw new FFmpegException("not a media file: " + path);
            }
            info[0] = in.readInt();
            info[1] = in.readInt();
            info[2] = in.readInt();
            info[3] = in.readInt();
            info[4] = in.readInt();
            info[5] = info[2] > 0 ? 1 : 0;
            return 1;
        } catch (IOException e) {
            throw new FFmpegException("cannot open " + path + ": " + e.getMessage());
        }
    }

    /** Reads up to the next record of a wanted kind into the frame; false at the end of the file. */
    @Implementation
    protected boolean nativeGrab(long handle, Frame frame, boolean video, boolean audio) throws FFmpegException {
        ShadowFrame target = Shadow.extract(frame);
        try {
            while (true) {
                int kind;
                try {
                    kind = in.readByte();
                } catch (EOFException e) {
                    return false;
                }
                if (kind == 'V') {
                    long timestamp = in.readLong();
                    int width = in.readInt();
                    int height = in.readInt();
                    byte[] picture = new byte[in.readInt()];
                    in.readFully(picture);
                    if (video) {
                        target.clear();
                        target.picture = picture;
                        target.width = width;
                        target.height = height;
                        target.timestamp = timestamp;
                        return true;
                    }
                } else if (kind == 'A') {
                    short[] samples = new short[in.readInt()];
                    for (int i = 0; i < samples.length; i++) {
                        samples[i] = in.readShort();
                    }
                    if (audio) {
                        long timestamp = target.timestamp;
                        target.clear();
                        target.samples = samples;
                        target.timestamp = timestamp;
                        return true;
                    }
                } else {
                    throw new FFmpegException("bad record " + kind);
                }
            }
        } catch (IOException e) {
            throw new FFmpegException(e.getMessage());
        }
    }

    @Implementation
    protected void nativeClose(long handle) throws IOException {
        in.close();
        in = null;
    }
}
