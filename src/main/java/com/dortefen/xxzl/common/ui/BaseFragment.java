/*
 * Opens other fragments over the activity content with slide animations. If no FragmentManager is
 * available yet, the request is saved and retried on the next onResume. A tagged fragment that is
 * already present is not added twice.
 */
package com.dortefen.xxzl.common.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dortefen.xxzl.common.R;

public abstract class BaseFragment extends Fragment {


    private Runnable pendingAction;

    public void showFragment(final Fragment fragment, final String tag, final Bundle args) {

        if (getFragmentManager() == null) {
            // Only the latest deferred request is kept; an earlier one is replaced.
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    showFragment(fragment,tag,args);
                }
            };
            return;
        }

        pendingAction = null;

        if (tag !=null && getFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }
        fragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out);
        transaction.add(android.R.id.content, fragment);
        // Only tagged fragments go on the back stack, so untagged ones cannot be popped with Back.
        if(tag != null) {
            transaction.addToBackStack(tag);
        }
        // Commits even after the state is saved, at the cost of losing the change if the activity
        // is restored.
        transaction.commitAllowingStateLoss();
    }

    public boolean canGoBack() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingAction != null) {
            pendingAction.run();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A clickable root stops touches from falling through to the fragment underneath, since
        // fragments are stacked with add.
        view.setClickable(true);
    }
}
