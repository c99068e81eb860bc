/*
 * Drains queued video frames and audio samples into the current recorder on a pool thread, then
 * finalises the clip. start submits the loop, other code fills the public queues, and finish marks
 * the end; the loop exits once both queues are empty and the end was requested, then calls
 * finishClip. finishClip stops the recorder, rotates the file if needed, reads its duration, marks
 * the clip and notifies the listener. release sets a flag that stops the loop, and a separate task
 * waits up to about five seconds for the busy flags to clear before freeing files, frames and
 * bitmaps.
 */
package com.zenvelor.recorder.video;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.zenvelor.core.other.ThreadPoolHelper;
import com.zenvelor.core.recorder.BaseRecorder;
import com.zenvelor.core.util.VideoFileUtil;
import com.zenvelor.muxer.MP4ParserUtil;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 录制片段生成器，管理MP4录制、帧队列、状态通知
 */
public class ClipRecorder {
    private ClipCallback listener;

    private volatile boolean endRequested = false;//是否请求发送结束命令
    /**
     * Defaults to true; finish overwrites it, and finishClip reads it on the loop thread.
     */
    private volatile boolean keepClip = true;
    /**
     * Checked at the top of every loop pass; once true, the loop exits without calling finishClip.
     */
    private volatile boolean released = false;

    public BaseRecorder recorder;//当前片段录制器
    public String clipPath;//片段路径
    public String outputDir;//片段输出文件夹
    public String fileBaseName;//不带后缀的文件名
    public Clip currentClip;//片段对象
    public byte[] headerBytes;
    public byte[] extraBytes;
    public long startTime;
    public long lastTimestamp;
    public final ConcurrentLinkedQueue<VideoFrame> videoFrameQueue = new ConcurrentLinkedQueue<>();//视频帧队列
    public final ConcurrentLinkedQueue<AudioSample> audioSampleQueue = new ConcurrentLinkedQueue<>();//音频帧队列


    /**
     * True while RecordLoopTask runs; ReleaseTask polls it before freeing anything the loop uses.
     */
    private volatile boolean loopRunning = false;
    private volatile boolean videoBusy = false;
    private volatile boolean audioBusy = false;

    public ClipRecorder(ClipCallback listener) {
        this.listener = listener;
    }

    /**
     * 片段状态回调接口
     */
    public interface ClipCallback {
        //片段录制结束回调
        void onClipFinished(Clip clip);
    }

    //写入文件在独立线程中进行。
    public void start() {
        // Cleared first, so a loop starting on empty queues does not finish the clip at once
        // because of an earlier request.
        endRequested = false;
        ThreadPoolHelper.getThreadPool().execute(new RecordLoopTask());
    }

    /**
     * 结束当前片段录制
     */
    public void finish(boolean keepClip) {
        // Written before endRequested; because both fields are volatile, a loop thread that sees
        // endRequested true also sees this value.
        this.keepClip = keepClip;
        endRequested = true;
        // With keepClip false the recorder is stopped by finishClip on the loop thread, and no
        // callback fires for a discarded clip.
    }

    /**
     * 释放所有资源
     */
    public void release() {
        // Set before the task is queued, so the loop stops on its next check while ReleaseTask
        // waits for loopRunning to drop.
        released = true;
        ThreadPoolHelper.getThreadPool().execute(new ReleaseTask());
    }

