/*
 * Unchecked exception that dispatch raises for a context that init never registered.
 */
package cn.solnolin.disroute.exception;

public class InvalidContextException extends RuntimeException {
}
