package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class PluginWrapper {

    private static final String TAG = "PluginWrapper";
    private static Context sContext = null;
    private static final Set<PluginListener> sPluginListeners = new LinkedHashSet<PluginListener>();

    public static void init(Context context) {
        sContext = context;
        // a new game activity loads its own plugins
        synchronized (sPluginListeners) {
            sPluginListeners.clear();
        }
    }

    public static Context getContext() {
        return sContext;
    }

    /** Loads a plugin by class name with the game's Context, as the engine does. */
    public static Object initPlugin(String classFullName) {
        try {
            Class<?> c = Class.forName(classFullName.replace('/', '.'));
            return c.getDeclaredConstructor(Context.class).newInstance(sContext);
        } catch (Exception e) {
            Log.e(TAG, "Plugin " + classFullName + " can't be loaded", e);
            return null;
        }
    }

    public static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void runOnGLThread(Runnable r) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(r);
    }

    /** Runs a script in the game's JavaScript on the GL thread. */
    static void evalOnGLThread(final String script) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    public static void sendEvent(String name, JSONObject data) {
        evalOnGLThread("plugin.PluginWrapper.onEvent(" + JSONObject.quote(name) + "," + data + ")");
    }

    public static void addListener(PluginListener listener) {
        synchronized (sPluginListeners) {
            sPluginListeners.add(listener);
        }
    }

    public static void removeListener(PluginListener listener) {
        synchronized (sPluginListeners) {
            sPluginListeners.remove(listener);
        }
    }

    // a copy: listeners may remove themselves while being called
    private static List<PluginListener> listeners() {
        synchronized (sPluginListeners) {
            return new ArrayList<PluginListener>(sPluginListeners);
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = true;
        for (PluginListener listener : listeners()) {
            result &= listener.onActivityResult(requestCode, resultCode, data);
        }
        return result;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginListener listener : listeners()) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void onResume() {
        for (PluginListener listener : listeners()) {
            listener.onResume();
        }
    }

    public static void onPause() {
        for (PluginListener listener : listeners()) {
            listener.onPause();
        }
    }

    public static void onDestroy() {
        for (PluginListener listener : listeners()) {
            listener.onDestroy();
        }
    }
}
