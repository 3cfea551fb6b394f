/*
 * Registers a device's push token for an employee through the FirebaseInsert SOAP operation.
 * doInBackground takes the employee ID and the token. registerFirebaseToken packs them, with a
 * fixed device type, into one JSON string and sends it as the deviceInformation property, and
 * onPostExecute logs whatever text comes back. Transport and parse errors return the exception
 * message instead of null, so those messages reach the log as well. A SOAP fault or an empty body
 * returns null and logs nothing.
 */
package com.sydano.iworksafe.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sydano.iworksafe.utilities.CertificatePinning;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class FirebaseAsynTask extends AsyncTask<String, Void, String> {
    private final String TAG = "iWorkSpace - FirebaseID";
    Context mContext;
    private String namespace = "http://tempuri.org/";
    private String mMethodName = "FirebaseInsert";
    private String soapAction = namespace;
    private String url = "https://api.company.example/iworksafe/SocialDistancingChecking.asmx";
    private String host = "api.company.example";
    private String file = "/iworksafe/SocialDistancingChecking.asmx?";
    private int port_number = 443;
    /**
     * Milliseconds, so 20 seconds, a tenth of the value the login tasks use.
     */
    private int timeout = 20000;

    public FirebaseAsynTask(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    protected String doInBackground(String... strings) {
        // Needs at least two parameters, employee ID then token. A null in either one skips the
        // call.
        if (strings[0] != null && strings[1] != null) {
            String empId = strings[0];
            String refreshedToken = strings[1];
            return registerFirebaseToken(empId, refreshedToken);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Null and empty results are skipped. Anything else is logged at error level, including an
        // exception message returned by registerFirebaseToken.
        if (result != null && !result.isEmpty()) {
            Log.e(TAG, "Firebase API Response: " + result);
        }
    }

    private String registerFirebaseToken(String empId, String deviceToken) {
        // A JSONException while filling the object is only printed, so the request still goes out
        // with whatever keys were added before it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EmpID", empId);
            jsonObject.put("FirebaseID", deviceToken);
            jsonObject.put("Device", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "------- Firebase API -------");
        SoapObject request = new SoapObject(namespace, mMethodName);
        // The JSON goes as one string property rather than as separate SOAP properties, e.g.
        // {"EmpID":"123","FirebaseID":"abc","Device":"Android"}.
        request.addProperty("deviceInformation", jsonObject.toString());
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        HttpsTransportSE httpTransport = new HttpsTransportSE(host, port_number, file, timeout);
        httpTransport.debug = true;
        String strSSLResponse = new CertificatePinning(mContext).ssl_pinning(httpTransport, "Firebase Token");
        Log.d(TAG + " - SSL Response", strSSLResponse);

        try {
            httpTransport.call(soapAction + mMethodName, envelope);
        } catch (HttpResponseException e) {
            Log.e(TAG + " HTTPLOG", e.getMessage());
            e.printStackTrace();
            // Returns the message instead of null, and onPostExecute then logs it as if it were a
            // response. A null message makes this return null.
            return e.getMessage();
        } catch (IOException e) {
            Log.e(TAG + " IOLOG", String.valueOf(e.getMessage()));
            e.printStackTrace();
            return e.getMessage();
        } catch (XmlPullParserException e) {
            Log.e(TAG + " XMLLOG", e.getMessage());
            e.printStackTrace();
            return e.getMessage();
        }

        Object response = null;
        try {
            response = envelope.getResponse();
            Log.i(TAG + " RESPONSE", String.valueOf(response));
        } catch (SoapFault e) {
            Log.e(TAG + " SOAPLOG", e.getMessage());
            e.printStackTrace();
            return null;
        }
        return response == null ? null : response.toString();
    }
}
