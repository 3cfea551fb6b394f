package com.sydano.iworksafe;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import backend.CompanyBackend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Runs the app under Robolectric with the company backend's stand-in up. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    public static final String DEVICE_ID = "a1b2c3d4e5f60718";

    @Before
    public void startBackend() throws Exception {
        CompanyBackend.start();
        // Clears what earlier tests recorded, so tests can read records(...).get(0) as their own
        // first call.
        CompanyBackend.reset();
        // A fixed ANDROID_ID lets tests match the device ID that the sign-in sends.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** Waits for every AsyncTask started so far, then runs what they posted to the main thread. */
    public static void finishTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        // The serial executor runs tasks in order, so this marker finishes only after every task
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // Fails after 30 seconds instead of hanging on a stuck task.
        marker.get(30, TimeUnit.SECONDS);
        // Runs the callbacks that the tasks posted. Tasks started by those callbacks need another
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
