package com.zenvelor.codec.ffmpeg;

/**
 * 剪切视频：把输入文件中[startMs, endMs)的音视频帧写入新文件，时间戳从0开始。
 */
public class FFmpegClip {

    public static void shortenVideo(String inputPath, String outputPath, String degree, long startMs, long endMs)
            throws FFmpegException {
        FFmpegGrabber grabber = new FFmpegGrabber(inputPath);
        FFmpegRecorder recorder = null;
        Frame frame = new Frame();
        try {
            grabber.start();
            recorder = new FFmpegRecorder(outputPath, grabber.getImageWidth(), grabber.getImageHeight(),
                    grabber.getAudioChannels(), (int) grabber.getFrameRate(), 0, 0, 0, 0, grabber.getSampleRate());
            recorder.setRotate(degree);
            recorder.start();
            grabber.setTimestamp(startMs);
            while (grabber.grabFrame(frame)) {
                if (frame.getTimeStamp() >= endMs) {
                    break;
                }
                if (frame.getTimeStamp() >= startMs) {
                    frame.setTimeStamp(frame.getTimeStamp() - startMs);
                    recorder.recordFrameNoException(frame);
                }
            }
        } finally {
            if (recorder != null) {
                recorder.stop();
            }
            grabber.release();
            frame.release();
        }
    }
}
