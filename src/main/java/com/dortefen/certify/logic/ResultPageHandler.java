/*
 * Result-page handler: back closes the activity, retry pops to the previous fragment, and
 * other-auth opens a complaint.
 */
package com.dortefen.certify.logic;

import com.dortefen.certify.fragment.CertifyFragment;

public class ResultPageHandler extends PageActionHandler {

    @Override
    public boolean onBackPressed() {
        fragment.getActivity().finish();
        return true;
    }

    @Override
    public void onAuthAgain() {
        fragment.getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onOtherAuth() {
        CertifyFragment certifyFragment = (CertifyFragment)fragment;
        // Unlike the certify page, feedopt is fixed to "1" instead of being read from the
        // arguments, and no button actions are logged.
        certifyFragment.openComplaint(
                certifyFragment.getArguments().getString("name"),
                certifyFragment.getArguments().getString("identityCard"),
                certifyFragment.getArguments().getString("tuid"),
                certifyFragment.getArguments().getString("authtype"),
                "1",
                certifyFragment.getArguments().getString("cancelReason")
        );
    }
}
