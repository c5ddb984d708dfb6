// Stand-in for Capacitor's Plugin base class (the real library can't be built here): the members
// the two plugins call, joined to the BridgeActivity that created the plugin.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
    private BridgeActivity activity;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    void setActivity(BridgeActivity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void load() {}

    protected void handleOnDestroy() {}

    void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
            listener.accept(data);
        }
    }

    /**
     * This stub gives only GRANTED or PROMPT, checking each permission of the alias at the time of
     * the call; Capacitor also reports PROMPT_WITH_RATIONALE and DENIED once a prompt has been
     * answered, so code that branches on a denial is not reached here.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsOf(alias)) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /**
     * Asks the activity for the alias's permissions; the answer, when it reaches the activity,
     * hands the saved call to the plugin's permission callback of that name.
     */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        Method callback = permissionCallback(callbackName);
        int requestCode = activity.savePermissionCallback(() -> {
            try {
                callback.invoke(this, call);
            } catch (IllegalAccessException | InvocationTargetException error) {
                throw new IllegalStateException("Permission callback " + callbackName + " failed", error);
            }
        });
        activity.requestPermissions(permissionsOf(alias), requestCode);
    }

    private String[] permissionsOf(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                return permission.strings();
            }
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }

    private Method permissionCallback(String name) {
        for (Method method : getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(PermissionCallback.class)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new IllegalArgumentException("No @PermissionCallback " + name);
    }
}
