/*
 * Runtime-retained type annotation whose hasAuth flag reflection can read to mark classes needing
 * authorization.
 */
package com.almetix.authorization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记需要授权的功能类
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AuthorizationType {

    boolean hasAuth();
}
