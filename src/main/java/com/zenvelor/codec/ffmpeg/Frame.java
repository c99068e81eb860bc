/*
 * Java side of a natively backed media frame. The FFmpeg, YUV and engine libraries load when the
 * class loads, and allocation, sample access, YUV copying and GL texture exchange are handed to
 * native methods. Java keeps only an absolute timestamp and the metadata that toBitmap reads
 * (size, pixel type, rotation, mirror), which copyYUVData or gatherFromGL set first. The native
 * allocation is tracked through nativeId and freed by release. A nested generator builds new or
 * copied frames for EntityGeneratorProtocol.
 */
package com.zenvelor.codec.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.util.BitmapUtils;
import com.zenvelor.core.util.OpenGlUtils;
import com.zenvelor.ffmpegloader.FFmpegLoader;
import com.zenvelor.yuv.YUVLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;

public class Frame extends BaseFrame {
    static{
        // Runs once when the class is first initialised, so the native methods are bound before
        // any Frame is built; a load failure is only logged.
        loadLibrary();
    }
    /**
     * -1 means no native allocation; the Java code here only resets it to -1, so any other value
     * is written by the native side.
     */
    private int nativeId = -1;
    private long mAbsoluteTimestamp = 0;
    private int width;
    private int height;
    private int pixType;
    private int degree;
    private boolean isFront;


    private native boolean nativeAllocate();
    private native boolean nativeCopyAllocate(final Frame src);
    private native boolean nativeDeallocate();
    public native void setSampleToZero();
    public native void setStartTimeStamp(long timestamp);
    public native void gatherFromGl(int textureId,int inWidth,int inHeight)throws FFmpegException;
    public native byte[] getByteSampleData();
    public native void fromNioBufferSamples(Buffer[] buffers, int channels, int sampleSize);
    public native void copyFromFrame(Frame source, boolean init);
    public native void nativeCopyYUVData(byte[] data, int width, int height, int format, int
            rotation, boolean mirror)throws FFmpegException;
    public native int toTexture(int flags);
    public native  void fromTexture(int textId);



    public Frame(){
        nativeAllocate();
    }

    public Frame(final Frame src){
        nativeId = -1;
        nativeCopyAllocate(src);
    }

    /**
     * Synchronized with hasNativeAllocation so the check and the reset happen together and a
     * repeated call does not deallocate twice.
     */
    public synchronized void releaseNativeAllocation(){
        if( this.hasNativeAllocation() ){
            nativeDeallocate();
            this.nativeId = -1;
        }
    }
    public synchronized boolean hasNativeAllocation(){
        return this.nativeId != -1;
    }

    public void setAbsoluteTimeStamp(long time) {
        mAbsoluteTimestamp = time;
    }

    public long getAbsoluteTimeStamp(){
        return mAbsoluteTimestamp;
    }

    public void release() {
        releaseNativeAllocation();
    }




    public Bitmap toBitmap(int width, int height)
    {
        Bitmap bmp = null;
        // 28: GL texture frame, 26: YUV frame
        if (pixType == 28) {
            // The texture made here is owned by this method and deleted right after the read-back,
            // so this branch needs a current GL context on the calling thread.
            int texId = toTexture(-1);
            bmp = OpenGlUtils.saveTexture(texId, width, height);
            GLES20.glDeleteTextures(1, new int[] {texId}, 0);
        } else if (pixType == 26) {
            // Quarter turns swap the target size, e.g. toBitmap(720, 1280) at 90 degrees asks for
            // 1280x720. The source size comes from the stored fields, not the shadowing
            // parameters, and any other pixType returns null.
            if (degree == 90 || degree == 270) {
                int temp = width;
                width = height;
                height = temp;
            }
            bmp = BitmapUtils.dataToBitmap(getYUVData(), this.width, this.height, degree, width, height);
        }
        return bmp;
    }



    /**
     * Metadata is stored before the native copy, so it is already updated even if
     * nativeCopyYUVData throws.
     */
    public void copyYUVData(final byte[] data,int width, int height, int format,int rotation, boolean mirror) throws Exception{
        this.width = width;
        this.height = height;
        this.pixType = format;
        this.degree = rotation;
        this.isFront = mirror;
        nativeCopyYUVData(data, width, height, format, rotation, mirror);
    }

    public void gatherFromGL(int texId, int width, int height) throws FFmpegException{
        this.width = width;
        this.height = height;
        // Marks a texture frame with no rotation, so toBitmap takes the texture branch without
        // swapping sizes.
        this.pixType = 28;
        this.degree = 0;
        gatherFromGl(texId, this.width, this.height);
    }

    public void copyFrame(BaseFrame frame,boolean init){
        // Throws ClassCastException if the BaseFrame is not a Frame.
        copyFromFrame((Frame)frame, init);
    }

    public static void loadLibrary() {
        // The FFmpeg and YUV libraries load before engine; all three share one try, so a failure
        // skips the rest of the loads.
        try {
            FFmpegLoader.loadLibrariesOnce();
            YUVLoader.loadLibrariesOnce();
            System.loadLibrary("engine");
        } catch (UnsatisfiedLinkError e) {
            Log.d("Frame", "load all library failed");
            Log.d("Frame", "" + e.getMessage());
        }
    }

    public static void loadLibrary(Context context, String libraryName) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.d("ABI_LESS_21", Build.CPU_ABI);
        } else {
            Log.d("ABI_MORE_21", Build.SUPPORTED_ABIS[0]);
        }

        // The asset is copied to a file of the same name under the app files directory and loaded
        // by absolute path; if the copy fails, nothing is loaded.
        File cacheDir = new File(context.getFilesDir(), libraryName);
        Boolean result = copyFileFromAssets(context, libraryName, cacheDir.getAbsolutePath());
        if (!result) {
           return;
        }
        System.load(cacheDir.getAbsolutePath());
    }

    public static boolean copyFileFromAssets(Context context, String assetName, String path) {
        boolean result = false;
        try (InputStream is = context.getAssets().open(assetName)) {
            File file = new File(path);
            // createNewFile keeps an existing file, but opening the stream truncates it, so each
            // call rewrites the file whole.
            file.createNewFile();

            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                // Reads 1 KB chunks until read returns -1; result becomes true only if the whole
                // copy ends without IOException.
                while ((byteCount = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, byteCount);
                }
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Frame", "[copyFileFromAssets] IOException " + e.toString());
        }
        return result;
    }

    @Override
    public native  boolean hasVideoFrame();
    @Override
    public native  boolean hasAudioFrame();
    @Override
    public native  short[] getSampleData();
    @Override
    public native  void setTimeStamp(long timestamp);
    public native  void setMusicAtteFactor(float factor);
    @Override
    public native  byte[] copyDataToParam(byte[] data);
    @Override
    public native  void copySampleDataToParam(short[] data);
    @Override
    public native  byte[] getYUVData();
    @Override
    public native  long getTimeStamp();
    @Override
    public native  int getSampleSize();

    public static class EntityGenerator implements EntityGeneratorProtocol.EntityGenerator {
        /**
         * Every method name gives null.
         */
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }

        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            Frame generated = null;
            // A Frame as first argument gives a native copy of it, and anything else gives a fresh
            // allocation. The cast to ENTITY is unchecked, so a wrong expected type fails at the
            // caller.
            if (args != null && args.length >= 1 && args[0] instanceof Frame) {
                generated = new Frame((Frame) args[0]);
            }else{
                generated = new Frame();
            }
            return (ENTITY) generated;
        }
    }

    public static final String NAME = "Frame";
}
