package com.allania.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;

/**
 * The host's part in the tests: MainActivity started as the app starts it, plugins taken from its
 * web view by their config.xml names, and callbacks that record what they are sent.
 */
public final class AppHost {

    private AppHost() {
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static CordovaWebView webView(MainActivity activity) {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends CordovaPlugin> T plugin(MainActivity activity, String feature) {
        return (T) webView(activity).getPluginManager().getPlugin(feature);
    }

    /** Calls execute as Cordova does, with the raw JSON args. */
    public static boolean exec(CordovaPlugin plugin, String action, String rawArgs, CallbackContext callback) {
        try {
            return plugin.execute(action, rawArgs, callback);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps what the plugin sends; results also go on to the web view, as in the app. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public Callback(MainActivity activity) {
            super("test", webView(activity));
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
            super.sendPluginResult(pluginResult);
        }

        /** The messages as Cordova hands them to the web side (strings JSON-quoted). */
        public List<String> messages() {
            List<String> list = new ArrayList<>();
            for (PluginResult r : results) {
                list.add(r.getMessage());
            }
            return list;
        }

        public String last() {
            return results.isEmpty() ? null : results.get(results.size() - 1).getMessage();
        }

        /** Waits, running the main looper, until a message containing the text arrives. */
        public String await(String text) {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                idle();
                for (String m : messages()) {
                    if (m != null && m.contains(text)) {
                        return m;
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            throw new AssertionError("no message with " + text + " in " + messages());
        }
    }
}
