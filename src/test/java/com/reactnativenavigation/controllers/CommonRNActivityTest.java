package com.reactnativenavigation.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.TestApplication;
import com.reactnativenavigation.events.CommonRNEvent;
import com.reactnativenavigation.views.ContentView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import standin.JsBridge;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CommonRNActivityTest {

    @Test
    public void screenMountsItsJsScreenAndPopClosesItWithTheResult() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle extra = new Bundle();
        extra.putString("screenId", "QuickReply");
        extra.putInt("resultCode", 7);
        extra.putString("talkId", "u-1");
        CommonRNActivity.startCommonRNActivity(caller, extra);
        Intent started = shadowOf(caller).getNextStartedActivity();
        // the same screen on top is not started twice
        CommonRNActivity.startCommonRNActivity(caller, extra);
        assertNull(shadowOf(caller).getNextStartedActivity());

        ActivityController<CommonRNActivity> controller = Robolectric.buildActivity(CommonRNActivity.class, started).setup();
        CommonRNActivity screen = controller.get();
        ContentView content = (ContentView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("QuickReply", content.getScreenId());
        JsBridge.Event mounted = NavigationApplication.instance.getReactGateway().getBridge().events("QuickReply").get(0);
        Bundle props = ((Bundle) mounted.data()).getBundle("initialProps");
        assertEquals("CommonRNContainer", props.getString("nativePage"));
        assertEquals("u-1", props.getString("talkId"));
        // a screen stopped while still open (home, or a screen over it) stays on the stack
        controller.pause().stop();
        CommonRNActivity.startCommonRNActivity(caller, extra);
        assertNull(shadowOf(caller).getNextStartedActivity());
        controller.restart().resume();

        HashMap<String, Object> data = new HashMap<>();
        data.put("reply", "hello");
        EventBus.getDefault().post(new CommonRNEvent("pop", data));
        assertTrue(screen.isFinishing());
        assertEquals(7, shadowOf(screen).getResultCode());
        assertEquals(data, shadowOf(screen).getResultIntent().getSerializableExtra("result"));
        controller.pause().stop().destroy();
        assertTrue(CommonRNActivity.screens.isEmpty());
    }
}
