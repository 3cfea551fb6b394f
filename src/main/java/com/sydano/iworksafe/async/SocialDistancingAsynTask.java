/*
 * Sends a device-information string to a SOAP web service on a background thread and hands the
 * service's reply to a violation listener on the UI thread. A call to execute(String) runs
 * doInBackground, which delegates to sendReport; that method builds a SOAP 1.1 request, configures
 * an HTTPS transport, applies certificate pinning, calls the service and turns the reply into
 * text. Any HTTP, I/O, XML parsing or empty-reply failure becomes null. onPostExecute passes that
 * result, null included, to reportSocialDistancingViolation.
 */
package com.sydano.iworksafe.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sydano.iworksafe.listeners.violation;
import com.sydano.iworksafe.utilities.CertificatePinning;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class SocialDistancingAsynTask extends AsyncTask<String, Void, String> {

    private String TAG = "iWorkSafe - Violation AsynTask";
    private String userId;
    private Context context;
    private violation violationlistener;

    // Violation report API parameters
    private String namespace = "http://tempuri.org/";
    private String methodname = "getDistances";
    private String soap_action = "http://tempuri.org/getDistances";
     private String url = "https://portal.example/iworksafe/GPS.asmx";
    private String host = "portal.example";
    private String file = "/iworksafe/SocialDistancingChecking.asmx?";


    private int port_number = 443;
    private int timeout = 200000;

    public SocialDistancingAsynTask(Context context, violation violationlistener) {
        this.context = context;
        this.violationlistener = violationlistener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // A null first argument skips the network call entirely, and the listener then receives
        // null.
        if (params[0] != null) {
            return sendReport(params[0]);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // This runs on the UI thread after doInBackground. The listener must handle null, because
        // every failure path in sendReport returns null.
        violationlistener.reportSocialDistancingViolation(response);
    }


    private String sendReport(String deviceInformation) {

        Log.d(TAG, "------- SEND REPORT API -------" + deviceInformation);
        SoapObject request = new SoapObject(namespace, methodname);
        request.addProperty("deviceInformation", deviceInformation);

        Object response = null;
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        // The dotNet flag makes ksoap2 qualify request elements the way ASP.NET ASMX services
        // expect.
        envelope.dotNet = true;

        // The connection is built from host, port_number and file rather than url. The timeout of
        // 200000 ms allows up to 200 seconds per call.
        HttpsTransportSE androidHttpsTransport = new HttpsTransportSE(host, port_number, file, timeout);
        androidHttpsTransport.debug = true;

        CertificatePinning certificatePinning = new CertificatePinning(context);
        // Pinning is applied to the transport before call() so that the TLS handshake is checked
        // against it. The returned string is only logged.
        String stringRes = certificatePinning.ssl_pinning(androidHttpsTransport, "SocialDistancingAsynTask");
        Log.d(TAG + " - SSL Response", stringRes);
        try {
            androidHttpsTransport.call(soap_action, envelope);
        } catch (HttpResponseException e) {
            Log.e(TAG + " HTTPLOG", e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG + " IOLOG", String.valueOf(e.getMessage()));
            // An exact match on the trust-anchor failure message adds a specific log line. Every
            // other I/O error is only logged generically before returning null.
            if (String.valueOf(e.getMessage()).equals("java.security.cert.CertPathValidatorException: Trust anchor for certification path not found.")) {
                Log.e(TAG, "iPruAtom Certificate Expired!!");
            }
            e.printStackTrace();
            return null;
        } catch (XmlPullParserException e) {
            Log.e(TAG + " XMLLOG", e.getMessage());
            e.printStackTrace();
            return null;
        }

        try {
            response = envelope.getResponse();
            Log.e(TAG + "Reporting API response==**", String.valueOf(response));
        } catch (SoapFault soapFault) {
            Log.e(TAG + " SOAPLOG", soapFault.getMessage());
            soapFault.printStackTrace();
        }

        // When response is null, from a fault or an empty reply, toString throws. The catch turns
        // that into a null result.
        try {
            return response.toString();
        } catch (Exception e) {
            return null;
        }
    }

}
