// Capacitor 的替身（stand-in）：只含本应用调用到的成员。
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** 权限申请有结果后，由 Bridge 按方法名调用 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionCallback {
}
