/*
 * Unchecked exception for a malformed route annotation, or for a parameter whose key cannot be
 * read.
 */
package cn.solnolin.disroute.exception;

public class InvalidRoutePathException extends RuntimeException {

    public InvalidRoutePathException() {
    }

    public InvalidRoutePathException(String message) {
        super(message);
    }
}
