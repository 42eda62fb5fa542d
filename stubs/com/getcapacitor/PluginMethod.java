// Capacitor 的替身（stand-in）：只含本应用调用到的成员。
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** 只有带这个注解的方法网页才能调用 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {
}
