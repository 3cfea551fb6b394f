/*
 * Tells the BluetoothStatus SOAP operation that Bluetooth is off for a given user ID, as a
 * background call whose result nobody reads. doInBackground hands the first parameter to
 * sendReport. sendReport builds the request, sets up the transport through CertificatePinning and
 * makes the call. Transport, parse and SOAP-fault errors are logged and become null, and
 * onPostExecute does nothing with the result either way.
 */
package com.sydano.iworksafe.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sydano.iworksafe.utilities.CertificatePinning;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class BluetoothTurnOffAsynTask extends AsyncTask<String, Void, String> {
    private String TAG = "iWorkSafe - Violation AsynTask";
    private Context context;
    private String namespace = "http://tempuri.org/";
    private String methodname = "BluetoothStatus";
    private String soap_action = "http://tempuri.org/BluetoothStatus";
    private String url = "https://api.company.example/iworksafe/SocialDistancingChecking.asmx";
    private String host = "api.company.example";
    private String file = "/iworksafe/SocialDistancingChecking.asmx?";
    private int port_number = 443;

    /**
     * Milliseconds, so each call may take up to 200 seconds.
     */
    private int timeout = 200000;

    /**
     * Keeps only the context, which CertificatePinning needs on each call. No UI is created or
     * touched.
     */
    public BluetoothTurnOffAsynTask(Context mContext) {
        context = mContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first parameter is read, and a null there skips the request.
        if (params[0] != null) {
            String empId = params[0];
            return this.sendReport(empId);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The result is not passed on anywhere, so the outcome of a report shows up only in the
        // log.
        super.onPostExecute(result);
    }

    private String sendReport(String eid) {
        Log.d(TAG, "------- BLUETOOTH TURNED OFF API -------" + eid);
        SoapObject request = new SoapObject(namespace, methodname);
        request.addProperty("UId", eid);
        // The status is always the text OFF, so this request has no way to report Bluetooth being
        // turned on.
        request.addProperty("statusofdevice", "OFF");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        HttpsTransportSE httpTransport = new HttpsTransportSE(host, port_number, file, timeout);
        httpTransport.debug = true;
        // The pinning result string is only logged, and the request goes ahead whatever it says.
        String strSSLResponse = new CertificatePinning(context).ssl_pinning(httpTransport, "BluetoothAsynTask");
        Log.d(TAG + " - SSL Response", strSSLResponse);

        try {
            httpTransport.call(soap_action, envelope);
        } catch (HttpResponseException e) {
            Log.e(TAG + " HTTPLOG", e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG + " IOLOG", String.valueOf(e.getMessage()));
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
        Object response = null;
        try {
            // On a fault body this throws SoapFault. That catch logs it and falls through without
            // returning, leaving response null.
            response = envelope.getResponse();
            Log.e(TAG + "Reporting API response==**", String.valueOf(response));
        } catch (SoapFault e) {
            Log.e(TAG + " SOAPLOG", e.getMessage());
            e.printStackTrace();
        }
        // A missing response after a SOAP fault yields null
        try {
            return response.toString();
        } catch (Exception e) {
            return null;
        }
    }

}
