/*
 * Unchecked exception raised when dispatch runs before init or after close.
 */
package cn.solnolin.disroute.exception;

public class NotInitRouteException extends RuntimeException {
}
