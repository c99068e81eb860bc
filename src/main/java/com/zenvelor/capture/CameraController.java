/*
 * Runs a legacy android.hardware.Camera device through a CameraAgent.CameraProxy and reports its
 * progress to an ICameraListener. openCamera starts a background OpenCameraThread that opens the
 * device, configures parameters, then blocks on surfaceReady until setSurfaceTexture or
 * setSurfaceHolder supplies a preview surface, and only then starts preview. Outcomes are posted
 * as MSG_ codes to a CameraHandler bound to the main looper, which turns them into listener calls.
 * The open thread and the caller both write cameraDevice, parameters and state, so closeCamera and
 * release cancel and join that thread before touching the device. Preview size and rotation chosen
 * during setup are stored in SharedCameraData and passed along with every preview frame and photo.
 */
package com.zenvelor.capture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.zenvelor.core.ICamera;
import com.zenvelor.core.ICameraListener;
import com.zenvelor.core.other.MemorySafetyHandler;

import java.util.List;

/**
 * Registered as the device's preview callback and zoom listener in startPreview, so the camera
 * calls onPreviewFrame and onZoomChange on this object.
 */
public class CameraController implements Camera.OnZoomChangeListener,
		Camera.PreviewCallback, ICamera {

	/**
	 * Cast to Activity in updateDisplayRotation and configureParameters, so preview setup needs an
	 * Activity here; release sets it to null, after which the controller cannot be reused.
	 */
	private Context mContext;
	private ICameraListener listener;
	/**
	 * Created on the main looper, so every listener call routed through a message runs on the main
	 * thread whichever thread posted it.
	 */
	private CameraHandler handler;
	/**
	 * Holds camera id, facing, preview size and preview degrees, read by frame, photo and handler
	 * callbacks.
	 */
	private SharedCameraData sharedData;

	/**
	 * Chooses the preview size strategy in configureParameters; startPreview installs the frame
	 * callback only in short mode.
	 */
	private int cameraMode = CAMERA_MODE_SHORT;

	// Message types for the handler
	public static final int MSG_CHECK_DISPLAY_ROTATION = 0;
	/**
	 * closeCamera removes every message code from 0 up to MSG_END - 1, which covers all of these
	 * codes.
	 */
	public static final int MSG_START_PREVIEW_DONE = 1;
	public static final int MSG_OPEN_CAMERA_DONE = 2;
	public static final int MSG_OPEN_CAMERA_FAIL = 3;
	public static final int MSG_CAMERA_DISABLE = 4;
	public static final int MSG_CAMERA_CLOSED = 5;
	public static final int MSG_FLASH_CLOSED = 6;
	public static final int MSG_FLASH_OPENED = 7;
	public static final int MSG_SWITCH_CAMERA_START_ANIMATION = 8;
	public static final int MSG_SIZE_CONFIRMED = 9;
	public static final int MSG_OPEN_CAMERA_PRE_OPEN = 10;

	// The current state of the camera
	public final static int STATE_IDLE = 256;
	public final static int STATE_FOCUSING = 257;
	public final static int STATE_OPEN_DONE = 258;
	public final static int STATE_OPEN_FAIL = 259;
	public final static int STATE_DISABLED = 260;
	public final static int STATE_CLOSED = 261;
	public final static int STATE_PREVIEW_STOPPED = 262;
	public final static int STATE_PREVIEW_STARTED = 263;
	/**
	 * startPreview sets STATE_PREVIEW_STARTED, stopPreview and closeCameraDevice set
	 * STATE_PREVIEW_STOPPED; stopPreview and closeCamera skip device calls while the state is
	 * already STATE_PREVIEW_STOPPED.
	 */
	private int state = STATE_DISABLED;

	public final static int CAMERA_MODE_SHORT = 100;
	public final static int CAMERA_MODE_LONG = 101;

	/**
	 * A ConditionVariable stays open once opened, so if a surface arrives before the open thread
	 * reaches its wait, block returns at once.
	 */
	private ConditionVariable surfaceReady = new ConditionVariable();

	private boolean frontCamera = false;
	private int cameraId;

	private boolean flashOpen = false;

	private CameraAgent.CameraProxy cameraDevice;
	private Camera.Parameters parameters;
	private SurfaceTexture surfaceTexture;
	private SurfaceHolder surfaceHolder;
	private OpenCameraThread openThread;

	private int viewWidth;
	private int viewHeight;
	private boolean previewing = false;

	private int displayRotation = 0;
	private int mOrientation = 0;

	private boolean previewCallbackEnabled = true;

	public static final int CLEAR_SCREEN_DELAY = 3;
	/**
	 * Bit flags tested by applyParameters: FIRST_TIME_INIT is bit value 2 and SETUP_PREVIEW bit
	 * value 1.
	 */
	public static final int FIRST_TIME_INIT = 2;
	public static final int SWITCH_CAMERA = 5;
	public static final int SETUP_PREVIEW = 1;
	/**
	 * Upper bound of the message-code loop in closeCamera.
	 */
	public static final int MSG_END = 16;

	/**
	 * width and height are the view size used to pick a preview size; cb decides whether preview
	 * frames reach the listener.
	 */
	public CameraController(Context context, ICameraListener listener,
			int width, int height, boolean cb) {
		mContext = context;
		this.listener = listener;
		viewWidth = width;
		viewHeight = height;
		previewCallbackEnabled = cb;
		sharedData = new SharedCameraData();
		handler = new CameraHandler(this, Looper.getMainLooper());
	}

	@Override
	public boolean openCamera(boolean isFrontCamera) {
		if (!isCameraSupported()) {
			return false;
		}

		frontCamera = isFrontCamera;
		if (frontCamera) {
			cameraId = CameraManager.getInstance().getFrontCameraId();
		} else {
			cameraId = CameraManager.getInstance().getBackCameraId();
		}

		sharedData.cameraId = cameraId;
		sharedData.frontCamera = frontCamera;

		openThread = new OpenCameraThread();
		openThread.start();
		return true;
	}

	@Override
	public void setSurfaceTexture(SurfaceTexture surfaceHolder) {
		surfaceTexture = surfaceHolder;
		surfaceReady.open();
	}

	@Override
	public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
		surfaceReady.open();
	}

	@Override
	public Camera getCamera() {
		return cameraDevice.getCamera();
	}

	@Override
	public boolean closeCamera() {

		// Cancelling and joining first means the thread can no longer assign cameraDevice after it
		// is closed below.
		try {
			if (openThread != null) {
				openThread.cancel();
				openThread.join();
				openThread = null;
				state = STATE_IDLE;
				// cancel opened surfaceReady; it stays open only once a surface has been supplied.
				surfaceReady.close();
				if (surfaceTexture != null || surfaceHolder != null) {
					surfaceReady.open();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Autofocus is cancelled only while preview is running.
		if( cameraDevice!=null && state != STATE_PREVIEW_STOPPED ){
			cameraDevice.cancelAutoFocus();
		}
		stopPreview();
		closeCameraDevice();

		flashOpen = false;

		if (listener != null) {
			listener.onFlashClosed();
		}

		// Drops pending notifications so the listener hears nothing about an open or preview that
		// has already been closed.
		for (int i = 0; i < MSG_END; i++) {
			if (handler != null) {
				handler.removeMessages(i);
			}
		}
		return true;
	}

	@Override
	public boolean switchCamera() {
		// Unlike openCamera this runs synchronously on the caller's thread, opens the device
		// directly and reuses whatever surface was set earlier instead of waiting on surfaceReady.
		frontCamera = !frontCamera;
		Log.d("capture-debug", "switchCamera isFrontCamera" + frontCamera);
		if (frontCamera) {
			cameraId = CameraManager.getInstance().getFrontCameraId();
			// The front camera gets no torch, since openFlash refuses it, so a lit flash is
			// reported closed.
			if (listener != null && flashOpen) {
				flashOpen = false;
				listener.onFlashClosed();
			}
		} else {
			cameraId = CameraManager.getInstance().getBackCameraId();
		}

		sharedData.frontCamera = frontCamera;
		sharedData.cameraId = cameraId;

		closeCameraDevice();
		try {
			cameraDevice = CameraManager.getInstance().openDevice(cameraId);
			parameters = cameraDevice.getParameters();
		} catch (CameraException e) {
			if (listener != null) {
				listener.onError(8454402,
						"相机硬件异常：" + e.getMessage());
			}
			return false;
		}

		refreshParameters();

		startPreview();
		state = STATE_IDLE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Starts the mirror animation
			handler.sendEmptyMessage(MSG_SWITCH_CAMERA_START_ANIMATION);
		}
		if (listener != null) {
			listener.onCameraSwitched(frontCamera);
		}
		return true;
	}

	@Override
	public int getCameraState() {
		return state;
	}

	@Override
	public int getPreviewDegree() {
		return sharedData.previewDegrees;
	}

	// -------- Camera hardware support --------

	@Override
	public boolean isCameraSupported() {
		return mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	@Override
	public boolean isFrontCameraSupported() {
		int number = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Stops at the first front-facing camera; with zero cameras the loop does not run and the
		// result is false.
		for (int i = 0; i < number; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean checkCameraPermission() {
		return mContext.getPackageManager().checkPermission(
				Manifest.permission.CAMERA, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	// Starts autofocus; the given point is not used
	@Override
	public boolean focus(float x, float y) {
		startAutoFocus();

		return false;
	}

	private void startAutoFocus() {
		// The callback cancels focus as soon as a result arrives, whether focusing succeeded or
		// not.
		cameraDevice.autoFocus(new AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if( cameraDevice != null) {
					cameraDevice.cancelAutoFocus();
				}
			}
		});
	}

	@Override
	public boolean zoom(int zoomValue) {
		if (cameraDevice != null && parameters != null) {
			// zoomValue is not range-checked here; getMaxZoom gives the upper bound.
			// FIRST_TIME_INIT makes applyParameters rerun configureParameters, so size, fps and
			// focus settings are pushed again along with the zoom.
			parameters.setZoom(zoomValue);
			applyParameters(FIRST_TIME_INIT);
		} else {
			return false;
		}
		return true;
	}

	public int getMaxZoom() {
		int maxZoom = 0;
		if (cameraDevice != null) {
			// This local shadows the field; the cached field is the fallback when the device
			// returns null.
			Camera.Parameters parameters = cameraDevice.getParameters();
			if (parameters == null) {
				maxZoom = this.parameters.getMaxZoom();
			} else {
				maxZoom = parameters.getMaxZoom();
			}
		}
		return maxZoom;
	}

	@Override
	public boolean takePhoto() {
		// Only the fourth argument, the JPEG callback, is given; shutter, raw and postview are
		// null.
		cameraDevice.takePicture(null, null, null, pictureCallback);
		return true;
	}


	@Override
	public boolean openFlash() {
		if (frontCamera || cameraDevice == null || parameters == null) {
			return false;
		}
		// Torch mode keeps the light on continuously rather than firing only at capture.
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		applyParameters(FIRST_TIME_INIT);
		flashOpen = true;
		handler.sendEmptyMessage(MSG_FLASH_OPENED);
		return true;
	}

	@Override
	public boolean closeFlash() {
		if (cameraDevice != null && parameters != null) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			applyParameters(FIRST_TIME_INIT);
			flashOpen = false;
			handler.sendEmptyMessage(MSG_FLASH_CLOSED);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean isFlashOpen() {
		return flashOpen;
	}

	@Override
	public boolean isCameraFront() {
		return frontCamera;
	}

	@Override
	public boolean isFlashSupported() {
		return mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
	}

	@Override
	public void release() {
		Log.d("capture-debug", "camera release");
		// The handler is released and cleared first so no queued message reaches the listener
		// during teardown.
		if (handler != null) {
			handler.release();
			handler = null;
		}

		// The open thread is cancelled and joined before the device is released, as in closeCamera.
		try {
			if (openThread != null) {
				openThread.cancel();
				openThread.join();
				openThread = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (cameraDevice != null) {
			cameraDevice.release();
			cameraDevice = null;
		}

		CameraManager.getInstance().release();
		listener = null;
		mContext = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
        // Width, height and degrees come from sharedData as set by configureParameters and
        // updateDisplayRotation; frame data is NV21 because startPreview sets that format.
        if(listener != null){
            listener.onPreviewFrame(data, sharedData.previewWidth, sharedData.previewHeight, sharedData.previewDegrees, sharedData.frontCamera);
        }
	}

	@Override
	public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
	}

	private void refreshParameters() {
		cameraDevice.getParameters();
	}

	private void startPreview() {
		if (cameraDevice != null) {
			cameraDevice.setErrorCallback(new Camera.ErrorCallback() {
				@Override
				public void onError(int i, Camera camera) {
					if (listener != null) {
						listener.onError(8454401,
								"相机代理异常：" + i);
					}
				}
			});

			if (state == STATE_PREVIEW_STOPPED) {
				stopPreview();
			}

			parameters.setPreviewFormat(ImageFormat.NV21);
			// Rotation must be known before applyParameters, because configureParameters passes
			// mOrientation to size selection.
			updateDisplayRotation();

			// -1 has every bit set, so both flag tests in applyParameters pass and
			// configureParameters runs twice before the final setParameters.
			applyParameters(-1);
			cameraDevice.setDisplayOrientation(mOrientation);

			if (surfaceTexture != null) {
				cameraDevice.setPreviewTexture(surfaceTexture);
			}
			if (surfaceHolder != null) {
				Log.d("capture-debug", "setPreviewDisplay mSurfaceHolder");
				cameraDevice.setPreviewDisplay(surfaceHolder);
			}

			if (cameraMode == CAMERA_MODE_SHORT) {
				if (previewCallbackEnabled) {
					cameraDevice.setPreviewCallback(this);
				}

				if (parameters != null) {
					parameters.getPreviewSize();
				}

			}
			cameraDevice.setZoomChangeListener(this);
			cameraDevice.startPreview();

			// Autofocus starts automatically only for the back camera.
			if( cameraId == CameraManager.getInstance().getBackCameraId() ){
				startAutoFocus();
			}

			previewing = true;
			state = STATE_PREVIEW_STARTED;

			// Sent after parameters are applied, so the listener receives the size actually
			// configured.
			handler.sendEmptyMessage(MSG_SIZE_CONFIRMED);
		}
	}

	private void stopPreview() {
		if (cameraDevice != null && state != STATE_PREVIEW_STOPPED) {
			cameraDevice.stopPreview();
		}
		previewing = false;
		state = STATE_PREVIEW_STOPPED;
	}

	// Thread to execute openCamera in background.
	private class OpenCameraThread extends Thread {
		/**
		 * Volatile so that a cancel from the caller's thread is seen by run.
		 */
		private volatile boolean cancelled;

		public void cancel() {
			cancelled = true;
			interrupt();
			// surfaceReady.block() ignores the interrupt, so the wait for a surface is woken here.
			surfaceReady.open();
		}

		@Override
		public void run() {
			try {
				if (cancelled) {
					return;
				}
				// open camera device
				cameraDevice = CameraManager.getInstance().openDevice(cameraId);
				// Cancellation is checked after each blocking step; a cancel during openDevice
				// takes effect once it returns, leaving cameraDevice assigned for closeCamera to
				// close.
				if (cancelled) {
					return;
				}

				parameters = cameraDevice.getParameters();
				refreshParameters();
				if (cancelled) {
					return;
				}

				applyParameters(-1);
				// Sent before the wait, while the device is open but has no preview surface yet.
				handler.sendEmptyMessage(MSG_OPEN_CAMERA_PRE_OPEN);

				// This waits until setSurfaceTexture or setSurfaceHolder has supplied a surface, or
				// until cancel wakes it.
				surfaceReady.block();
				if (cancelled) {
					return;
				}

				// Preview starts on this background thread; the listener learns of it only through
				// the three messages below.
				startPreview();
				handler.sendEmptyMessage(MSG_OPEN_CAMERA_DONE);
				handler.sendEmptyMessage(MSG_START_PREVIEW_DONE);
				handler.sendEmptyMessage(MSG_CHECK_DISPLAY_ROTATION);

			} catch (Exception e) {
				// Any exception, including a CameraException from openDevice, becomes
				// MSG_OPEN_CAMERA_FAIL; the null check covers a handler already cleared by
				// release.
				e.printStackTrace();
				if (handler != null) {
					handler.sendEmptyMessage(MSG_OPEN_CAMERA_FAIL);
				}
			}
		}
	}

	// Update display rotation information.
	private void updateDisplayRotation() {
		displayRotation = CameraUtil.getDisplayRotation((Activity) mContext);
		mOrientation = CameraUtil
				.getDisplayOrientation(displayRotation, cameraId);
		// Example: display rotation 0, front camera, mOrientation 270 gives (270 + 180) % 360 =
		// 90, while the back camera keeps 270. At rotation 90 or 270 both facings use
		// mOrientation.
		if (displayRotation == 0 || displayRotation == 180) {
			sharedData.previewDegrees = frontCamera ? (mOrientation + 180) % 360
					: mOrientation;
		} else {
			sharedData.previewDegrees = frontCamera ? mOrientation % 360
					: mOrientation;
		}

		Log.d("capture-debug", "mRotation=" + displayRotation + " mOrientation="
				+ mOrientation + " sharedData.previewDegrees="
				+ sharedData.previewDegrees + " isFrontCamera" + frontCamera);
	}

	private void closeCameraDevice() {
		if (cameraDevice != null) {
			// Callbacks are detached before the CameraManager release so that no frame, zoom or
			// error callback reaches this controller afterwards.
			cameraDevice.setPreviewCallbackWithBuffer(null);
			cameraDevice.setZoomChangeListener(null);
			cameraDevice.setErrorCallback(null);

			CameraManager.getInstance().release();
			cameraDevice = null;
			state = STATE_PREVIEW_STOPPED;

			if (listener != null) {
				listener.onCameraClosed(frontCamera);
			}
		}
	}

	private void applyParameters(int mode) {
		// With FIRST_TIME_INIT (2) only this test passes and configuration runs once; with -1 both
		// tests pass.
		if ((mode & FIRST_TIME_INIT) != 0) {
			configureParameters();
		}

		if ((mode & SETUP_PREVIEW) != 0) {
			configureParameters();
		}

		// Parameters are pushed even when no flag matched, for example with mode 0.
		if (cameraDevice != null) {
			cameraDevice.setParameters(parameters);
		}
	}

	private void configureParameters() {
		if (parameters == null) {
			return;
		}

		List<int[]> fpsRanges = null;
		// If the fps query throws, getOptimalPreviewFps receives null; a non-null result supplies
		// the minimum and maximum as elements 0 and 1.
		try {
			fpsRanges = parameters.getSupportedPreviewFpsRange();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int[] fpsArr = CameraUtil.getOptimalPreviewFps(fpsRanges);
		if (fpsArr != null) {
			parameters.setPreviewFpsRange(fpsArr[0], fpsArr[1]);
		}

		List<Size> localSizes = parameters.getSupportedPreviewSizes();
		List<Size> pictureSizes = parameters.getSupportedPictureSizes();

		Size optimalSize = null;
		if (cameraMode == CAMERA_MODE_SHORT) {
			optimalSize = CameraUtil.getOptimalPreviewSizeMars((Activity) mContext,
					mOrientation, localSizes, viewWidth, viewHeight);
		} else if (cameraMode == CAMERA_MODE_LONG) {
			optimalSize = CameraUtil.getOptimalPreviewSizeMercury((Activity) mContext,
					localSizes,
					parameters.getPreferredPreviewSizeForVideo(), cameraId);
		}
		if( optimalSize != null && listener != null ){
			listener.onGetCameraOptimalSize(optimalSize.width, optimalSize.height);
		}

		Size originalSize = parameters.getPreviewSize();

		// The preview size is rewritten only when the chosen size differs from the current one.
		if (optimalSize != null && !originalSize.equals(optimalSize)) {
			parameters.setPreviewSize(optimalSize.width, optimalSize.height);
		}

		// The picture size is chosen to match the chosen preview size.
		Size optimalPictureSize = CameraUtil.getOptimalSize(pictureSizes,
				optimalSize.width, optimalSize.height);
		if (optimalPictureSize != null) {
			parameters.setPictureSize(optimalPictureSize.width,
					optimalPictureSize.height);
		}

		try {
			// These are the dimensions later sent with each frame and with MSG_SIZE_CONFIRMED.
			sharedData.previewWidth = optimalSize.width;
			sharedData.previewHeight = optimalSize.height;
			CamcorderUtil.setFocusModeForCamera(parameters);
			CamcorderUtil.setWhiteBalance(parameters);
			CamcorderUtil.setVideoStabilization(parameters);
			CamcorderUtil.setVideoMode(parameters, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Setting then re-reading keeps the field equal to the values the device actually
		// accepted.
		cameraDevice.setParameters(parameters);
		parameters = cameraDevice.getParameters();
	}

	private class CameraHandler extends MemorySafetyHandler<CameraController> {

		public CameraHandler(CameraController controller, Looper looper) {
			super(controller, looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CameraController controller = mOperatedEntityReference.get();
			// A message is dropped when the controller reference returns null or release has
			// cleared the listener.
			if (controller == null || controller.listener == null) {
				return;
			}

			switch (msg.what) {
			case CameraController.MSG_START_PREVIEW_DONE:
				// Facing, flash and size values are read from the outer instance's fields at
				// delivery time, not from the message.
				controller.listener.onCameraPreviewed(frontCamera);
				break;

			case CameraController.MSG_OPEN_CAMERA_DONE:
				controller.listener.onCameraOpened(frontCamera);
				if (flashOpen) {
					controller.listener.onFlashOpened();
				} else {
					controller.listener.onFlashClosed();
				}
				break;

			case CameraController.MSG_OPEN_CAMERA_FAIL:
				controller.listener.onError(8454400,
						"相机OpenGL开启失败");
				break;

			case CameraController.MSG_CAMERA_DISABLE:
				controller.listener.onError(8454400,
						"相机不可用");
				break;

			case CameraController.MSG_CAMERA_CLOSED:
				controller.listener.onCameraClosed(frontCamera);
				break;

			case CameraController.MSG_FLASH_CLOSED:
				controller.listener.onFlashClosed();
				break;

			case CameraController.MSG_FLASH_OPENED:
				controller.listener.onFlashOpened();
				break;

			case CameraController.MSG_SIZE_CONFIRMED:
				controller.listener.onPreviewSizeConfirmed(
						sharedData.previewWidth, sharedData.previewHeight,
						sharedData.previewDegrees);
				break;

			case CameraController.MSG_OPEN_CAMERA_PRE_OPEN:
				controller.listener.onCameraPreOpen();
				break;

			}
		}
	}

	/**
	 * The Camera API stops preview once a picture is taken, so the callback restarts it after
	 * passing the JPEG bytes and current preview degrees to the listener.
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			listener.onTakenPhoto(data, sharedData.previewDegrees);
			cameraDevice.startPreview();
		}
	};

}
