package com.sydano.iworksafe.listeners;

/**
 * Receives the server's reply to a social distancing report, or null on failure.
 */
public interface violation {
    /**
     * SocialDistancingService only logs this reply. A failed report is not sent again.
     */
    void reportSocialDistancingViolation(String response);
}
