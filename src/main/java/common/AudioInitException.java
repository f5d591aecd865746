/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package common;

/**
 * Thrown when the microphone can't be opened or is held by another app.
 */
public class AudioInitException extends RuntimeException {
    public AudioInitException(String message) {
        super(message);
    }
}
