/*
 * On the finish page, both back and retry close the host activity found through getHostActivity.
 * Back reports the press as consumed.
 */
package com.dortefen.certify.logic;

import android.app.Activity;

public class FinishPageHandler extends PageActionHandler {

    @Override
    public boolean onBackPressed() {
        Activity activity = getHostActivity();
        if (activity != null){
            activity.finish();
        }
        return true;
    }

    @Override
    public void onAuthAgain() {
        Activity activity = getHostActivity();
        if (activity != null){
            activity.finish();
        }
    }
}