    private void finishClip() {
        // When a clip exists and is kept, recorder is assumed non-null here, since stopRecording
        // is called on it directly.
        if (currentClip != null && keepClip) {
            recorder.stopRecording();
            // 使用mp4parser旋转视频（如果有旋转角度）
            rotateClipIfNeeded();
            // Nulled so ReleaseTask later skips releasing an already stopped recorder.
            recorder = null;
            // Assigned after rotation, which may have pointed clipPath at a new file.
            currentClip.path = clipPath;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            File file = new File(currentClip.path);
            // A missing or zero-length file gets no duration, no state change and no callback;
            // only the retriever is released.
            if (mmr != null && file.exists() && file.length() != 0) {
                try {
                    mmr.setDataSource(currentClip.path);
                    String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The duration metadata is a millisecond string; a parse failure is caught,
                    // leaving duration unchanged, and the callback still fires.
                    currentClip.duration = Integer.parseInt(duration);
                    lastTimestamp = currentClip.duration;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    mmr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                currentClip.state = 3;
                Log.e("recorder-log", "clip finish mmr duration="+currentClip.duration);
                if (listener != null) {
                    listener.onClipFinished(currentClip);
                }
            } else {
                try {
                    mmr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (!keepClip && recorder != null) {
            recorder.stopRecording();
        }
    }

    private class ReleaseTask implements Runnable {
        @Override
        public void run() {
            // Counts milliseconds slept: at most 100 sleeps of 50 ms, after which cleanup goes
            // ahead even if a flag is still set.
            int waitCount = 0;
            // 等待停止，等待时间总计不超过5秒
            while ((loopRunning || videoBusy||audioBusy) && waitCount < 5000) {
                waitCount += 50;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //删除缓存视频
            VideoFileUtil.cleanupFileAsync(clipPath);
            try {
                //释放录制器资源
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //清理queue数据
                VideoFrame frame;
                // Polls until null so that every queued frame's native frame is released; audio
                // samples need only be cleared.
                do {
                    frame = videoFrameQueue.poll();
                    if (frame != null) {
                        frame.frame.release();
                    }
                } while (frame != null);
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                audioSampleQueue.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //清理当前clip数据。
                if (currentClip.coverBitmap != null) {
                    currentClip.coverBitmap.recycle();
                }
                if (currentClip.thumbBitmap != null) {
                    currentClip.thumbBitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentClip = null;
            // Dropping the listener keeps any later finish from calling back into the owner.
            listener = null;
            headerBytes = null;
            extraBytes = null;
        }
    }

    private class RecordLoopTask implements Runnable {
        @Override
        public void run() {
            loopRunning = true;
            // On Android, a positive priority value runs this thread slightly below the default of
            // 0.
            android.os.Process.setThreadPriority(1);
            while (!released) {
                // 结束条件：没有更多帧可处理且收到结束标志
                if (videoFrameQueue.isEmpty() && audioSampleQueue.isEmpty() && endRequested) {
                    finishClip();
                    break;
                }
                // 处理视频编码帧
                VideoFrame videoFrame = videoFrameQueue.poll();
                if (videoFrame != null) {
                    // A frame older than the recorder's timestamp is skipped, not written; for
                    // example, with the recorder at 500 a frame stamped 480 is dropped.
                    if (recorder != null && recorder.getTimeStamp() <= videoFrame.timestamp && !released) {
                        if (videoFrame.frame.hasVideoFrame()) {
                            long timestamp = videoFrame.timestamp;
                            lastTimestamp = timestamp;
                            recorder.setTimeStamp(timestamp);
                            recorder.recordVideoFrame(videoFrame.frame);
                        }
                    }
                    // Released whether it was written or skipped, so the polled frame is never
                    // leaked.
                    videoFrame.frame.release();
                }
                // 处理音频编码帧
                AudioSample audioSample = audioSampleQueue.poll();
                if (audioSample != null) {
                    if (recorder != null) {
                        // The sample array is preferred; sampleBuffer is used only when the array
                        // is null.
                        if (audioSample.samples != null) {
                            recorder.recordAudioSample(audioSample.samples, 1, audioSample.count);
                        }else if (audioSample.sampleBuffer != null) {
                            recorder.recordAudioSample(audioSample.sampleBuffer, 1, audioSample.count);
                        }
                    }
                }
                // Sleeps only when both queues were empty on this pass, so a busy loop keeps
                // draining without pause.
                if (videoFrame == null && audioSample == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            loopRunning = false;
        }
    }

    /**
     * 使用mp4parser旋转视频（如果需要）
     */
    private void rotateClipIfNeeded() {
        // With orientation 0 the file is left as is; otherwise a rotated copy is written to
        // outputDir/fileBaseName.mp4 (for example "/a" and "c1" give "/a/c1.mp4"), the source is
        // deleted and clipPath moves to the copy.
        if (currentClip.orientation != 0) {
            String targetVideo = outputDir + "/" + fileBaseName + ".mp4";
            MP4ParserUtil.rotateVideo(clipPath, targetVideo, currentClip.orientation);
            VideoFileUtil.deleteFile(clipPath);
            clipPath = targetVideo;
            Log.d("recorder-log", "clipPath=" + clipPath + " targetVideo" + targetVideo);
        }
    }
}
