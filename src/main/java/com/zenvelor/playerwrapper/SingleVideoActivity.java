/*
 * Hosts one VideoFragment for a url taken from the launching intent, and closes at once with a
 * toast when that url is empty. Intent extras choose the player and the cache, quit and codec
 * options. A back press sets the fragment's shared flag, then hands control to the fragment's own
 * back handling.
 */
package com.zenvelor.playerwrapper;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import org.androidannotations.annotations.EActivity;

@EActivity(resName = "activity_single_video")
public class SingleVideoActivity extends FragmentActivity {

    private String mUrl;
    private int mPlayer;
    private boolean isCached = true;
    private boolean mQuickQuit;
    private boolean mExitDialog;
    private boolean mUseMediacodec = true;

    private VideoFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_video);

        mUrl = getIntent().getStringExtra("url");
        if(TextUtils.isEmpty(mUrl)){
            Toast.makeText(this, "播放地址url不能为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Defaults when an extra is absent: player 2, caching on, quick quit off, exit dialog on,
        // mediacodec on.
        mPlayer = getIntent().getIntExtra("player", 2);
        isCached = getIntent().getBooleanExtra("cached", true);
        mQuickQuit = getIntent().getBooleanExtra("quick_quit", false);
        mExitDialog = getIntent().getBooleanExtra("exit_dialog", true);
        mUseMediacodec = getIntent().getBooleanExtra("use_mediacodec", true);
        mFragment = (VideoFragment) VideoFragment.build(mUrl, Video.ORANGE_1.getCacheFile(this).getAbsolutePath(), mPlayer, isCached, mQuickQuit, mExitDialog,mUseMediacodec);

        // A fresh fragment is always built, but after recreation the one the manager restored is
        // kept and the new one is dropped.
        if ( savedInstanceState == null ) {
            getSupportFragmentManager().beginTransaction()
                    .add( R.id.containerView, mFragment )
                    .commit();
        } else {
            mFragment = (VideoFragment) getSupportFragmentManager().findFragmentById(R.id.containerView);
        }

    }

    @Override
    public void onBackPressed() {
        VideoFragment.mBackPressed=true;
        mFragment.onBackPressed();

    }
}
