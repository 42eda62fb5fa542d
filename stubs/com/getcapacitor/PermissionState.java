// Capacitor 的替身（stand-in）：只含本应用调用到的成员。
package com.getcapacitor;

/**
 * Only two states; Capacitor also has PROMPT states.
 */
public enum PermissionState {
    GRANTED,
    DENIED
}
