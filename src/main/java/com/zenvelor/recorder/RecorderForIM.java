/*
 * Wraps a camera controller and a clip-based video recorder behind one facade for an activity and
 * its SurfaceView, forwarding selected camera and recording events to an IRecorderListener.
 * initialize must run before the other operations: it checks that the needed generators are
 * registered, then builds the encoder config, the camera, the recorder and an orientation listener
 * in that order. Most public methods check isReady and return false, null or -1 instead of acting
 * when initialize has not succeeded or release has run. The snapped device orientation in
 * currentOrientation is shared by startRecord and the photo callback.
 */
package com.zenvelor.recorder;

import android.app.Activity;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceView;

import com.zenvelor.capture.CameraController;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.ICamera;
import com.zenvelor.core.ICameraListener;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.other.ReadOnlyList;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.ErrorStruct;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.util.VideoFileUtil;
import com.zenvelor.recorder.video.Clip;
import com.zenvelor.recorder.video.Recorder2;
import com.zenvelor.recorder.video.RecordListener;
import com.zenvelor.recorder.video.VideoRecorderImpl;

public class RecorderForIM
{
  private static final String TAG = RecorderForIM.class.getSimpleName();
  protected Activity activity;
  protected IRecorderListener callback;
  /**
   * Passed unchanged to VideoRecorderImpl when the recorder is created.
   */
  protected int clipIndex;
  protected ICamera camera;
  protected RecorderConfig config;
  /**
   * Last snapped orientation, one of 0, 90, 180 or 270; stays 0 until the orientation listener
   * reports a valid angle.
   */
  protected int currentOrientation;
  /**
   * initialized is set only at the end of a successful initialize, and released is set once by
   * release and never cleared, so a released instance cannot be initialized again.
   */
  protected boolean initialized = false;
  protected boolean released = false;
  protected RecorderParameters parameters;
  protected Recorder2 recorder;
  protected RecordListener recordListener;
  protected OrientationEventListener orientationListener;
  protected ICameraListener cameraListener;
  protected SurfaceView surfaceView;
  
  public RecorderForIM(Activity activity, SurfaceView surfaceView, RecorderParameters parameters, int clipIndex, IRecorderListener callback)
  {
    this.activity = activity;
    this.surfaceView = surfaceView;
    this.parameters = parameters;
    this.clipIndex = clipIndex;
    this.callback = callback;
  }
  
  // True only after initialize() succeeded and before release().
  protected boolean isReady()
  {
    boolean ready = false;
    if (!this.initialized)
    {
      ErrorStruct error = new ErrorStruct();
      error.code = 8454675;
      error.msg = "Recorder未初始化，请先调用initialize()方法。";
    }
    else if (!this.released)
    {
      ready = true;
    }
    return ready;
  }
  
  public boolean openCamera(boolean frontCamera)
  {
    if (!isReady()) {
      return false;
    }
    return this.camera.openCamera(frontCamera);
  }
  
  public boolean closeCamera()
  {
    if (!isReady()) {
      return false;
    }
    return this.camera.closeCamera();
  }
  
  public boolean switchCamera()
  {
    if (!isReady()) {
      return false;
    }
    return this.camera.switchCamera();
  }
  
  public boolean takePhoto()
  {
    if (!isReady()) {
      return false;
    }
    return this.camera.takePhoto();
  }
  
  /**
   * Reads camera directly without isReady, so it still answers before initialize or after release,
   * giving false when no camera exists.
   */
  public boolean isFrontCamera()
  {
    if (this.camera != null) {
      return this.camera.isCameraFront();
    }
    return false;
  }
  
  public boolean focus(float x, float y)
  {
    if (!isReady()) {
      return false;
    }
    return this.camera.focus(x, y);
  }
  
  /**
   * -1 means not ready; any other value comes straight from the recorder.
   */
  public int getRecordState()
  {
    if (!isReady()) {
      return -1;
    }
    return this.recorder.getRecordState();
  }
  
