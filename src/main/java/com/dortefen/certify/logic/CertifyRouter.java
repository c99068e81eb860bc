/*
 * Process-wide singleton that starts CertifyActivity for the video-record flow and holds the
 * single callback for that flow's result. A caller sets the callback before launching, and
 * getCallback exposes it to whatever code reports the outcome.
 */
package com.dortefen.certify.logic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dortefen.certify.CertifyActivity;
import com.dortefen.certify.fragment.VideoRecordFragment;

public class CertifyRouter {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static CertifyRouter INSTANCE = new CertifyRouter();

    private CertifyRouter(){

    }

    public static CertifyRouter getInstance(){
        return INSTANCE;
    }

    /**
     * Only one callback is held, so setting a new one replaces any pending one.
     */
    private CertifyCallback callback;

    public void setCallback(CertifyCallback callback) {
        this.callback = callback;
    }

    public CertifyCallback getCallback(){
        return callback;
    }

    public void launchCertify(Activity activity, String customerId, String cwToken, String orderId){

        Intent intent = new Intent(activity, CertifyActivity.class);
        Uri.Builder builder = new Uri.Builder();
        // Builds a data URI of the form wubacer:main.com#VideoRecordFragment, which the activity
        // receives through setData.
        builder.scheme("wubacer")
                .path("main.com")
                .fragment(VideoRecordFragment.class.getSimpleName());
        Uri uri = builder.build();

        // Launch arguments travel as a nested Bundle under the "bundle" extra, not as top-level
        // extras. customerId is stored as "number" and cwToken as "token".
        Bundle bundle = new Bundle();
        bundle.putString("number", customerId);
        bundle.putString("token", cwToken);
        bundle.putString("orderId", orderId);
        intent.putExtra("bundle", bundle);
        intent.setData(uri);

        activity.startActivity(intent);

    }

}
