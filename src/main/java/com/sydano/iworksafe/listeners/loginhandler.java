package com.sydano.iworksafe.listeners;

/**
 * Receives the reply of a sign-in task, or null on failure, with the employee ID it was sent for.
 */
public interface loginhandler {
    /**
     * userId is the ID the task sent, even when result is null. A session should only be opened on
     * "Success".
     */
    void onLoginResponse(String result, String userId);
}
