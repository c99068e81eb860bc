/*
 * Plays one url through the shared local caching proxy in a WPlayerVideoView. The progress bar's
 * primary value is playback percent and its secondary value is cache or buffer percent. After view
 * injection, checkCachedState sets up the proxy, player kind and listeners, then startVideo swaps
 * the url for its proxy url and starts playback. onResume takes a wake lock and starts a 500 ms
 * progress loop, which onPause stops. onDestroy uses the static mBackPressed flag to either hand
 * playback to the background or stop and release the player.
 */
package com.zenvelor.playerwrapper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zenvelor.videocache.CacheListener;
import com.zenvelor.videocache.HttpProxyCacheServer;
import com.dortefen.wplayer.api.WBPlayerPresenter;
import com.dortefen.wplayer.player.IMediaPlayer;
import com.dortefen.wplayer.widget.WPlayerVideoView;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.SeekBarTouchStop;
import org.androidannotations.annotations.ViewById;

@EFragment(resName = "fragment_video")
public class VideoFragment extends Fragment implements CacheListener{

	private final static String LOG_TAG = "VideoFragment";
	/**
	 * Url that the Video-based build overload passes in place of a caller url.
	 */
	private static final String DEMO_VIDEO_URL = "https://cdn.example/test/20170901.mp4";
	/**
	 * This flag is static and shared by every instance. It is set back to false when a
	 * fragment's views are injected.
	 */
	public static boolean mBackPressed = false;
	private App appInstance;


	/**
	 * 视频截图动作相关
	 */
	private ImageView mCoverImageView; // 视频暂停播放时显示截图的控件

	/**
	 * A new lock is acquired on each resume and released on the matching pause.
	 */
	private PowerManager.WakeLock mWakeLock;

	private PowerManager pManager;


	/**
	 * Null when the builder did not set it, as in the five-argument build, and onBackPressed
	 * treats null like false.
	 */
	@FragmentArg
	Boolean exitDialog;

	@FragmentArg
	Boolean quickQuit;

	private Bitmap mFullPauseBitmap;


	@FragmentArg
	String cachePath;

	@ViewById
	WPlayerVideoView videoView;

	@ViewById
	LinearLayout llloading;

	@ViewById
	ProgressBar progressBar;

	@ViewById
	ImageButton playBtn;

	@ViewById
	ImageButton viewOut;

	@ViewById
	ImageView cacheStatusImageView;

	@FragmentArg
	Boolean useMediacodec;

    @FragmentArg
	String url;

	/**
	 * Becomes the proxy's cache flag; when false, the secondary progress follows the player's
	 * buffer percentage.
	 */
	@FragmentArg
	boolean isUserCache;
	/**
	 * Player kind handed to the view; kind 2 also needs WBPlayerPresenter set up in
	 * checkCachedState.
	 */
	@FragmentArg
	int player;

	/**
	 * Created in startVideo, so it stays null until then; the loading helpers post view changes
	 * through it.
	 */
	private Handler mHandler;
	private HttpProxyCacheServer proxy;
	private WBPlayerPresenter mWBPlayerPresenter = null;

	String proxyUrl;
	/**
	 * Checked once in checkCachedState against the original url; later cache progress does not
	 * change it.
	 */
	private boolean fullyCached = false;//判断视频是否已经缓存过

	private final VideoProgressUpdater updater = new VideoProgressUpdater();
	/**
	 * Position restored in onPrepared; the seek happens only when it is above zero and the url was
	 * fully cached at setup.
	 */
	private int position = 0;
	/**
	 * Built on the first playback error and reused, so repeated errors show the same dialog;
	 * onDestroy dismisses and clears it.
	 */
	private AlertDialog mPlayerErrorDialog = null;

	/**
	 * Plays the fixed demo url and uses the given video only for its cache file path.
	 */
	public static Fragment build(Context context, Video video, int player, boolean isCached,boolean quickQuit, boolean exitDialog, boolean useMediacodec) {
		return build(DEMO_VIDEO_URL, video.getCacheFile(context).getAbsolutePath(), player, isCached, quickQuit,exitDialog, useMediacodec);
	}

