/*
 * Hosts one React Native screen per activity instance, chosen by a screenId carried in the launch
 * intent. The static launcher pushes that id onto the shared screens stack before starting the
 * activity, and onDestroy removes it again, so the stack follows the open screens and lets the
 * launcher skip re-launching the screen already on top. The static instance points at the most
 * recently created or resumed activity. While resumed, the activity is registered on the default
 * EventBus, and a "pop" event finishes it, optionally returning the event data as its result.
 * Lifecycle and key events are forwarded to the application's activity callbacks and the React
 * gateway.
 */
package com.reactnativenavigation.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.R;
import com.reactnativenavigation.events.CommonRNEvent;
import com.reactnativenavigation.params.LightBoxParams;
import com.reactnativenavigation.params.NavigationParams;
import com.reactnativenavigation.react.ReactGateway;
import com.reactnativenavigation.views.ContentView;
import com.reactnativenavigation.views.LightBox;

import java.util.HashMap;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommonRNActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {

    private static final String TAG = "CommonRNActivity";
    /**
     * Set in onCreate and onResume, and cleared in onDestroy only when it still points at this
     * activity, so destroying an older screen does not wipe a newer screen's reference.
     */
    public static CommonRNActivity instance= null;

    private String screenId;
    /**
     * Zero means "pop" returns no result; any other value is passed to setResult together with the
     * event data.
     */
    private int resultCode =0;
    private LightBox lightBox;
    private ContentView contentView;
    /**
     * Static stack of screen ids in launch order; the launcher compares only the last element, and
     * the same id can appear more than once when repeatEnable is true.
     */
    public static Vector<String> screens = new Vector<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(createContentView());
    }

    public static synchronized void startCommonRNActivity(Activity cxt, Bundle extra) {
        startCommonRNActivity(cxt, extra, false);
    }
    //repeatEnable: 同一个界面是否允许重复启动
    public static synchronized void startCommonRNActivity(Activity cxt, Bundle extra, Boolean repeatEnable) {
        // Only the top of the stack is compared: with screens ["a","b"], launching "b" without
        // repeatEnable does nothing, while launching "a" proceeds; a null screenId never launches.
        String screenId = extra.getString("screenId");
        String currentScreenId = screens.size() == 0 ? null : screens.lastElement();
        if (screenId != null && (repeatEnable || currentScreenId == null || !currentScreenId.equals(screenId))) {
            Intent intent = new Intent(cxt, CommonRNActivity.class);
            // The id is pushed before the new activity exists, so a second call made right away
            // already sees it on top and is skipped.
            screens.add(screenId);
            intent.putExtra("screenId", screenId);
            // getInt yields 0 when "resultCode" is absent, which turns off result delivery on
            // "pop".
            intent.putExtra("resultCode", extra.getInt("resultCode"));
            intent.putExtra("props", extra);
            cxt.startActivity(intent);
            cxt.overridePendingTransition(R.anim.slide_push_left_in, R.anim.slide_push_left_out);
        }
    }

    public static CommonRNActivity getInstance() {
        return instance;
    }

    private ContentView createContentView() {
        Intent intent = this.getIntent();
        this.screenId = intent.getStringExtra("screenId");
        this.resultCode = intent.getIntExtra("resultCode", 0);
        Bundle props = intent.getBundleExtra("props");
        if (props == null) {
            props = new Bundle();
        }
        // The props bundle comes from the intent, or is a fresh one when none was passed, and is
        // tagged before it goes to ContentView.
        props.putString("nativePage", "CommonRNContainer");
        Bundle params = new Bundle();
        params.putString("navigatorID", this.screenId);
        NavigationParams navigationParams = new NavigationParams(params);
        contentView = new ContentView(this, this.screenId, navigationParams, props);
        return contentView;
    }


    public void showLightBox(LightBoxParams params) {
        // Only one light box is shown at a time, and a call made while one is showing is ignored;
        // the Runnable handed to LightBox clears the field so a later call can show a new one.
        if (this.lightBox == null) {
            this.lightBox = new LightBox(this, new Runnable() {
                @Override
                public void run() {
                    CommonRNActivity.this.lightBox = null;
                }
            }, params);
            this.lightBox.show();
        }

    }

    public void dismissLightBox() {
        if (this.lightBox != null) {
            this.lightBox.hide();
            this.lightBox = null;
        }
    }

    public String getScreenId() {
        return screenId;
    }

    @Override
    protected void onStart() {
        super.onStart();
        NavigationApplication.instance.getActivityCallbacks().onActivityStarted(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: " + (instance == null ? null : instance.screenId)+"----"+screenId);
        if (instance == this) {
            instance = null;
        }
        // lastIndexOf removes the most recent entry for this id, which matters when repeatEnable
        // pushed the same id more than once.
        int index = screens.lastIndexOf(screenId);
        if (index >= 0) {
            screens.remove(index);
        }
        if (this.lightBox != null) {
            this.lightBox.destroy();
        }
        NavigationApplication.instance.getActivityCallbacks().onActivityDestroyed(this);
        contentView.unmountReactView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The EventBus registration here pairs with the unregister in onPause, so "pop" events
        // reach this activity only while it is in the foreground.
        if (!isFinishing() && NavigationApplication.instance.isReactContextInitialized()) {
            instance = this;
            EventBus.getDefault().register(this);
            getReactGateway().onResumeActivity(this, this);
            NavigationApplication.instance.getActivityCallbacks().onActivityResumed(this);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactGateway().onPauseActivity(this);
        EventBus.getDefault().unregister(this);
        NavigationApplication.instance.getActivityCallbacks().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NavigationApplication.instance.getActivityCallbacks().onActivityStopped(this);
    }

    @Override
    public void finish() {
        super.finish();
        // The closing slide animation is applied to every finish, including one triggered by
        // "pop".
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        NavigationApplication.instance.getActivityCallbacks().onKeyUp(keyCode, event);
        // The gateway gets the key first; if it does not consume it, the default AppCompat
        // handling runs.
        return getReactGateway().onKeyUp(getCurrentFocus(), keyCode) || super.onKeyUp(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommonRNEvent(CommonRNEvent event) {
        Log.d(TAG, "onEvent: WeiliaokeChatActivity");
        switch (event.eventType) {
            case "pop":
                if (this.resultCode != 0) {
                    setResultOnFinish(event.data);
                }
                finish();
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private ReactGateway getReactGateway() {
        return NavigationApplication.instance.getReactGateway();
    }

    private void setResultOnFinish(HashMap data) {
        Intent intent = new Intent();
        intent.putExtra("result", data);
        setResult(resultCode, intent);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Called when the React side leaves the back press unhandled, and falls through to the
        // platform's default back behaviour.
        super.onBackPressed();
    }
}
