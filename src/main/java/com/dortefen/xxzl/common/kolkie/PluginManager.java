/*
 * Maps plugin class names to plugin instances that are created on first use and routes bridge
 * commands to them. getPlugin checks the LinkedHashMap cache and, on a miss, builds the plugin by
 * reflection with the shared engine and page interface, then stores it. dispatch resolves a plugin
 * and hands it the command, the raw args string and the callback. It turns a missing plugin into
 * "not found" and any thrown Throwable into its message. sendEvent pushes a named event to the
 * page through the bridge engine with no reply callback.
 */
package com.dortefen.xxzl.common.kolkie;

import android.text.TextUtils;

import com.dortefen.xxzl.common.kolkie.plugin.BasePlugin;
import com.dortefen.xxzl.common.kolkie.plugin.KolkieCore;

import java.util.LinkedHashMap;

public class PluginManager {

    /**
     * Keyed by fully qualified class name, which is the same string passed to Class.forName.
     */
    private final LinkedHashMap<String, BasePlugin> plugins = new LinkedHashMap<String, BasePlugin>();
    private PageInterface pageInterface;
    private Engine engine;

    public PluginManager(Engine kolkieEngine,
                         PageInterface pageInterface) {
        this.engine = kolkieEngine;
        this.pageInterface = pageInterface;
    }

    /**
     * Instantiates the plugin class with the given name through reflection.
     */
    private BasePlugin createPlugin(String className) {
        Class<?> c = null;
        try {
            // A null or empty name skips the lookup, leaving c null so the method returns null
            // without throwing.
            if (!TextUtils.isEmpty(className)) {
                c = Class.forName(className);
            }
            // Classes that do not extend BasePlugin yield null instead of a ClassCastException;
            // the class must declare a public (Engine, PageInterface) constructor.
            if (c != null && BasePlugin.class.isAssignableFrom(c)) {
                return (BasePlugin) c.getConstructor(Engine.class, PageInterface.class)
                        .newInstance(engine, pageInterface);
            }
        } catch (Exception e) {
            // Any reflection failure (unknown class, missing constructor, constructor exception)
            // is logged and ends in a null return.
            e.printStackTrace();
            System.out.println("Error adding plugin " + className + ".");
        }
        return null;
    }

    public BasePlugin getPlugin(String className) {
        BasePlugin plugin = plugins.get(className);
        if (plugin == null) {
            plugin = createPlugin(className);
            // A failed creation stores null, but get then returns null again, so creation is
            // retried on every later request for that name.
            plugins.put(className, plugin);
        }
        return plugin;
    }

    public KolkieCore getKolkieCore() {
        // NAME is KolkieCore's own class name, so the core plugin is built and cached through the
        // same reflection path.
        return (KolkieCore) getPlugin(KolkieCore.NAME);
    }

    public String dispatch(String pluginName, String command, String args, CallBackFunction callback) {
        BasePlugin plugin = getPlugin(pluginName);
        try {
            if (plugin != null) {
                // Plugins built on BasePlugin return "" here because handleCommand runs later on
                // the UI thread; replies go through callback.
                return plugin.handler(command, args, callback);
            } else {
                return "not found";
            }
        } catch (Throwable t) {
            // May return null when the Throwable carries no message.
            return t.getMessage();
        }
    }

    public void sendEvent(String eventName, String data) {
        KolkieMessage message = new KolkieMessage();
        message.setHandlerName(eventName);
        message.setData(data);
        pageInterface.getBridgeEngine().callHandler(message, null);
    }
}
