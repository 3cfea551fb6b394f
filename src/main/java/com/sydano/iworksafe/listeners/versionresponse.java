package com.sydano.iworksafe.listeners;

/**
 * Receives the latest app version from the version check, or null on failure.
 */
public interface versionresponse {
    /**
     * Splash parses this as an integer. A null or non-numeric reply counts as version 0.
     */
    void onResponseReceived(String response);
}
