package com.zenvelor.muxer;

import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Matrix;

import java.io.FileOutputStream;

/**
 * 用mp4parser处理MP4文件。
 */
public class MP4ParserUtil {
    private static final String TAG = "MP4ParserUtil";

    /* 给视频轨写入旋转矩阵，不重新编码 */
    public static boolean rotateVideo(String inputPath, String outputPath, int degrees) {
        try {
            Movie movie = MovieCreator.build(inputPath);
            Matrix matrix = degrees == 90 ? Matrix.ROTATE_90 : degrees == 180 ? Matrix.ROTATE_180
                    : degrees == 270 ? Matrix.ROTATE_270 : Matrix.ROTATE_0;
            for (Track track : movie.getTracks()) {
                if ("vide".equals(track.getHandler())) {
                    track.getTrackMetaData().setMatrix(matrix);
                }
            }
            Container container = new DefaultMp4Builder().build(movie);
            FileOutputStream out = new FileOutputStream(outputPath);
            try {
                container.writeContainer(out.getChannel());
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG, "rotate " + inputPath + " failed: " + e.getMessage());
            return false;
        }
    }
}
