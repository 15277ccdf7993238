/*
 * Receives NetworkTestTask's result: connected, with a mobile-data flag, or disconnected.
 */
package dk.alvivia.cirk.utils;

public interface NetworkTestListener {
    void onConnected(Boolean isMobileData);
    void onDisconnected();
}
