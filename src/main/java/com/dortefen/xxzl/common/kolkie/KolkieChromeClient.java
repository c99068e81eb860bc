/*
 * Turns web permission prompts into Android runtime permission checks through PermissionCheck.
 * Geolocation prompts ask for coarse location, while camera and microphone requests are mapped to
 * CAMERA and RECORD_AUDIO before asking. Each result is passed back to the WebView. Console
 * messages and file choosers keep the default handling.
 */
package com.dortefen.xxzl.common.kolkie;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dortefen.xxzl.common.utils.PermissionCheck;

import java.util.ArrayList;
import java.util.List;

public class KolkieChromeClient extends WebChromeClient {

    private Context context;
    /**
     * This context is the one handed to PermissionCheck for every prompt.
     */
    public KolkieChromeClient(Context context)
    {
        this.context = context;
    }
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] toPermissions(final String... resources) {
        final List<String> permissions = new ArrayList<String>();
        for (final String resource : resources) {
            switch (resource) {
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                    break;
                case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                    permissions.add(Manifest.permission.CAMERA);
                    break;
                case PermissionRequest.RESOURCE_MIDI_SYSEX:
                case PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID:
            }
        }
        return permissions.toArray(new String[permissions.size()]);
    }
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        PermissionCheck.checkAndrequestPermission(context, new PermissionCheck.PermissionCallback() {
            @Override
            public void onResult(boolean result) {
                // The final false tells the WebView not to keep the decision, so later prompts ask
                // again.
                callback.invoke(origin, result, false);
            }
        },Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        PermissionCheck.checkAndrequestPermission(context, new PermissionCheck.PermissionCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    // A positive result grants every requested resource, including any that mapped
                    // to no Android permission.
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        },toPermissions(request.getResources()));

    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }
}
