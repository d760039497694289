// Weex 宿主的替身：标记可被 JavaScript 调用的模块方法
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Only uiThread is declared; Weex's JSMethod also has an alias element.
     */
    boolean uiThread() default true;
}
