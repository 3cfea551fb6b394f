/*
 * Stand-in for Firebase instance ID: its tokens come only from Google's servers, which no machine
 * here reaches. The result of getInstanceId.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    /**
     * Firebase's result also has getId; this one offers only the token.
     */
    String getToken();
}
