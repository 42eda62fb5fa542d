// Capacitor 的替身（stand-in）：只含本应用调用到的成员。
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    /**
     * Both members are required here; Capacitor gives them defaults.
     */
    String[] strings();
}
