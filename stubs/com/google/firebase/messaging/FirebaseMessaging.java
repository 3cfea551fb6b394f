/*
 * Stand-in for Firebase messaging: topics live on Google's servers, which no machine here reaches,
 * so this one records the subscriptions locally.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        // Completes at once; in Firebase the task waits on its servers.
        return Tasks.forResult(null);
    }
}