	/**
	 * Leaves exitDialog and useMediacodec unset, so both arrive as null.
	 */
	public static Fragment build(String url, String cachePath, int player, boolean isCached, boolean quickQuit) {
		return VideoFragment_.builder().player(player).isUserCache(isCached).url(url).cachePath(cachePath). quickQuit(quickQuit).build();
	}

	public static Fragment build(String url, String cachePath, int player, boolean isCached, boolean quickQuit, boolean exitDialog, boolean useMediacodec) {
		return VideoFragment_.builder().player(player).isUserCache(isCached).url(url).cachePath(cachePath). quickQuit(quickQuit).exitDialog(exitDialog).useMediacodec(useMediacodec).build();
	}

	/**
	 * Setup must come before startVideo, which sets the path and starts playback once the player
	 * kind and listeners are in place.
	 */
	@AfterViews
	void afterViewInjected() {
		mBackPressed = false;
		checkCachedState();

		startVideo();
	}

	public void onBackPressed() {

		// Asks for confirmation only when exit dialogs are on, the view exists and a video is
		// playing; otherwise the activity closes at once.
		if (Boolean.TRUE.equals(exitDialog) && videoView != null  && videoView.isPlaying())
		{
			if (!quickQuit) {
				videoView.pause();
			}
			playBtn.setImageResource(R.drawable.play);

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("视频正在播放，是否需要退出观看？");

			// Setting the flag makes onDestroy stop and release the player instead of moving it to
			// the background.
			dialog.setPositiveButton("退出", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					VideoFragment.mBackPressed=true;
					getActivity().finish();
				}
			});

			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					videoView.start();
					playBtn.setImageResource(R.drawable.pause);
				}
			});

			dialog.create().show();


		}
		else {
			VideoFragment.mBackPressed=true;
			if(getActivity()!=null){
				getActivity().finish();
			}

		}

	}

	private void showLoading() {
		// Posting to the handler made in startVideo runs the view change on the thread that
		// created that handler, whatever thread the info callback used.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				llloading.setVisibility(View.VISIBLE);
			}
		});

	}

	private void hideLoading() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				llloading.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void checkCachedState() {
		// The flag must be set before getProxy, since App reads it only when the proxy is first
		// built.
		App.setIsCache(isUserCache);
		proxy = App.getProxy(getActivity());
		fullyCached = proxy.isCached(url);
		setCachedState(fullyCached);
		progressBar.setMax(100);
		if (fullyCached) {
			progressBar.setSecondaryProgress(100);
		}
		videoView.setIsUseBuffing(true, 15 * 1024 * 1024);
		videoView.setIsLive(false);
		videoView.setPlayer(player);
		//设置是否使用mediacodec播放
		Log.d(LOG_TAG,"checkCachedState, useMediacodec:"+useMediacodec);
		videoView.setUserMeidacodec(Boolean.TRUE.equals(useMediacodec));
		videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
				if (position > 0 && fullyCached) {
					mp.seekTo(position);
				}
				mp.start();
			}
		});
		// Returning true marks the error handled; the shared dialog then offers only closing the
		// activity.
		videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				showDialog();
				return true;
			}
		});
		videoView.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(IMediaPlayer mp, int percent) {
				Log.d("NYF", "onBufferingUpdate percent:" + percent);
			}
		});
		// Playback loops: on completion it seeks to 0, restarts and shows the pause icon.
		videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer mp) {
				videoView.seekTo(0);
				videoView.start();
				playBtn.setImageResource(R.drawable.pause);
			}
		});

		// UnsatisfiedLinkError means the native library for this player kind could not be linked,
		// so a dialog says so and closes the activity.
		if (videoView.getPlayer() == 2) {
			try {
				// 该内核需要先初始化WBPlayerPresenter
                mWBPlayerPresenter = new WBPlayerPresenter(getActivity());
				Log.d("VERSION","VERSION:"+mWBPlayerPresenter.getAppVersionName(getActivity()));
				mWBPlayerPresenter.initPlayer();
			} catch (UnsatisfiedLinkError e) {
				showErrorDialoag();
			}
		}
	}

	private void showErrorDialoag() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("你选择的方式wplayer需要so动态库，请重新换带有so的aar包或者选择别的player方式！");

		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				getActivity().finish();
			}
		});

		dialog.create().show();
	}

	private void showDialog(){
		if(mPlayerErrorDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("播放出错").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			mPlayerErrorDialog = builder.create();
		}
		mPlayerErrorDialog.show();
	}

	private void startVideo() {
		viewOut.setImageResource(R.drawable.min_screen);
		mHandler = new Handler();


		// Same process-wide proxy as the field; registering by url feeds onCacheAvailable, and the
		// player reads the proxy url, not the original.
		HttpProxyCacheServer proxy = App.getProxy(getActivity());
		proxy.registerCacheListener(this, url);
		proxyUrl = proxy.getProxyUrl(url);


		Log.d(LOG_TAG, "Use proxy url " + proxyUrl + " instead of original url " + url);
		videoView.setVideoPath(proxyUrl);
		videoView.start();
		videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
				Log.i(LOG_TAG, "arg1:" + what);
				// Only buffering start and end change the UI: start shows loading and the play
				// icon, and end hides loading, restarts playback and shows the pause icon. The
				// other cases are only logged, and every code returns true.
				switch (what) {
				case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
					Log.i(LOG_TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
					break;
				case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
					Log.i(LOG_TAG, "MEDIA_INFO_VIDEO_RENDERING_START:");
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					Log.i(LOG_TAG, "MEDIA_INFO_BUFFERING_START:");
					showLoading();
					playBtn.setImageResource(R.drawable.play);
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					Log.i(LOG_TAG, "MEDIA_INFO_BUFFERING_END:");
					hideLoading();

					videoView.start();
					playBtn.setImageResource(R.drawable.pause);
					break;
				case 703:
					Log.i(LOG_TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
					break;
				case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
					Log.i(LOG_TAG, "MEDIA_INFO_BAD_INTERLEAVING:");
					break;
				case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
					Log.i(LOG_TAG, "MEDIA_INFO_NOT_SEEKABLE:");
					break;
				case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
					Log.i(LOG_TAG, "MEDIA_INFO_METADATA_UPDATE:");
					break;
				case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
					Log.e(LOG_TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
					break;
				case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
					Log.e(LOG_TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
					break;
				case 10001:
					Log.e(LOG_TAG, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
					break;
				case 10002:
					Log.e(LOG_TAG, "MEDIA_INFO_AUDIO_RENDERING_START:");
					break;
                default:
                	break;
				}
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		pManager = ((PowerManager) this.getActivity().getSystemService(getActivity().POWER_SERVICE));
		mWakeLock = this.pManager.newWakeLock(536870922, "SCREEN");
		mWakeLock.acquire();
		// Resumes playback and restarts the progress loop, paired with the stop in onPause so one
		// loop runs while resumed.
		videoView.start();
		updater.start();

	}

	@Override
	public void onPause() {
		super.onPause();
		// With quick quit on, playback continues while paused, including behind the exit dialog;
		// only the progress loop stops and the lock is released.
		if (!quickQuit) {
			videoView.pause();
		}
		updater.stop();

		if (mWakeLock != null) {
			this.mWakeLock.release();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches from cache callbacks and shuts the proxy down for this url before the player is
		// handled.
		App.getProxy(getActivity()).unregisterCacheListener(this);
		App.getProxy(getActivity()).shutdown(url);

		//videoView为空时只释放播放器和对话框
		if (videoView == null) {
			endPlayerNative();
			dismissDialog();
			Log.e(LOG_TAG, "onDestroy, videoView == null, endPlayerNative, return.");
		} else if (!mBackPressed && videoView.isBackgroundPlayEnabled()) {
			//未按返回键且后台播放开启时进入后台播放
			videoView.enterBackground();
		} else {
			// Full teardown when leaving by back press or with background play off: stop, release,
			// end background play, then free the native presenter and the error dialog.
			Log.d(LOG_TAG, "stopPlayback begin");
			videoView.stopPlayback();
			Log.d(LOG_TAG, "stopPlayback end");
			videoView.release(true);
			Log.d(LOG_TAG, "release end");
			videoView.stopBackgroundPlay();
			Log.d(LOG_TAG, "stopBackgroundPlay end");

			endPlayerNative();
			dismissDialog();
		}
	}

	private void endPlayerNative(){
		if (mWBPlayerPresenter != null) {
			mWBPlayerPresenter.onEndPlayerNative();
		}
	}

	private void dismissDialog(){
		if(mPlayerErrorDialog != null){
			mPlayerErrorDialog.dismiss();
			mPlayerErrorDialog = null;
		}
	}

	@Override
	public void onCacheAvailable(File file, String url, int percentsAvailable) {
		// Cache percent goes straight to the secondary bar, whose max is 100; a value of 100 marks
		// the url as fully cached.
		progressBar.setSecondaryProgress(percentsAvailable);
		setCachedState(percentsAvailable == 100);
		Log.d(LOG_TAG,
				String.format("onCacheAvailable. percents: %d, file: %s, url: %s", percentsAvailable, file, url));
		Log.d("test123",
				String.format("use proxy onCacheAvailable. percents: %d, file: %s, url: %s", percentsAvailable, file, url));

	}

	private void updateVideoProgress() {

		int currentPosition = videoView.getCurrentPosition();
		int duration = videoView.getDuration();
		// Example: position 30000 with duration 120000 gives 25. A duration of 0 gives 0.
		int videoProgress = duration > 0 ? currentPosition * 100 / duration : 0;
		Log.d("test123","updateVideoProgress videoProgress:"+videoProgress+"---currentPosition:"+currentPosition+"--videoProgress:"+videoProgress);
		progressBar.setProgress(videoProgress);
		if (!isUserCache) {
			int percentsAvailable = videoView.getBufferPercentage();
			progressBar.setSecondaryProgress(percentsAvailable);
			Log.d("test123","not proxy updateVideoProgress onCacheAvailable percents::"+percentsAvailable);
		}

		Log.d("NYF", "updateVideoProgress videoProgress:" + videoProgress);
	}

	@SeekBarTouchStop(resName = "progressBar")
	void seekVideo() {
		// Maps bar percent back to time: progress 25 on a 120000 duration gives 120000 * 25 / 100
		// = 30000.
		int videoPosition = videoView.getDuration() * progressBar.getProgress() / 100;
		videoView.seekTo(videoPosition);
	}

	@Click(resName = "playBtn")
	void playClick() {
		if (videoView.isPlaying()) {
			videoView.pause();
			playBtn.setImageResource(R.drawable.play);
		} else {
			videoView.start();
			playBtn.setImageResource(R.drawable.pause);
		}
	}

	// 视频暂停时用截图覆盖视频画面
	protected void showPauseCover() {
		try {
			// Shown only while paused and only with a live, unrecycled bitmap; the texture view's
			// rotation is copied so the still lines up, and any exception is printed and ignored.
			if(videoView.isPaused()){
				if (mFullPauseBitmap != null && !mFullPauseBitmap.isRecycled()) {
					mCoverImageView.setRotation(videoView.getTextureView().getRotation());
					mCoverImageView.setImageBitmap(mFullPauseBitmap);
					mCoverImageView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Click(resName = "viewOut")
	public void OnFullScreenClick() {
		// Flips the requested orientation from the current one, so portrait asks for landscape and
		// landscape asks for portrait, and the icon changes to match.
		Configuration cf = getResources().getConfiguration();
		if (cf.orientation == cf.ORIENTATION_PORTRAIT) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			viewOut.setImageResource(R.drawable.full_screen);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			viewOut.setImageResource(R.drawable.min_screen);
		}
	}

	private void setCachedState(boolean cached) {

	}
	/**
	 * Polling loop on message 0: start sends it at once, each handling updates progress and
	 * schedules the next one in 500 ms, and stop removes the pending one to end the loop.
	 */
	private final class VideoProgressUpdater extends Handler {

		public void start() {
			sendEmptyMessage(0);
		}

		public void stop() {
			removeMessages(0);
		}

		@Override
		public void handleMessage(Message msg) {
			updateVideoProgress();
			sendEmptyMessageDelayed(0, 500);
		}
	}
}
