/*
 * One callback through which a connection screen reports its own end, by tag.
 */
package common;

/**
 * Implemented by the activity that hosts a connection screen; the screen calls it with its tag
 * when the connection ends.
 */
public interface DisconnectListener {
    void onFragmentExit(String tag);
}
