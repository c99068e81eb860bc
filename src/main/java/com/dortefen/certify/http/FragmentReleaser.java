package com.dortefen.certify.http;

import android.support.v4.app.Fragment;

public class FragmentReleaser {

    /** Drops what a destroyed fragment still points at: its target fragment. */
    public static void release(Fragment fragment) {
        fragment.setTargetFragment(null, 0);
    }
}
