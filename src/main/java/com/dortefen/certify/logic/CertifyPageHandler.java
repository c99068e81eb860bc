/*
 * Handles the back, retry and other-auth actions on the certify page. Each action is first logged
 * through WubaAgent as a button action, under the page name taken from the fragment arguments, and
 * then carried out.
 */
package com.dortefen.certify.logic;

import com.dortefen.certify.WubaAgent;
import com.dortefen.certify.fragment.CertifyFragment;

public class CertifyPageHandler extends PageActionHandler {

    @Override
    public boolean onBackPressed() {
        WubaAgent.getInstance().onAction(fragment.getArguments().getString("page"), "button", "back");
        // Returns false, so the press is reported as not consumed and the caller's default back
        // handling still applies.
        return false;
    }

    @Override
    public void onAuthAgain() {
        WubaAgent.getInstance().onAction(fragment.getArguments().getString("page"), "button", "authagain");
        // Popping the back stack returns the user to the previous fragment for another attempt.
        fragment.getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onOtherAuth() {
        WubaAgent.getInstance().onAction(fragment.getArguments().getString("page"), "button", "otherauth");
        // The cast requires that this handler was attached to a CertifyFragment. The complaint is
        // opened with the identity fields and feedopt read from its arguments.
        CertifyFragment certifyFragment = (CertifyFragment)fragment;
        certifyFragment.openComplaint(
                certifyFragment.getArguments().getString("name"),
                certifyFragment.getArguments().getString("identityCard"),
                certifyFragment.getArguments().getString("tuid"),
                certifyFragment.getArguments().getString("authtype"),
                certifyFragment.getArguments().getString("feedopt"),
                certifyFragment.getArguments().getString("cancelReason")
        );
    }
}
