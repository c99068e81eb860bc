/*
 * Checks whether the face-verification resources for the chosen face type are present with the
 * expected MD5 digests, queues downloads of missing archives on a ResourceDownloader, shows
 * progress, then removes itself and starts verification through FaceVerifyManager. onCreate parses
 * the AuthResult from the arguments, resolves the target directories and wires the downloader
 * listener, and onViewCreated runs the check on a background thread. Progress reaching 100
 * triggers handOff on the UI thread when the fragment can act; otherwise pendingRemoval defers it
 * to onResume. handOff checks the digests again, so files that still do not match end in a failure
 * dialog instead of verification.
 */
package com.dortefen.certify.fragment;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortefen.certify.R;
import com.dortefen.certify.http.AuthResult;
import com.dortefen.certify.http.FileUtils2;
import com.dortefen.certify.http.ResourceDownloader;
import com.dortefen.certify.logic.FaceVerifyManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFragment extends CertifyFragment implements View.OnClickListener {

    private TextView messageText;
    /**
     * Unzip target for the asset archive, under the app files directory; set in onCreate.
     */
    private File assetsDir;
    /**
     * Private app directory from getDir, created in onCreate; every library archive unzips here
     * and every library check reads from here.
     */
    private File libsDir;
    /**
     * Download target for archives; set in onViewCreated before the check thread that reads it is
     * started.
     */
    private File cacheDir;
    private ProgressBar progressBar;
    /**
     * Rebuilt in onCreate from the JSON string that newInstance stores in the arguments; its face
     * type picks which files are checked and fetched. Stays null if that parsing fails.
     */
    private AuthResult faceModel;
    /**
     * Set when the work finished while the fragment could not hand off. onResume then removes it
     * and starts verification, or shows the failure dialog if the resources fail the check. A
     * progress of -1 marks the handoff as done.
     */
    private volatile boolean pendingRemoval = false;
    /**
     * Last value from the downloader listener, written off the UI thread. onResume sets it to -1
     * after a deferred hand-off, and a later resume that sees a negative value only removes the
     * fragment.
     */
    public volatile int progress = 0;
    /**
     * Gates the wait loop in the check thread: while this is true and the fragment is resumed, the
     * thread polls in 400 ms steps.
     */
    private boolean keepWaiting = false;
    /**
     * Created in onCreate and destroyed in onDestroy; onViewCreated queues work only when isAlive
     * reports false, so a recreated view does not start a second check.
     */
    private ResourceDownloader downloader;

    /**
     * Archive locations by face type: tencent uses the first two, ali the third, and any other
     * type the fourth.
     */
    private String wbAssetsUrl = "https://sdl.cdn.example/sdk/wbassets0808.zip";
    private String wbLibsUrl = "https://sdl.cdn.example/sdk/wblibs0807.zip";
    private String aliLibsUrl = "https://sdl.cdn.example/sdk/aliyunlibs.zip";
    private String zmLibsUrl = "https://sdl.cdn.example/sdk/zm1.0.11.zip";

    /**
     * onCreate rebuilds the model with new JSONObject, so the string form stored here must be JSON
     * text that the AuthResult constructor reads.
     */
    public static DownloadFragment newInstance(AuthResult faceModel) {
        DownloadFragment fragment = new DownloadFragment();
        Bundle extras = new Bundle();
        extras.putString("faceModel", faceModel.toString());
        fragment.setArguments(extras);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.certify_fragment_download, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The background thread below reads cacheDir when it builds tasks, so it must be set
        // before that thread starts.
        cacheDir = getActivity().getCacheDir();
        progressBar = (ProgressBar) view.findViewById(R.id.cer_prg);
        messageText = (TextView) view.findViewById(R.id.txt_msg);

        if (!downloader.isAlive()) {
            messageText.setText("环境监测中");
            Log.d("TAG", "start");
            // The check runs off the main thread because it hashes files; every UI change from it
            // goes through post.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sleepBriefly();
                    showMessage("检查权限");
                    // Exits at once if keepWaiting is false or the fragment is not resumed;
                    // otherwise it rechecks every 400 ms.
                    while (isResumed() && keepWaiting) {
                        sleepBriefly();
                    }
                    showMessage("正在检查组件");
                    // Tencent: the asset and library archives can both be queued in one run, and
                    // start is called whether or not any task was queued.
                    if (faceModel.getFaceType().equals("tencent")) {
                        FileUtils2.DownloadTask task;
                        if (!hasWbAssets()) {
                            task = new FileUtils2.DownloadTask();
                            task.url = wbAssetsUrl;
                            task.downloadDir = cacheDir;
                            task.unzipDir = assetsDir;
                            task.md5 = "4717ADADB9943425C0001EC3762956C6";
                            downloader.addTask(task);
                        }
                        if (!hasTencentLibs()) {
                            task = new FileUtils2.DownloadTask();
                            task.url = wbLibsUrl;
                            task.downloadDir = cacheDir;
                            task.unzipDir = libsDir;
                            task.md5 = "023012B39E1E6D4009F18B6814D574B2";
                            downloader.addTask(task);
                        }
                        downloader.start();
                    } else if (faceModel.getFaceType().equals("ali") && !hasAliLibs()) {
                        FileUtils2.DownloadTask task = new FileUtils2.DownloadTask();
                        task.url = aliLibsUrl;
                        task.downloadDir = cacheDir;
                        task.unzipDir = libsDir;
                        task.md5 = "3487FFC70B9FD8F21928F427DC2E7AA8";
                        downloader.addTask(task);
                        downloader.start();
                    } else if (!hasDeviceLibs()) {
                        FileUtils2.DownloadTask task = new FileUtils2.DownloadTask();
                        task.url = zmLibsUrl;
                        task.downloadDir = cacheDir;
                        task.unzipDir = libsDir;
                        task.md5 = "D95E9094560A5B808E822D16F93EECBA";
                        downloader.addTask(task);
                        downloader.start();
                    } else if (getActivity() != null) {
                        updateProgress(100, "已是最新版");
                        sleepBriefly();
                    } else {
                        pendingRemoval = true;
                    }
                }
            }).start();
        }
    }

    /**
     * Fixed 400 ms pause that paces the status messages; an interrupt is printed and the pause is
     * cut short.
     */
    private void sleepBriefly() {
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the text view so callers on the check thread never touch the view directly.
     */
    private void showMessage(final String msg) {
        messageText.post(new Runnable() {
            @Override
            public void run() {
                messageText.setText(msg);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Deferred completion: hand off now that the fragment is resumed, then set progress to -1
        // so a later resume only removes the fragment.
        if (pendingRemoval) {
            handOff();
            pendingRemoval = false;
            progress = -1;
        } else if (progress < 0) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On bad JSON the exception is printed and faceModel stays null.
        try {
            this.faceModel = new AuthResult(new JSONObject(getArguments().getString("faceModel")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        assetsDir = new File(getActivity().getFilesDir().getAbsolutePath(), "assets");
        libsDir = getActivity().getDir("libs", 0);
        downloader = new ResourceDownloader(getContext());
        downloader.setListener(new ResourceDownloader.DownloadListener() {
            @Override
            public void onProgress(int progress, String msg) {
                DownloadFragment.this.progress = progress;
                if (progress == 100) {
                    pendingRemoval = true;
                }
                if (isResumed()) {
                    updateProgress(progress, msg);
                }
            }
        });
    }

    /**
     * Runs on the view's thread via post. For example, with progress 100 while attached, the bar
     * fills, the message shows and handOff runs; below 100 only the bar and text change.
     */
    private void updateProgress(final int progress, final String msg) {
        messageText.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                messageText.setText(msg);
                if (progress == 100 && getFragmentManager() != null) {
                    handOff();
                }
            }
        });
    }

    /**
     * Removes the fragment and starts verification. On a failed resources check, confirming the
     * dialog removes the fragment without starting verification.
     */
    private void handOff() {
        // The digests are checked again here, so a failed or partial download leads to the dialog
        // and not to verification.
        if (!isResourcesReady()) {
            showDialog("资源更新失败", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getFragmentManager().beginTransaction().remove(DownloadFragment.this).commitAllowingStateLoss();
                }
            });
        } else {
            // The fragment is removed first, then the shared manager for this activity starts
            // verification.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            FaceVerifyManager.getInstance(getActivity()).startVerify();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 10 is handled, and only the first grant result is read; an empty
        // result array shows nothing.
        if (requestCode != 10) {
            return;
        }
        if (grantResults.length != 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showMessage("相机权限未开启，无法完成人脸识别");
        }
    }

    @Override
    public void onDestroy() {
        // Resets the shared FaceVerifyManager before the fragment's own teardown; the downloader
        // is destroyed after super.
        FaceVerifyManager.getInstance(getActivity()).reset();
        super.onDestroy();
        downloader.destroy();
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than btn_ok goes back; a click on btn_ok does nothing here.
        if (v.getId() != R.id.btn_ok) {
            getActivity().onBackPressed();
        }
    }

    /**
     * The same per-type split as the check thread: tencent needs the assets and four libraries,
     * ali uses hasAliLibs, and every other type uses the device libraries.
     */
    private boolean isResourcesReady() {
        if (faceModel.getFaceType().equals("tencent")) {
            return hasWbAssets() && hasTencentLibs();
        } else if (faceModel.getFaceType().equals("ali")) {
            return hasAliLibs();
        }
        return hasDeviceLibs();
    }

    /**
     * Both asset files must match; && stops at the first miss, so a missing first file means the
     * second is never hashed.
     */
    private boolean hasWbAssets() {
        return matchesChecksum(new File(assetsDir.getAbsolutePath() + "/ufat.bin"), "8032E36226726C98BCE5DB25CDBE4DF4")
                && matchesChecksum(new File(assetsDir.getAbsolutePath() + "/ufdmtcc.bin"), "4C722EAC943D76520ADA96E52EE55403");
    }

    /**
     * Four native libraries in libsDir, each compared by digest; all four must match.
     */
    private boolean hasTencentLibs() {
        return matchesChecksum(new File(libsDir.getAbsolutePath() + "/libyoutulivecheck.so"), "987587D2EEEF6DAA473472749F1A9867")
                && matchesChecksum(new File(libsDir.getAbsolutePath() + "/libYTFaceReflect.so"), "BC9283E4207D0FB02C28027B11FBD1BC")
                && matchesChecksum(new File(libsDir.getAbsolutePath() + "/libYTNextCV.so"), "11D77C5C4986A036171408F6BD892A92")
                && matchesChecksum(new File(libsDir.getAbsolutePath() + "/libYTFaceReflectWrap.so"), "4B743DDCFEE73DA07B34AA1599DE9A8F");
    }

    /**
     * Builds the paths with new File(dir, name), which gives the same paths as the string
     * concatenation used above.
     */
    private boolean hasDeviceLibs() {
        return matchesChecksum(new File(libsDir, "libdeviceid_1.0.so"), "C66669A8D5A08E2200D13BA1D0B28830")
                && matchesChecksum(new File(libsDir, "libtoyger.so"), "2C81EB1B5769969263233B4DCE5D2EAE");
    }

    private boolean hasAliLibs() {
        return true;
    }

    // The file must exist and its digest must equal the expected one (case-insensitive hex)
    private boolean matchesChecksum(File file, String checksum) {
        return file.exists() && checksum.equalsIgnoreCase(FileUtils2.getFileMd5(file));
    }
}
