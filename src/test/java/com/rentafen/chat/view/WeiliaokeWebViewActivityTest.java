package com.rentafen.chat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.android.gmacs.utils.GmacsUiUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WeiliaokeWebViewActivityTest {

    @Test
    public void browserOpenedByTheSdkLoadsThePageTitlesItAndUploadsAFile() {
        GmacsUiUtil.setBrowserClassName(WeiliaokeWebViewActivity.class.getName());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("extra_url", "https://m.example/sh/loupan/12");
        bundle.putString("extra_title", "");
        GmacsUiUtil.startBrowserActivity(from, bundle);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(WeiliaokeWebViewActivity.class.getName(), started.getComponent().getClassName());

        WeiliaokeWebViewActivity screen = Robolectric.buildActivity(WeiliaokeWebViewActivity.class, started).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://m.example/sh/loupan/12", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        WebChromeClient chrome = shadow.getWebChromeClient();
        chrome.onReceivedTitle(web, "楼盘详情");
        assertEquals("楼盘详情", screen.getTitle().toString());

        // The page's <input type=file> as the WebView hands it to the chrome client.
        final Uri[] picked = new Uri[1];
        ((WeiliaokeWebViewActivity.CustomWebChromeClient) chrome).openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                picked[0] = value;
            }
        }, "image/*", "");
        Intent choose = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(screen).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0]);
    }
}
