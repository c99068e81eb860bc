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
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native engine's grabber (FFmpeg's demuxer and decoders behind FFmpegGrabber's native
 * methods), as a Robolectric shadow: reads the record format that ShadowFFmpegRecorder writes and hands it
 * back frame by frame. An audio frame's timestamp is the time of the samples before it (from the header's
 * rate and channels). Seeking goes to the first picture, or samples, at or after the time. Rotation is
 * always 0.
 */
@Implements(value = FFmpegGrabber.class, isInAndroidSdk = false)
public class ShadowFFmpegGrabber {
    private final List<Record> records = new ArrayList<>();
    private int next;

    private static class Record {
        long timestamp;
        int width;
        int height;
        byte[] picture;
        short[] samples;
    }

    @Implementation
    protected long nativeOpen(String path, int[] info) throws FFmpegException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (in.readInt() != ShadowFFmpegRecorder.MAGIC) {
                throw new FFmpegException("not a media file: " + path);
            }
            for (int i = 0; i < 5; i++) {
                info[i] = in.readInt();
            }
            info[5] = info[2] > 0 ? 1 : 0;
            long videoTimestamp = 0;
            long samplesRead = 0;
            records.clear();
            next = 0;
            while (true) {
                int kind;
                try {
                    kind = in.readByte();
                } catch (EOFException e) {
                    return 1;
                }
                Record record = new Record();
                if (kind == 'V') {
                    record.timestamp = videoTimestamp = in.readLong();
                    record.width = in.readInt();
                    record.height = in.readInt();
                    record.picture = new byte[in.readInt()];
                    in.readFully(record.picture);
                } else if (kind == 'A') {
                    record.samples = new short[in.readInt()];
                    for (int i = 0; i < record.samples.length; i++) {
                        record.samples[i] = in.readShort();
                    }
                    record.timestamp = info[2] > 0 && info[3] > 0
                            ? samplesRead * 1000 / ((long) info[2] * info[3]) : videoTimestamp;
                    samplesRead += record.samples.length;
                } else {
                    throw new FFmpegException("bad record " + kind);
                }
                records.add(record);
            }
        } catch (IOException e) {
            throw new FFmpegException("cannot open " + path + ": " + e.getMessage());
        }
    }

    /** Hands the next record of a wanted kind to the frame; false at the end of the file. */
    @Implementation
    protected boolean nativeGrab(long handle, Frame frame, boolean video, boolean audio) {
        ShadowFrame target = Shadow.extract(frame);
        while (next < records.size()) {
            Record record = records.get(next++);
            if (record.picture != null ? video : audio) {
                target.clear();
                target.picture = record.picture == null ? null : record.picture.clone();
                target.width = record.width;
                target.height = record.height;
                target.samples = record.samples == null ? null : record.samples.clone();
                target.timestamp = record.timestamp;
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected void nativeSeek(long handle, long timestamp, boolean audio) {
        for (next = 0; next < records.size(); next++) {
            Record record = records.get(next);
            if ((record.samples != null) == audio && record.timestamp >= timestamp) {
                return;
            }
        }
    }

    @Implementation
    protected void nativeClose(long handle) {
        records.clear();
    }
}
