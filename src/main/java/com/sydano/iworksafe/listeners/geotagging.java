package com.sydano.iworksafe.listeners;

/**
 * Receives the reply of the geotagging task: the server's answer, "location_fail", or null.
 */
public interface geotagging {
    /**
     * Callers must tell "location_fail" apart from null, since both mean no result was stored.
     */
    void onGeoTaggingResponse(String response);
}
