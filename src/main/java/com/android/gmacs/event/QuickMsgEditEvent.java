/*
 * Immutable holder that hands one Activity reference, fixed at construction, to whoever receives
 * this event.
 */
package com.android.gmacs.event;

import android.app.Activity;

public class QuickMsgEditEvent {
    private final Activity mActivity;

    public QuickMsgEditEvent(Activity ac) {
        mActivity = ac;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
