// Capacitor 的替身（stand-in）：只含本应用调用到的成员。
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** 插件名（网页里的 pluginId）和它按别名分组的系统权限 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    /**
     * Required here; Capacitor's name is optional.
     */
    String name();

    Permission[] permissions() default {};
}
