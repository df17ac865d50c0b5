package com.cyvero.pinpai.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 权限被拒绝注解。
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionNo {

    /**
     * 请求时自定义的请求码，请确保唯一性。
     *
     * @return like: {@code 100}.
     */
    int value() default 0;
}