  /**
   * keepClip is passed to the recorder unchanged; any exception is caught and the caller sees only
   * false.
   */
  public boolean stopRecord(boolean keepClip)
  {
    if (!isReady()) {
      return false;
    }
    try
    {
      this.recorder.stopRecord(keepClip);
      return true;
    }
    catch (Exception e)
    {
      ErrorStruct error = new ErrorStruct();
      if ((e instanceof CodeMessageException)) {
        error.code = ((CodeMessageException)e).getCode();
      } else {
        error.code = 8454663;
      }
      error.msg = e.getMessage();
      return false;
    }
  }
  
  public boolean compose(String outputDir)
  {
    if (!isReady()) {
      return false;
    }
    try
    {
      this.recorder.compose(outputDir);
      return true;
    }
    catch (Exception e)
    {
      // Unlike stopRecord and startRecord, a failure here is also passed to callback.onError,
      // using the exception's own code when it is a CodeMessageException.
      ErrorStruct error = new ErrorStruct();
      if ((e instanceof CodeMessageException)) {
        error.code = ((CodeMessageException)e).getCode();
      } else {
        error.code = 8454672;
      }
      error.msg = e.getMessage();
      this.callback.onError(error.code, error.msg);
      return false;
    }
  }
  
  public void release()
  {
    // A second call does nothing. Orientation events stop first, then camera and recorder are
    // released; a recorder failure is swallowed so the remaining references are still cleared and
    // released is still set.
    if (!this.released)
    {
      if (this.orientationListener != null) {
        this.orientationListener.disable();
      }
      if (this.camera != null)
      {
        this.camera.release();
        this.camera = null;
      }
      this.cameraListener = null;
      if (this.recorder != null)
      {
        try
        {
          this.recorder.release();
        }
        catch (Exception e)
        {
          ErrorStruct error = new ErrorStruct();
          if ((e instanceof CodeMessageException)) {
            error.code = ((CodeMessageException)e).getCode();
          } else {
            error.code = 8454673;
          }
          error.msg = e.getMessage();
        }
        this.recorder = null;
      }
      this.activity = null;
      this.surfaceView = null;
      this.released = true;
    }
  }
  
  public boolean initialize()
  {
    // Rejected once initialized or after release. A failed generator check below returns false
    // with initialized still false, so initialize can be called again, for example after the
    // missing generator is registered.
    if ((this.initialized) || (this.released)) {
      return false;
    }
    try
    {
      checkGenerators();
    }
    catch (Exception e)
    {
      ErrorStruct error = new ErrorStruct();
      if ((e instanceof CodeMessageException)) {
        error.code = ((CodeMessageException)e).getCode();
      } else {
        error.code = 8454658;
      }
      error.msg = e.getMessage();
      return false;
    }
    // createConfig must precede createRecorder, which passes config on. Exceptions from these
    // steps are not caught here and leave initialized false.
    createConfig();
    createCamera();
    // The onRecorderReady hook runs for every type except SimpleRecorder, and it runs before
    // createRecorder, so recorder is still null inside it.
    if (!"SimpleRecorder".equals(this.parameters.getRecorder())) {
      onRecorderReady();
    }
    createRecorder();
    setupOrientationListener();
    this.initialized = true;
    return true;
  }
  
