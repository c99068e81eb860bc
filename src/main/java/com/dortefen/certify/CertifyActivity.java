package com.dortefen.certify;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dortefen.certify.fragment.CertifyFragment;
import com.dortefen.certify.thrid.parallaxbacklayout.ParallaxBack;

/**
 * Hosts the certification pages. The page is named by the fragment of the intent's data
 * (wubacer:main.com#RealNameFragment); it gets "q" and every entry of the extra "bundle" as its
 * arguments, and the bundle's entries are extras of the intent too (the licence pages read "oid"
 * there). Until a page sets a result, the activity answers CANCEL; a page's result goes back with
 * an Intent.
 */
@ParallaxBack
public class CertifyActivity extends AppCompatActivity {

    private static final String TAG = "CertifyActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certify_activity);
        setResult(ErrorCode.CANCEL.getCode());
        if (savedInstanceState != null) {
            return;
        }
        Uri data = getIntent().getData();
        String page = data == null ? null : data.getFragment();
        try {
            Fragment fragment = (Fragment) Class.forName(CertifyFragment.class.getPackage().getName() + "." + page).newInstance();
            Bundle args = new Bundle();
            Bundle bundle = getIntent().getBundleExtra("bundle");
            if (bundle != null) {
                args.putAll(bundle);
                getIntent().putExtras(bundle);
            }
            args.putString("q", getIntent().getStringExtra("q"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_certify, fragment).commit();
        } catch (Exception e) {
            Log.d(TAG, "no page " + page, e);
            finish();
        }
    }

    public void setCertifyResult(int code) {
        setResult(code, new Intent());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 300) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage("请稍候…");
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.activity_certify);
        if (top instanceof CertifyFragment && ((CertifyFragment) top).canGoBack()) {
            return;
        }
        super.onBackPressed();
    }
}
