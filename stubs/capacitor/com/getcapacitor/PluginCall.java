// Stand-in for Capacitor's PluginCall (the real library can't be built here): the options of one
// call from the web layer, and what the plugin settled it with, kept for the caller to read.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private boolean settled;
    private JSObject resolved;
    private String errorMessage;
    private String errorCode;
    private Exception error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Long getLong(String key) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        settled = true;
        resolved = value;
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, Exception exception) {
        reject(message, null, exception);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    private void reject(String message, String code, Exception exception) {
        settled = true;
        errorMessage = message;
        errorCode = code;
        error = exception;
    }

    /** False while the plugin still waits, for example on a permission prompt or a fix. */
    public boolean isSettled() {
        return settled;
    }

    /** What the call resolved with, or null when it was rejected or is still open. */
    public JSObject getResolved() {
        return resolved;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Exception getError() {
        return error;
    }
}
