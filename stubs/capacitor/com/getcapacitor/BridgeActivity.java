// Stand-in for Capacitor's BridgeActivity (the real library can't be built here): creates and
// loads the registered plugins, routes permission answers to them, and gives the web layer's side
// (here the example and the tests) calls by plugin and method name and event listeners.
package com.getcapacitor;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends FragmentActivity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private int nextRequestCode = 1;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create " + pluginClass.getName(), error);
            }
            plugin.setActivity(this);
            plugins.add(plugin);
            plugin.load();
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins) {
            plugin.handleOnDestroy();
        }
        super.onDestroy();
    }

    int savePermissionCallback(Runnable callback) {
        int requestCode = nextRequestCode++;
        permissionCallbacks.put(requestCode, callback);
        return requestCode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Runnable callback = permissionCallbacks.remove(requestCode);
        if (callback != null) {
            callback.run();
        }
    }

    /** Calls a plugin method as the web layer does, by plugin name and method name, with JSON options. */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject options) {
        Plugin plugin = plugin(pluginName);
        PluginCall call = new PluginCall(options);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException(pluginName + "." + methodName + " is not a plugin method");
            }
            method.invoke(plugin, call);
        } catch (NoSuchMethodException | IllegalAccessException error) {
            throw new IllegalArgumentException("No plugin method " + pluginName + "." + methodName, error);
        } catch (InvocationTargetException error) {
            throw new IllegalStateException(pluginName + "." + methodName + " failed", error.getCause());
        }
        return call;
    }

    /** Adds a web-layer listener for one of a plugin's events. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        plugin(pluginName).addListener(eventName, listener);
    }

    private Plugin plugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getClass().getAnnotation(CapacitorPlugin.class).name().equals(name)) {
                return plugin;
            }
        }
        throw new IllegalArgumentException("No plugin " + name);
    }
}
