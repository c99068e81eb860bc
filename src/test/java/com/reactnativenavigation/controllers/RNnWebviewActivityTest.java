package com.reactnativenavigation.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class RNnWebviewActivityTest {

    @Test
    public void pageTitleTelLinksAndTheJavascriptBridge() throws Exception {
        Intent intent = new Intent().putExtra("extra_title", "帮助").putExtra("extra_url", "m.rentafen.com/help");
        RNnWebviewActivity screen = Robolectric.buildActivity(RNnWebviewActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://m.rentafen.com/help?app=a-ajk", shadow.getLastLoadedUrl());
        assertEquals("帮助", screen.getTitle().toString());

        Object bridge = shadow.getJavascriptInterface("javascript");
        Method setTitle = bridge.getClass().getMethod("setCurrentWebViewTitle", String.class);
        setTitle.setAccessible(true);
        setTitle.invoke(bridge, "{\"title\":\"新标题\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("新标题", screen.getTitle().toString());

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        Method close = bridge.getClass().getMethod("closeCurrentWebView");
        close.setAccessible(true);
        close.invoke(bridge);
        assertTrue(screen.isFinishing());
    }
}
