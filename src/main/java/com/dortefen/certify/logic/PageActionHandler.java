/*
 * Base for page action handlers. Its hooks default to no action and to back not being consumed.
 */
package com.dortefen.certify.logic;

import android.app.Activity;
import android.support.v4.app.Fragment;

public abstract class PageActionHandler {
    protected Fragment fragment;
    protected Activity activity;

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void onAuthAgain(){

    }

    public Activity getHostActivity(){
        // Falls back to the fragment's activity, so setFragment must be called first.
        return activity != null ? activity : fragment.getActivity();
    }

    public void onOtherAuth(){

    }

    public boolean onBackPressed(){
        return false;
    }
}