  protected void checkGenerators()
    throws Exception
  {
    // Exactly two recorder types are accepted; any other value, null included, throws and makes
    // initialize return false. For example "FFmpegRecorder" needs both its own generator and
    // "Frame", while "SimpleRecorder" needs only its own.
    String recorderType = this.parameters.getRecorder();
    if ("FFmpegRecorder".equals(recorderType))
    {
      if (EntityGeneratorProtocol.getGenerator(recorderType) == null) {
        throw new CodeMessageException(8454657, "无法找到FFmpegRecorder生成器，请确认是否已经注册到EntityGeneratorProtocol中");
      }
      if (EntityGeneratorProtocol.getGenerator("Frame") == null) {
        throw new CodeMessageException(8454657, "无法找到Frame生成器，请确认是否已经注册到EntityGeneratorProtocol中");
      }
    }
    else if ("SimpleRecorder".equals(recorderType))
    {
      if (EntityGeneratorProtocol.getGenerator(recorderType) == null) {
        throw new CodeMessageException(8454657, "无法找到SimpleRecorder生成器，请确认是否已经注册到EntityGeneratorProtocol中");
      }
    }
    else
    {
      throw new CodeMessageException(8454657, "不支持的Recorder类型：" + recorderType);
    }
    // Effects and SoundTouch add requirements regardless of recorder type; the first missing
    // generator ends the check with the same error code.
    if (this.parameters.isUseEffect())
    {
      if (EntityGeneratorProtocol.getGenerator("Timeline") == null) {
        throw new CodeMessageException(8454657, "无法找到Timeline生成器，请确认是否已经注册到EntityGeneratorProtocol中");
      }
      if (EntityGeneratorProtocol.getGenerator("Frame") == null) {
        throw new CodeMessageException(8454657, "无法找到Frame生成器，请确认是否已经注册到EntityGeneratorProtocol中");
      }
    }
    if (this.parameters.isUseSoundTouch())
    {
      if (EntityGeneratorProtocol.getGenerator("SoundTouch") == null) {
        throw new CodeMessageException(8454657, "无法找到SoundTouch生成器，请确认是否已经注册到EntityGeneratorProtocol中");
      }
    }
  }
  
  protected void createConfig()
  {
    // Starts from the MPEG-4 high preset and overrides only size, frame rate and bitrate from
    // parameters; every other preset field stays as created.
    this.config = RecorderConfig.createMPEG4HighConfig();
    this.config.targetWidth = this.parameters.getWidth();
    this.config.targetHeight = this.parameters.getHeight();
    this.config.frameRate = this.parameters.getFrameRate();
    this.config.videoBitrate = this.parameters.getBitRate();
  }
  
  protected void createCamera()
  {
    this.cameraListener = new CameraListener();
    // The camera is given the same width and height as the encoder target.
    this.camera = new CameraController(this.activity, this.cameraListener, this.parameters.getWidth(), this.parameters.getHeight(), false);
  }
  
  protected void onRecorderReady() {}
  
  protected void createRecorder()
  {
    this.recordListener = new VideoRecorderListener();
    // Temporary clips go under the app's external files directory in zenvelor_recorder/temp; this
    // needs activity, which is non-null only before release.
    String tempDir = VideoFileUtil.getExternalFilesDir(this.activity.getApplicationContext()).getAbsolutePath() + "/zenvelor_recorder/temp";
    this.recorder = new VideoRecorderImpl(this.parameters, tempDir, this.config, this.clipIndex, 0, this.recordListener);
  }
  
