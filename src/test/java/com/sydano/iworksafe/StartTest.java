/*
 * Runs Splash against the company backend and reports which screen it starts after the version
 * check. The first start runs signed out. Writing the session preferences in between makes the
 * second start take the signed-in route.
 */
package com.sydano.iworksafe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sydano.iworksafe.activities.Login;
import com.sydano.iworksafe.activities.Splash;
import com.sydano.iworksafe.activities.Web;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher checks the version, then opens Login or Web. Also the start command. */
public class StartTest extends BackendTest {

    /**
     * Each call builds a fresh Splash, waits for the version task and takes the next started
     * activity from the queue.
     */
    private String start() throws Exception {
        Robolectric.buildActivity(Splash.class).setup();
        finishTasks();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String screen = next.getComponent().getClassName();
        System.out.println("The app opened " + screen.substring(screen.lastIndexOf('.') + 1));
        return screen;
    }

    @Test
    public void opensLoginWhenSignedOutAndWebWhenSignedIn() throws Exception {
        assertEquals(Login.class.getName(), start());
        // These are the same preference file and keys that SessionManager reads, which marks E1001
        // as signed in.
        RuntimeEnvironment.getApplication().getSharedPreferences("IWORKSAFE_SP", Context.MODE_PRIVATE)
                .edit().putBoolean("IsLoggedIn", true).putString("userid", "E1001").commit();
        assertEquals(Web.class.getName(), start());
    }
}
