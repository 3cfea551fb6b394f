/*
 * Limits a ksoap2 HTTPS transport to server certificates that chain to the certificates in a
 * bundled BKS keystore, and reports the outcome as a localized string. ssl_pinning loads that
 * keystore, builds trust managers from it and puts them in an SSLContext. It then gives that
 * context's socket factory to the transport's connection. As a side effect, each call also
 * replaces the default hostname verifier for the whole process.
 */
package com.sydano.iworksafe.utilities;

import android.content.Context;
import android.util.Log;

import com.sydano.iworksafe.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.ksoap2.transport.HttpsServiceConnectionSE;
import org.ksoap2.transport.HttpsTransportSE;

public class CertificatePinning {
    // The platform's own verifier, which checks that the certificate names the host.
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
    private Context context;
    private String TAG = "iWorkSafe- Certificate Pinning ";

    public CertificatePinning(Context context) {
        this.context = context;
    }

    /**
     * Returns the ssl_pinning_success string once the transport is set up. If loading the keystore
     * or building the context throws one of the caught checked exceptions, it logs the error and
     * returns ssl_pinning_fail. pinning_for only labels log lines.
     */
    public String ssl_pinning(HttpsTransportSE androidHttpTransport, final String pinning_for) {
        Log.d(TAG, pinning_for);
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            InputStream localTrustStore = context.getResources().openRawResource(R.raw.pinningcert_2021);
            KeyStore localKeyStore = KeyStore.getInstance("BKS");
            // The password comes from a string resource, and a wrong password makes load throw
            // IOException, which leads to the failure string.
            localKeyStore.load(localTrustStore, context.getString(R.string.keystore_password).toCharArray());
            // Initialising from this keystore makes its certificates the only trust anchors, in
            // place of the system store.
            tmf.init(localKeyStore);
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is offered, and a null random source
            // uses the default secure random.
            sslContext.init(null, tmf.getTrustManagers(), null);
            // This sets the default verifier for all HttpsURLConnection instances created
            // afterwards, not just this transport. It logs the cipher and leaves the decision to
            // the platform's verifier.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    Log.e("CipherUsed", "Pinning For = " + pinning_for + " " + sslSession.getCipherSuite());
                    return PLATFORM_VERIFIER.verify(hostname, sslSession);
                }
            });
            ((HttpsServiceConnectionSE) androidHttpTransport.getServiceConnection()).setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            return context.getString(R.string.ssl_pinning_fail);
        } catch (CertificateException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            return context.getString(R.string.ssl_pinning_fail);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            return context.getString(R.string.ssl_pinning_fail);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            return context.getString(R.string.ssl_pinning_fail);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            return context.getString(R.string.ssl_pinning_fail);
        }
        return context.getString(R.string.ssl_pinning_success);
    }
}
