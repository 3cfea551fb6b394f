/*
 * Tests Splash's version check and both sign-in routes against the company backend over HTTPS.
 * signIn fills Login's fields, clicks the button and waits for the task and its callback. The
 * tests then read the started activity, the toast, the session and the backend's records. Tests
 * that restart the backend with another key store or replace a service context restore the normal
 * backend in finally, so later tests meet the usual server.
 */
package com.sydano.iworksafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import backend.CompanyBackend;

import com.sydano.iworksafe.activities.Login;
import com.sydano.iworksafe.activities.Splash;
import com.sydano.iworksafe.activities.Web;
import com.sydano.iworksafe.utilities.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/** The version check and both sign-ins against the backend stand-in, pinned to its certificate. */
public class SignInTest extends BackendTest {

    private Login signIn(String employeeId, String password) throws Exception {
        // setup() runs create through resume, so the views exist and the click listener is set
        // before the fields are filled.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.login_employee_id)).setText(employeeId);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // Waits for LoginAsynTask and runs onLoginResponse on the main looper.
        finishTasks();
        return login;
    }

    private Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void newerVersionOffersTheStorePage() throws Exception {
        // The server reports version 9, above the installed versionCode.
        CompanyBackend.settings.setProperty("latest_version", "9");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        finishTasks();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button opens the store page and then finishes Splash.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = nextActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URL ends with the app's package name.
        assertEquals("https://play.google.com/store/apps/details?id=com.sydano.iworksafe", store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void passwordSignInOpensWebWithTheSession() throws Exception {
        Login login = signIn("E1001", "safe@1001");
        assertEquals(Web.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        SessionManager session = new SessionManager(login);
        assertTrue(session.isLoggedIn());
        assertEquals("E1001", session.getUserID());
        List<Map<String, String>> logins = CompanyBackend.records("emp_login");
        // regid must equal the ANDROID_ID that BackendTest stored, which is how the test sees that
        // the device identifier was sent.
        assertEquals(DEVICE_ID, logins.get(0).get("regid"));
    }

    @Test
    public void refusedSignInStaysOnLoginWithAMessage() throws Exception {
        // Both a wrong password and an empty employee ID must come back as "Invalid…" replies,
        // leave no session and start nothing.
        for (String[] refused : new String[][]{{"E1001", "wrong"}, {"", "safe@1001"}}) {
            Login login = signIn(refused[0], refused[1]);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login failed: Invalid"));
            assertFalse(login.isFinishing());
            assertNull(nextActivity());
            assertFalse(new SessionManager(login).isLoggedIn());
        }
    }

    @Test
    public void handedOverSignInOpensWeb() throws Exception {
        // The UId extra alone triggers the handed-over sign-in; nothing is clicked.
        Robolectric.buildActivity(Login.class, new Intent().putExtra("UId", "E1002")).setup();
        finishTasks();
        assertEquals(Web.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("E1002", CompanyBackend.records("atomSignIn").get(0).get("UId"));
    }

    @Test
    public void serverWithAnotherCertificateIsRefused() throws Exception {
        // The server now presents a certificate the app does not pin. The connection fails, the
        // task reports null and the toast says the server is not reachable.
        CompanyBackend.start("src/test/resources/unpinned.p12");
        try {
            signIn("E1001", "safe@1001");
            assertEquals("Login failed: server not reachable", ShadowToast.getTextOfLatestToast());
            assertNull(nextActivity());
        } finally {
            CompanyBackend.start(CompanyBackend.KEY_STORE);
        }
        // The verifier that pinning leaves for later connections matches the host against the certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CompanyBackend.KEY_STORE)) {
            keys.load(in, "changeit".toCharArray());
        }
        // The proxy session answers only getPeerCertificates, with the backend's certificate, and
        // returns null for everything else.
        Certificate[] chain = {keys.getCertificate(keys.aliases().nextElement())};
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates") ? chain : null);
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // The pinned certificate matches the backend's host name but not an unrelated host.
        assertTrue(verifier.verify("api.company.example", session));
        assertFalse(verifier.verify("api.crashlytics.com", session));
    }

    @Test
    public void emptyRepliesAreFailures() throws Exception {
        String service = "/iworksafe/IworkSafeLogin.asmx";
        // The login service is replaced with one that returns a SOAP envelope with an empty body.
        CompanyBackend.server.removeContext(service);
        CompanyBackend.server.createContext(service, exchange -> {
            byte[] empty = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body/></soap:Envelope>".getBytes();
            exchange.sendResponseHeaders(200, empty.length);
            exchange.getResponseBody().write(empty);
            exchange.close();
        });
        try {
            signIn("E1001", "safe@1001");
            Robolectric.buildActivity(Login.class, new Intent().putExtra("UId", "E1002")).setup();
            finishTasks();
            // Each of the two sign-ins shows one failure toast, and an empty reply reads as
            // "server not reachable".
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals("Login failed: server not reachable", ShadowToast.getTextOfLatestToast());
            // Splash receives no usable version and proceeds as up to date. With nobody signed in,
            // it opens Login.
            Robolectric.buildActivity(Splash.class).setup();
            finishTasks();
            assertEquals(Login.class.getName(), nextActivity().getComponent().getClassName());
        } finally {
            CompanyBackend.start(CompanyBackend.KEY_STORE);
        }
    }
}
