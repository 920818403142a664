/*
 * Handler contract: RouteContext passes the dispatch param to onRoute and returns its result.
 */
package cn.solnolin.disroute.core;

@FunctionalInterface
public interface RouteInterface<T,R> {

    R onRoute(T t);
}
