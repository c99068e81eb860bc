/*
 * Base for the certification screens: it shows modal one-button dialogs, reports a result code to
 * the hosting CertifyActivity, and swaps fragments in the activity's container with slide
 * animations. Work that needs the activity or the fragment manager while the fragment is detached
 * is deferred, with a result code or a pending fragment swap stored in fields and replayed in
 * onResume. The identity-choice dialog leads to one of two follow-up screens, a complaint form or
 * a retry face check, both pushed onto the back stack under the same tag.
 */
package com.dortefen.certify.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.dortefen.certify.CertifyActivity;
import com.dortefen.certify.R;
import com.dortefen.certify.WubaAgent;
import com.dortefen.certify.widget.CertifyDialog;
import com.dortefen.certify.http.FragmentReleaser;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CertifyFragment extends Fragment {
    public boolean canGoBack() {
        return false;
    }

    public void showDialog(String message) {
        showDialog(message, null);
    }

    public void showDialog(String message, DialogInterface.OnClickListener callback) {
        // Without a context the dialog is skipped silently and the callback never fires; when
        // shown it cannot be cancelled, so the single positive button is the only way out.
        if(getContext() != null) {
            new CertifyDialog.Builder(getContext(), R.style.Certify_ThemeOverlay_AppCompat)
                    .setMessage(message).setCancelable(false).setPositiveButton("知道了", callback).show();
        }
    }

    protected void finishWithResult(int code) {
        // While detached the code is parked in pendingResult for onResume to deliver; the host
        // must be a CertifyActivity, or the cast fails.
        if (getActivity() == null) {
            pendingResult = code;
        } else {
            ((CertifyActivity) getActivity()).setCertifyResult(code);
        }

    }

    // -1000 means no result is waiting to be delivered
    private int pendingResult = -1000;
    /**
     * Deferred fragment swap, set by replaceFragment while no fragment manager is available and
     * replayed in onResume.
     */
    private Runnable pendingAction;
    @Override
    public void onResume() {
        super.onResume();

        // Delivers a parked result once and resets the sentinel; if several codes arrive while
        // detached, only the last one survives.
        if (pendingResult != -1000) {
            ((CertifyActivity) getActivity()).setCertifyResult(pendingResult);
            pendingResult = -1000;
        }

        if (pendingAction != null) {
            // The runnable calls replaceFragment again: if the manager is now available that call
            // clears pendingAction, otherwise it parks itself again for the next resume.
            pendingAction.run();
        }
    }

    /**
     * isRetry picks the screen opened by the appeal button: true goes to the complaint form, false
     * to a retry face check.
     */
    protected void showAuthChoice(String msg, final String name, final String identityCard, final boolean isRetry, final String tuid, final String authtype, final String feedopt) {
        new CertifyDialog.Builder(getContext(), R.style.Certify_ThemeOverlay_AppCompat)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("是，确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm button only logs the choice and opens a second information
                        // dialog, so the user stays on the current screen.
                        WubaAgent.getInstance().onAction("bodyface", "button", "yes");
                        showDialog("请使用您已绑定身份证的账号认证，感谢。", null);
                    }
                }).setPositiveButton("否，申诉", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WubaAgent.getInstance().onAction("bodyface", "button", "no");
                if (isRetry) {
                    openRetry(name, identityCard, tuid, authtype, feedopt);
                } else {
                    openRetryFragment(name, identityCard, tuid, authtype, feedopt);
                }
            }
        }).show();
    }

    protected void openRetry(String name, String identityCard, String tuid, String authtype, String feedopt) {
        openComplaint(name, identityCard, tuid, authtype, feedopt, null);
    }

    public void openComplaint(String name, String identityCard, String tuid, String authtype, String feedopt, String cancelReason) {
        Fragment fragment = new ComplaintFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("identityCard", identityCard);
        bundle.putString("tuid", tuid);
        bundle.putString("authtype", authtype);
        bundle.putString("feedopt", feedopt);
        bundle.putString("cancelReason", cancelReason);
        fragment.setArguments(bundle);
        replaceFragment(fragment, "shensu");
    }

    protected void openRetryFragment(String name, String identityCard, String tuid, String authtype, String feedopt){
        Fragment fragment = new FaceAuthFragment2();
        Bundle bundle = new Bundle();

        // Name and ID number are packed into one JSON string under "q", while the other values are
        // stored as plain strings.
        JSONObject object = new JSONObject();
        try {
            object.put("identityCard", identityCard);
            object.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bundle.putString("q", object.toString());
        bundle.putString("tuid", tuid);
        bundle.putString("authtype", authtype);
        bundle.putString("feedopt", feedopt);
        bundle.putInt("faceAuthType", 2);
        fragment.setArguments(bundle);
        replaceFragment(fragment, "shensu");
    }

    public void replaceFragment(final Fragment fragment, final String tag) {
        if(getFragmentManager() == null) {
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    replaceFragment(fragment, tag);
                }
            };

        } else {
            pendingAction = null;

            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out);
            transaction.replace(R.id.activity_certify, fragment);
            // A null tag replaces the screen without a back-stack entry, so back cannot return to
            // the previous fragment.
            if (tag != null) {
                transaction.addToBackStack(tag);
            }
            // Commits even after the activity has saved its state, instead of throwing; the swap
            // can then be lost if the activity is restored.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentReleaser.release(this);
    }
}
