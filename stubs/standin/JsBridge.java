// Stand-in for the JS side of React Native: the host's part of the bridge. It makes the modules and
// view managers of each package, calls a @ReactMethod by module and method name with JSON arguments,
// makes a view by its manager's name and sets its @ReactProp props, and keeps every call that native
// code makes on a JS module (device events, view events, screens mounted), handing each to a listener.
package standin;

import android.content.Context;
import android.view.View;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JsBridge implements ReactContext.JSEventListener {

    /** One call that native code made on the JS side: a module, a method and its arguments. */
    public static class Event {
        public final String module;
        public final String method;
        public final List<Object> args;

        Event(String module, String method, List<Object> args) {
            this.module = module;
            this.method = method;
            this.args = args;
        }

        /** The event's name: the first argument of an emit, the second of a view event. */
        public String name() {
            if ("receiveEvent".equals(method)) return String.valueOf(args.get(1));
            return args.isEmpty() ? method : String.valueOf(args.get(0));
        }

        /** The payload: the last argument. */
        public Object data() {
            return args.isEmpty() ? null : args.get(args.size() - 1);
        }

        @Override
        public String toString() {
            return module + "." + method + " " + args;
        }
    }

    /** What JS gets back from one call: the callback invocations and the promise's outcome. */
    public static class Reply implements Callback, Promise {
        public final List<Object[]> callbacks = new CopyOnWriteArrayList<>();
        public volatile Object resolved;
        public volatile String rejected;
        public volatile Object returned;
        private final CountDownLatch settled = new CountDownLatch(1);

        @Override
        public void invoke(Object... args) {
            callbacks.add(args);
            settled.countDown();
        }

        @Override
        public void resolve(Object value) {
            resolved = value;
            settled.countDown();
        }

        @Override
        public void reject(String code, String message) {
            rejected = code + ": " + message;
            settled.countDown();
        }

        @Override
        public void reject(Throwable e) {
            reject("error", String.valueOf(e));
        }

        /** Waits until a callback is invoked or the promise settles; true if it did in time. */
        public boolean await(long millis) throws InterruptedException {
            return settled.await(millis, TimeUnit.MILLISECONDS);
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            for (Object[] args : callbacks) s.append("callback ").append(Arrays.toString(args)).append(' ');
            if (resolved != null) s.append("resolve ").append(resolved).append(' ');
            if (rejected != null) s.append("reject ").append(rejected).append(' ');
            if (returned != null) s.append("returned ").append(returned);
            return s.toString().trim();
        }
    }

    private final ReactApplicationContext reactContext;
    private final Map<String, NativeModule> modules = new HashMap<>();
    private final Map<String, ViewManager> viewManagers = new HashMap<>();
    private final Map<View, ViewManager> views = new HashMap<>();
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private volatile ReactContext.JSEventListener listener;

    public JsBridge(ReactApplicationContext reactContext, List<ReactPackage> packages) {
        this.reactContext = reactContext;
        reactContext.setJSEventListener(this);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                modules.put(module.getName(), module);
            }
            for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
                viewManagers.put(manager.getName(), manager);
            }
        }
        reactContext.setActive(true);
    }

    public void setListener(ReactContext.JSEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onJSCall(String module, String method, Object[] args) {
        events.add(new Event(module, method, args == null ? new ArrayList<>() : Arrays.asList(args)));
        ReactContext.JSEventListener l = listener;
        if (l != null) {
            l.onJSCall(module, method, args);
        }
    }

    public List<Event> events() {
        return events;
    }

    /** The events of that name so far, oldest first. */
    public List<Event> events(String name) {
        List<Event> found = new ArrayList<>();
        for (Event event : events) {
            if (event.name().equals(name)) found.add(event);
        }
        return found;
    }

    public NativeModule module(String name) {
        return modules.get(name);
    }

    public ViewManager viewManager(String name) {
        return viewManagers.get(name);
    }

    /** Calls Module.method with the JSON arguments; callbacks and promises are made for the Reply. */
    public Reply call(String module, String method, String jsonArgs) throws Exception {
        NativeModule target = modules.get(module);
        if (target == null) throw new IllegalArgumentException("no module " + module);
        JSONArray args = new JSONArray(jsonArgs == null || jsonArgs.isEmpty() ? "[]" : jsonArgs);
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)) continue;
            Reply reply = new Reply();
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Callback.class || types[i] == Promise.class) {
                    values[i] = reply;
                } else {
                    values[i] = convert(next < args.length() ? args.get(next) : JSONObject.NULL, types[i], null);
                    next++;
                }
            }
            try {
                reply.returned = m.invoke(target, values);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                throw e;
            }
            return reply;
        }
        throw new IllegalArgumentException("no method " + module + "." + method);
    }

    /** Makes the view of that manager in the given context (an activity) and sets its props. */
    public View createView(String managerName, Context context, String jsonProps) throws Exception {
        ViewManager manager = viewManagers.get(managerName);
        if (manager == null) throw new IllegalArgumentException("no view manager " + managerName);
        View view = manager.createView(new ThemedReactContext(reactContext, context));
        if (view.getId() == View.NO_ID) view.setId(View.generateViewId());
        views.put(view, manager);
        setProps(view, jsonProps);
        return view;
    }

    /** Sets each prop through the manager's @ReactProp setter; a null prop takes its default. */
    public void setProps(View view, String jsonProps) throws Exception {
        ViewManager manager = views.get(view);
        JSONObject props = new JSONObject(jsonProps == null || jsonProps.isEmpty() ? "{}" : jsonProps);
        Iterator<String> keys = props.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Method setter = null;
            for (Method m : manager.getClass().getMethods()) {
                ReactProp prop = m.getAnnotation(ReactProp.class);
                if (prop != null && prop.name().equals(key)) setter = m;
            }
            if (setter == null) throw new IllegalArgumentException("no prop " + key + " on " + manager.getName());
            Class<?> type = setter.getParameterTypes()[1];
            try {
                setter.invoke(manager, view, convert(props.get(key), type, setter.getAnnotation(ReactProp.class)));
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                throw e;
            }
        }
    }


    private static Object convert(Object value, Class<?> type, ReactProp prop) throws JSONException {
        if (value == JSONObject.NULL) {
            if (type == boolean.class) return prop != null && prop.defaultBoolean();
            if (type == int.class) return prop == null ? 0 : prop.defaultInt();
            if (type == float.class) return prop == null ? 0f : prop.defaultFloat();
            if (type == double.class) return prop == null ? 0d : prop.defaultDouble();
            return null;
        }
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == boolean.class || type == Boolean.class) return value;
        if (type == String.class) return value.toString();
        if (type == ReadableMap.class) return toMap((JSONObject) value);
        if (type == ReadableArray.class) return toArray((JSONArray) value);
        return value;
    }

    public static WritableNativeMap toMap(JSONObject json) throws JSONException {
        WritableNativeMap map = new WritableNativeMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value == JSONObject.NULL) map.putNull(key);
            else if (value instanceof JSONObject) map.putMap(key, toMap((JSONObject) value));
            else if (value instanceof JSONArray) map.putArray(key, toArray((JSONArray) value));
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else map.putString(key, value.toString());
        }
        return map;
    }

    public static WritableNativeArray toArray(JSONArray json) throws JSONException {
        WritableNativeArray array = new WritableNativeArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value == JSONObject.NULL) array.pushNull();
            else if (value instanceof JSONObject) array.pushMap(toMap((JSONObject) value));
            else if (value instanceof JSONArray) array.pushArray(toArray((JSONArray) value));
            else if (value instanceof Boolean) array.pushBoolean((Boolean) value);
            else if (value instanceof Number) array.pushDouble(((Number) value).doubleValue());
            else array.pushString(value.toString());
        }
        return array;
    }
}
