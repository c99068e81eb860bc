/*
 * Base for bridge plugins: it holds the engine and page interface that the manager passes to the
 * constructor, and turns a raw command into a handleCommand call. handler parses the args string
 * into JSON, and handleCommandThread posts handleCommand to the activity's UI thread. The String
 * returned to the caller is therefore always empty, and real results arrive only through the
 * callback. createMessage and sendEvent let subclasses push messages to the page without expecting
 * a reply.
 */
package com.dortefen.xxzl.common.kolkie.plugin;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.dortefen.xxzl.common.kolkie.CallBackFunction;
import com.dortefen.xxzl.common.kolkie.Engine;
import com.dortefen.xxzl.common.kolkie.KolkieMessage;
import com.dortefen.xxzl.common.kolkie.PageInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugins must extend this class and implement handleCommand.
 */

public abstract class BasePlugin {
    /**
     * The engine
     */
    protected Engine mEngine;

    /**
     * The page interface
     */
    protected PageInterface mGapInterface;

    /**
     * Identifiers for the plugin.
     */
    public abstract String getName();

    /**
     * When reached through handler, args is null if the raw string was empty or not valid JSON,
     * and the returned String is discarded.
     */
    public abstract String handleCommand(final String command, final JSONObject args, final CallBackFunction callback);


    protected KolkieMessage createMessage(String handlerName, String message) {
        KolkieMessage myMessage = new KolkieMessage();
        myMessage.setHandlerName(handlerName);
        myMessage.setData(message);

        return myMessage;
    }

    /**
     * Runs handleCommand on the UI thread, or reports false to the callback
     * when the activity is finishing or destroyed.
     *
     * @param command
     * @param args
     * @param callbackContext
     */
    public String handleCommandThread(final String command, final JSONObject args, final CallBackFunction callbackContext) {
        Activity activity = mEngine.getActivity();
        // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices check
        // isFinishing alone.
        if (!activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
            mEngine.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleCommand(command, args, callbackContext);
                }
            });

        } else {
            if (callbackContext != null) {
                // The callback gets the string "false"; handleCommand is not run at all.
                callbackContext.onCallBack(String.valueOf(false));
            }
        }
        // Empty whether the command was posted or refused, since handleCommand's own return value
        // never comes back here.
        return "";
    }

    public String handler(final String command, final String args, final CallBackFunction callbackContext) {
        JSONObject jsonObject = null;
        // Empty args skip parsing, and malformed JSON is only logged; in both cases handleCommand
        // receives null.
        if (!TextUtils.isEmpty(args)) {
            try {
                jsonObject = new JSONObject(args);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return handleCommandThread(command, jsonObject, callbackContext);
    }


    public Activity getActivity() {
        return mEngine.getActivity();
    }

    public PageInterface getGapInterface() {
        return mGapInterface;
    }


    /**
     * PluginManager looks up exactly this (Engine, PageInterface) signature by reflection, so
     * subclasses need a matching public constructor.
     */
    public BasePlugin(Engine webEngine, PageInterface gapInterface) {
        mGapInterface = gapInterface;
        mEngine = webEngine;
    }


    public void sendEvent(KolkieMessage message) {
        // The null callback means the page's reply, if any, is not received.
        mGapInterface.getBridgeEngine().callHandler(message, null);
    }
}
