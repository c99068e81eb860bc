/*
 * Core plugin that lets the page control the hosting activity. It can start an activity from an
 * intent described in JSON, check and request runtime permissions, finish the activity or go back,
 * and open another web page. handleCommand branches on the action name, and only the two
 * permission actions reply through the callback. The overrideBack flag set by the page is read by
 * onBack, which returns it to its caller and, when set, sends an "onBack" event to the page.
 */
package com.dortefen.xxzl.common.kolkie.plugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.dortefen.xxzl.common.kolkie.CallBackFunction;
import com.dortefen.xxzl.common.kolkie.Engine;
import com.dortefen.xxzl.common.kolkie.PageInterface;
import com.dortefen.xxzl.common.utils.PermissionCheck;

import org.json.JSONArray;
import org.json.JSONObject;

public class KolkieCore extends BasePlugin {

    /**
     * False until the page sends an overrideBack command.
     */
    private boolean overrideBack = false;
    /**
     * Uses the class name so PluginManager can create this plugin through Class.forName.
     */
    public final static String NAME = KolkieCore.class.getName();

    public KolkieCore(Engine webEngine, PageInterface gapInterface) {
        super(webEngine, gapInterface);
    }

    private int checkSelfPermission(final String permission) {

        // Below Android M there are no runtime permissions, so every permission is reported as
        // PERMISSION_GRANTED (0); denied is -1.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? this.getActivity().checkSelfPermission(permission) : PackageManager.PERMISSION_GRANTED;
    }

    private void startActivityForResult(Intent intent, int requestCode) {
        // Started from the page's fragment, so the activity result is delivered to that fragment.
        getGapInterface().getFragment().startActivityForResult(intent, requestCode);
    }

    @Override
    public String getName() {
        return "Core";
    }

    @Override
    public String handleCommand(String action, JSONObject args, final CallBackFunction callbackContext) {
        // The first five actions are matched case-insensitively; "back" and "startWeb" need an
        // exact match.
        if ("startActivity".equalsIgnoreCase(action)) {
            // A missing requestCode defaults to 0.
            int requestCode = args.optInt("requestCode");
            Intent intent = new Intent();
            String className = args.optString("class");
            if (!TextUtils.isEmpty(className)) {
                // The class is resolved against this app's own package through the activity
                // context.
                intent.setClassName(getActivity(), className);
            }

            String actionName = args.optString("actionName");
            if (!TextUtils.isEmpty(actionName)) {
                intent.setAction(actionName);
            }

            JSONArray categories = args.optJSONArray("category");
            if (categories != null && categories.length() > 0) {
                // Each entry becomes one category, e.g. ["a","b"] adds two categories.
                for (int i = 0; i < categories.length(); i++) {
                    intent.addCategory(categories.optString(i));
                }
            }

            String data = args.optString("data");
            if (!TextUtils.isEmpty(data)) {
                intent.setData(Uri.parse(data));
            }

            // This action sends nothing to the callback.
            startActivityForResult(intent, requestCode);
        } else if ("checkPermission".equalsIgnoreCase(action)) {
            int permission = checkSelfPermission(args.optString("permission"));
            // The page receives the result as text, e.g. "0" when granted or "-1" when denied.
            callbackContext.onCallBack(permission + "");
        } else if ("overrideBack".equalsIgnoreCase(action)) {
            // A missing "override" key resets the flag to false.
            overrideBack = args.optBoolean("override");
        } else if ("requestPermission".equalsIgnoreCase(action)) {
            // The "permission" key must hold a JSON array; each entry becomes one requested
            // permission name.
            JSONArray categories = args.optJSONArray("permission");
            String per[] = new String[categories.length()];
            for (int i = 0; i < per.length; i++) {
                per[i] = categories.optString(i);
            }
            PermissionCheck.checkAndrequestPermission(mEngine.getActivity(), new PermissionCheck.PermissionCallback() {
                @Override
                public void onResult(boolean result) {
                    // The page gets "true" or "false" from the permission check.
                    callbackContext.onCallBack(String.valueOf(result));
                }
            }, per);
        } else if ("finish".equalsIgnoreCase(action)) {
            if (getActivity() != null) {
                if (args != null) {
                    // A missing code defaults to 0; setResult must come before finish so the
                    // caller receives it.
                    int finishCode = args.optInt("code");
                    getActivity().setResult(finishCode, new Intent());
                }
                getActivity().finish();
            }
        } else if (action.equals("back")) {
            getActivity().onBackPressed();
        }else if (action.equals("startWeb")) {
            mGapInterface.startPage(args.optString("url"));
        }

        return "";
    }


    /**
     * Returns the flag so the caller knows whether the page took over the back press; the event
     * carries null data.
     */
    public boolean onBack() {
        if (overrideBack) {
            sendEvent(createMessage("onBack", null));
        }
        return overrideBack;
    }


}
