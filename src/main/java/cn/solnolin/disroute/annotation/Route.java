package cn.solnolin.disroute.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 路由注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Route {

    /**
     * On a class, the context ("orders" or "/orders"); empty means the class's simple name.
     * On a method or a RouteInterface implementation, "/key/value".
     */
    String value() default "";

    boolean async() default false;
}