  protected void setupOrientationListener()
  {
    this.orientationListener = new OrientationEventListener(this.activity)
    {
      // Examples: 44 gives 0, 46 gives 90, and 316 gives 361/90 = 4, then 360 % 360 = 0.
      // ORIENTATION_UNKNOWN (-1) is ignored, so the last valid orientation is kept.
      public void onOrientationChanged(int orientation)
      {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
          return;
        }
        // Snap to the nearest multiple of 90 degrees.
        currentOrientation = ((orientation + 45) / 90 * 90 % 360);
      }
    };
    // On devices that cannot detect orientation the listener is never enabled and
    // currentOrientation stays 0.
    if (this.orientationListener.canDetectOrientation()) {
      this.orientationListener.enable();
    }
  }
  
  public boolean startRecord()
  {
    if (!isReady()) {
      return false;
    }
    Log.d("dana-k", "startRecord mCurrentOrient=" + this.currentOrientation);
    try
    {
      // The cast relies on camera being the CameraController built in createCamera. The raw
      // camera, its preview rotation and facing are handed to the recorder before every start, so
      // a switched camera is picked up; a device held at 80 degrees records with orientation 90.
      this.recorder.setCamera(((CameraController)this.camera).getCamera(), this.camera.getPreviewDegree(), this.camera.isCameraFront());
      this.recorder.startRecord(this.currentOrientation);
      return true;
    }
    catch (Exception e)
    {
      ErrorStruct error = new ErrorStruct();
      if ((e instanceof CodeMessageException)) {
        error.code = ((CodeMessageException)e).getCode();
      } else {
        error.code = 8454662;
      }
      error.msg = e.getMessage();
      return false;
    }
  }
  
  public void deleteClip()
    throws Exception
  {
    // Skips isReady and checks only recorder, so after release it does nothing, and exceptions
    // from the recorder reach the caller.
    if (this.recorder != null) {
      this.recorder.deleteClip();
    }
  }
  
  public ReadOnlyList<Clip> getClips()
  {
    // null here means not ready, not an empty list.
    if (!isReady()) {
      return null;
    }
    return this.recorder.getClips();
  }
  
  public Clip getClip(int index)
  {
    if (!isReady()) {
      return null;
    }
    return this.recorder.getClip(index);
  }
  
  /**
   * Turns camera events into IRecorderListener calls; onCameraOpened only logs, and preview frame,
   * preview size and optimal size events are dropped.
   */
  protected class CameraListener
    implements ICameraListener
  {
    public void onCameraOpened(boolean front)
    {
      Log.d("dana-k", "onCameraOpened isFront=" + front);
    }
    
    public void onCameraPreviewed(boolean front)
    {
      callback.onCameraPreviewed(front);
    }
    
    public void onCameraPreOpen()
    {
      // The surface holder is attached right before opening so the preview has a target; it uses
      // the surfaceView field, which release sets to null.
      camera.setSurfaceHolder(surfaceView.getHolder());
    }
    
    public void onCameraClosed(boolean front)
    {
      callback.onCameraClosed(front);
    }
    
    public void onCameraSwitched(boolean front)
    {
      callback.onCameraSwitched(front);
    }
    
    public void onFlashOpened()
    {
      callback.onFlashOpened();
    }
    
    public void onFlashClosed()
    {
      callback.onFlashClosed();
    }
    
    public void onError(int code, String msg)
    {
      ErrorStruct error = new ErrorStruct();
      error.code = code;
      error.msg = msg;
      callback.onError(code, msg);
    }
    
    public void onPreviewFrame(byte[] nv21, int width, int height, int degree, boolean front) {}
    
    public void onPreviewSizeConfirmed(int width, int height, int degree) {}
    
    public void onTakenPhoto(byte[] jpeg, int degree)
    {
      // Adds currentOrientation, read when the JPEG arrives, next to the camera's own degree.
      callback.onTakenPhoto(jpeg, degree, currentOrientation);
    }
    
    public void onGetCameraOptimalSize(int width, int height) {}
  }
  
  /**
   * Forwards only data changes, stops, qualifying clip state changes, compose results and errors;
   * add, move, delete, start, progress, frame and compose-begin events are ignored.
   */
  protected class VideoRecorderListener
    implements RecordListener
  {
    public void onClipAdded(int index) {}
    
    public void onClipMoved(int fromIndex, int toIndex) {}
    
    public void onClipDeleted(int index) {}
    
    public void onClipDataChanged(int index, String data)
    {
      callback.onClipDataChanged(index, data);
    }
    
    public void onRecordStarted(int index) {}
    
    public void onRecording(int index, long duration) {}
    
    public void onRecordingFrame(BaseFrame frame) {}
    
    public void onRecordStopped(int index)
    {
      callback.onRecordStopped(index);
    }
    
    public void onClipStateChanged(int index)
    {
      // Looks the clip up again by index and forwards only when it exists and its state equals 3;
      // other states are not reported.
      Clip clip = recorder.getClip(index);
      if ((clip != null) && (clip.getState() == 3)) {
        callback.onClipStateChanged(index);
      }
    }
    
    public void onComposeBegin() {}
    
    public void onComposing(int progress) {}
    
    public void onComposeFinished(String result)
    {
      Log.d("dana-k", "onComposeFinished" + result);
      callback.onComposeFinished(result);
    }
    
    public void onError(int code, String msg)
    {
      ErrorStruct error = new ErrorStruct();
      error.code = code;
      error.msg = msg;
      callback.onError(code, msg);
    }
  }
}
