/*
 * A boolean test applied to one value of type T.
 */
package cn.solnolin.disroute.core;

/**
 * 过滤器
 */
@FunctionalInterface
public interface RouteFilter<T> {

    boolean accept(T data);

}
