/*
 * Tracks created activities in an ordered stack once a non-certification activity registers, and
 * gives ParallaxBack-annotated activities a swipe-back layout whose background draws the activity
 * stacked before them. register creates the single instance, hooks it into the application's
 * lifecycle callbacks and records the caller. Each later activity is then added on create and
 * removed on destroy. When a destroy leaves no CertifyActivity in the stack, the callbacks are
 * unregistered, the instance is cleared and global resources are released.
 */
package com.dortefen.certify.http;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dortefen.certify.CertifyActivity;
import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.R;
import com.dortefen.certify.WubaAgent;
import com.dortefen.certify.thrid.parallaxbacklayout.LinkedStack;
import com.dortefen.certify.thrid.parallaxbacklayout.ParallaxBack;
import com.dortefen.certify.thrid.parallaxbacklayout.widget.ParallaxBackLayout;

public class SwipeBackManager implements Application.ActivityLifecycleCallbacks {

  /**
   * Value stored for each activity in activityStack, holding that activity.
   */
  public static class ActivityRecord {
    private Activity activity;

  }

  /**
   * Null before the first register and again after teardown; DecorViewBackground reads it to reach
   * the stack.
   */
  private static SwipeBackManager instance;

  private LinkedStack<Activity, ActivityRecord> activityStack = new LinkedStack<>();

  private SwipeBackManager() {}

  public static void register(Activity activity) {
    // A CertifyActivity neither creates the instance nor is recorded here; once the instance
    // exists, it is recorded by the lifecycle callback.
    if (activity instanceof CertifyActivity) {
      return;
    }
    if (instance == null) {
      instance = new SwipeBackManager();
      activity.getApplication().registerActivityLifecycleCallbacks(instance);
    }
    // The registering activity is the one a certification page is dragged back to.
    instance.onActivityCreated(activity, null);
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    ActivityRecord record = new ActivityRecord();
    // Every created activity is recorded, whether or not it gets swipe-back.
    activityStack.put(activity, record);
    record.activity = activity;
    
    ParallaxBack parallaxBack = findParallaxBack(activity.getClass());
    // The annotation's edge and layout replace the defaults that enableSwipeBack sets.
    if (activityStack.size() > 0 && parallaxBack != null) {
      ParallaxBackLayout layout = enableSwipeBack(activity);
      layout.setEdgeFlag(parallaxBack.edge().getValue());
      layout.setLayoutType(parallaxBack.layout().getValue(), null);
    }
  }

  private ParallaxBack findParallaxBack(Class<? extends Activity> activityCls) {
    // Walks up the superclasses, so an annotation on a base activity also covers its subclasses
    // and the nearest annotated class wins. The loop ends at the first class that is not an
    // Activity.
    while (Activity.class.isAssignableFrom(activityCls)) {
      ParallaxBack parallaxBack = activityCls.getAnnotation(ParallaxBack.class);
      if (parallaxBack != null) {
        return parallaxBack;
      }
      activityCls = (Class<? extends Activity>)activityCls.getSuperclass();
    }
    return null;
  }

  @Override
  public void onActivityStarted(Activity activity) {

  }

  @Override
  public void onActivityResumed(Activity activity) {

  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    activityStack.remove(activity);
    // Checked after removal, so destroying the last CertifyActivity tears down, and so does
    // destroying any activity while no CertifyActivity is recorded.
    if (!hasCertifyActivity()) {
      // Unregistered before instance is cleared, since the call needs it; a later register starts
      // a new instance and stack.
      activity.getApplication().unregisterActivityLifecycleCallbacks(instance);
      instance = null;

      // 释放一些全局的资源
      WubaAgent.getInstance().destroy();
      CertifyApp.getInstance().destory();

    }
  }

  private boolean hasCertifyActivity() {
    int count = activityStack.size();
    boolean hasCertifyActivity = false;
    for (int i = 0; i < count; i++) {
      if (activityStack.keyAt(i) instanceof CertifyActivity) {
        hasCertifyActivity = true;
        break;
      }
    }
    return hasCertifyActivity;
  }

  /**
   * Sets the left edge and the parallax layout as defaults, which callers may override afterwards.
   */
  public static ParallaxBackLayout enableSwipeBack(Activity activity) {
    ParallaxBackLayout layout = getOrCreateLayout(activity, true);
    layout.setEnableGesture(true);
    layout.setEdgeFlag(ParallaxBack.Edge.LEFT.getValue());
    layout.setLayoutType(ParallaxBack.Layout.PARALLAX.getValue(), null);
    return layout;
  }

  public static ParallaxBackLayout findBackLayout(Activity activity) {
    return getOrCreateLayout(activity, false);
  }

  /**
   * Looks first at the decor view's first child, then at the view with id pllayout. Only with
   * create set does it build, attach and give a background to a new layout; otherwise it returns
   * null.
   */
  public static ParallaxBackLayout getOrCreateLayout(Activity activity, boolean create) {
    ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
    View child0 = decorView.getChildAt(0);
    ParallaxBackLayout pllayout;
    if (child0 instanceof ParallaxBackLayout) {
      pllayout = (ParallaxBackLayout) child0;
    } else if ((child0 = activity.findViewById(R.id.pllayout))instanceof ParallaxBackLayout) {
      pllayout = (ParallaxBackLayout) child0;
    } else if (create) {
      pllayout = new ParallaxBackLayout(activity);
      pllayout.setId(R.id.pllayout);
      pllayout.attachToActivity(activity);
      pllayout.setBackgroundView(new DecorViewBackground(activity));
    } else {
      pllayout = null;
    }
    return pllayout;
  }

  public static class DecorViewBackground implements ParallaxBackLayout.BackgroundView {

    private Activity hostActivity;
    /**
     * Set by canGoBack and drawn by draw, so draw shows nothing until canGoBack has found an
     * activity.
     */
    private Activity cachedActivity;

    private DecorViewBackground(Activity activity) {
      hostActivity = activity;
    }

    @Override
    public void draw(Canvas canvas) {
      if (cachedActivity != null) {
        // Lays out and then draws the earlier activity's whole decor view onto the swipe canvas.
        cachedActivity.getWindow().getDecorView().requestLayout();
        cachedActivity.getWindow().getDecorView().draw(canvas);
      }
    }

    @Override
    public boolean canGoBack() {
      // After teardown instance is null, so swipe-back reports nothing to go back to.
      if (instance != null) {
        cachedActivity = instance.activityStack.before(hostActivity);
        return cachedActivity != null;
      }
      return false;
    }
  }
}
