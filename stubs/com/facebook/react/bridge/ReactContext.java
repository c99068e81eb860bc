// Stand-in for React Native's ReactContext: the current activity and the JS modules; each call on a
// JS module goes to the JS event listener.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;

public class ReactContext extends ContextWrapper {

    /** The JS side: receives every call that native code makes on a JS module. */
    public interface JSEventListener {
        void onJSCall(String module, String method, Object[] args);
    }

    private volatile Activity currentActivity;
    private volatile JSEventListener jsListener;
    private volatile boolean active;

    public ReactContext(Context base) {
        super(base);
    }

    public void setJSEventListener(JSEventListener listener) {
        jsListener = listener;
    }

    /** Set by the host once the JS side runs. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean hasActiveCatalystInstance() {
        return active;
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(final Class<T> module) {
        return (T) Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[]{module}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            JSEventListener listener = jsListener;
            if (listener != null) {
                listener.onJSCall(module.getSimpleName(), method.getName(), args);
            }
            return null;
        });
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }
}
