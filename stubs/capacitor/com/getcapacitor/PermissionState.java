// Stand-in for Capacitor's PermissionState (the real library can't be built here).
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    PROMPT
}
