/*
 * An unchecked, message-only exception, so callers need not declare or catch it.
 */
package common;

/**
 * Thrown when the listening socket can't be opened.
 */
public class SocketSetupException extends RuntimeException {
    public SocketSetupException(String message) {
        super(message);
    }
}
