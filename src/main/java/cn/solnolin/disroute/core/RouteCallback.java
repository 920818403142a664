/*
 * Receives the RouteResult of a dispatch, always on a RoutePool thread.
 */
package cn.solnolin.disroute.core;

@FunctionalInterface
public interface RouteCallback<T,R> {

    void callback(RouteResult<T,R> res);
}
