package com.dortefen.xxzl.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.dortefen.xxzl.common.kolkie.Engine;
import com.dortefen.xxzl.common.ui.BaseFragment;
import com.dortefen.xxzl.common.ui.WebFragment;
import com.dortefen.xxzl.common.utils.LogWritter;

import java.util.List;

/**
 * Hosts a workspace: its Engine checks the files, then the home page opens in a WebFragment.
 * The page ends it through the core plugin's finish, whose code becomes the result.
 */
public class KolkieActivity extends FragmentActivity {
    private static final String TAG = "KolkieActivity";

    private Engine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String workspace = getIntent().getStringExtra(Kolkie.EXTRA_WORKSPACE);
        if (TextUtils.isEmpty(workspace)) {
            finish();
            return;
        }
        engine = new Engine(this, workspace);
    }

    public Engine getEngine() {
        return engine;
    }

    /** Opens the home page with the builder's args; the engine calls it from its own thread. */
    public void loadUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || getSupportFragmentManager().findFragmentByTag("home") != null) {
                    return;
                }
                String args = getIntent().getStringExtra(Kolkie.EXTRA_ARGS);
                Bundle bundle = new Bundle();
                bundle.putString("url", TextUtils.isEmpty(args) ? url : url + (url.contains("?") ? "&" : "?") + args);
                WebFragment fragment = new WebFragment();
                fragment.setArguments(bundle);
                LogWritter.d(TAG, "home " + bundle.getString("url"));
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment, "home").commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Fragment top = fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
        if (top instanceof BaseFragment && ((BaseFragment) top).canGoBack()) {
            return;
        }
        super.onBackPressed();
    }
}
