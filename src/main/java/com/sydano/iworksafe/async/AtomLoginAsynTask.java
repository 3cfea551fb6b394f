/*
 * Signs a user in through the atomSignIn SOAP operation without a password and reports the outcome
 * to a loginhandler. The constructor builds a progress dialog that cannot be cancelled.
 * onPreExecute shows it on the UI thread, doInBackground runs ntLogin on a worker thread, and
 * onPostExecute dismisses the dialog and passes the raw response text and the user ID to the
 * listener. Network, parse and SOAP-fault errors all come back from ntLogin as null, so the
 * listener cannot tell them apart.
 */
package com.sydano.iworksafe.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.sydano.iworksafe.listeners.loginhandler;
import com.sydano.iworksafe.utilities.CertificatePinning;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class AtomLoginAsynTask extends AsyncTask<String, Void, String> {

    private String TAG = "iWorkSafe - Login AsynTask";
    private Context context;

    private String namespace = "http://tempuri.org/";
    private String methodname = "atomSignIn";
    private String soap_action = "http://tempuri.org/atomSignIn";
    private String url = "api.company.example/iworksafe/IworkSafeLogin.asmx";
    private String host = "api.company.example";
    private String file = "/iworksafe/IworkSafeLogin.asmx?";
    private int port_number = 443;

    /**
     * HttpsTransportSE takes this in milliseconds, so a call may wait up to 200 seconds before an
     * IOException ends it.
     */
    private int timeout = 200000;
    private loginhandler loginhandlerlistener;
    private ProgressDialog progressDialog;
    /**
     * Written in doInBackground and read in onPostExecute, and AsyncTask makes the worker's write
     * visible to the UI thread. It stays null when the parameter check fails, and the listener
     * then gets null for both arguments.
     */
    private String userId;

    public AtomLoginAsynTask(Context mContext, loginhandler loginhandler) {
        context = mContext;
        // The dialog is created here, so the task must be constructed on the UI thread with a
        // context that can host a window.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait while we generate a session through iPruAtom..");
        loginhandlerlistener = loginhandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // This cast throws unless the context is an AppCompatActivity. The dialog is not shown if
        // the activity is already destroyed.
        if (!((AppCompatActivity) context).isDestroyed())
            progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // Needs at least two parameters, employee ID then registration ID. A null in either one
        // skips the network call and reports null.
        if (params[0] != null && params[1] != null) {

            userId = params[0];

            String employeeID = params[0];
            String registrationID = params[1];

            return ntLogin(employeeID, registrationID);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Dismisses only while the dialog is showing and the activity is alive, so a destroyed
        // activity's window is never touched.
        if (progressDialog.isShowing() && !((AppCompatActivity) context).isDestroyed()) {
            progressDialog.dismiss();
        }

        loginhandlerlistener.onLoginResponse(result, userId);

    }

    private String ntLogin(String eid, String reg_id) {
        Log.d(TAG, "------- NT Login API -------" + eid);
        SoapObject request = new SoapObject(namespace, methodname);
        request.addProperty("Platform", "Android");
        request.addProperty("UId", eid);
        request.addProperty("regid", reg_id);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // implicitTypes leaves type attributes off the properties, and dotNet switches ksoap2 to
        // the encoding it uses for .NET-style services. Both must be set before call() serializes
        // the request.
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        HttpsTransportSE httpTransport = new HttpsTransportSE(host, port_number, file, timeout);
        httpTransport.debug = true;
        // The transport goes through CertificatePinning before the call. The returned string is
        // only logged and does not decide whether the request proceeds.
        String strSSLResponse = new CertificatePinning(context).ssl_pinning(httpTransport, "AtomLoginAsynTask");
        Log.d(TAG + " - SSL Response", strSSLResponse);

        try {
            httpTransport.call(soap_action, envelope);
        } catch (HttpResponseException e) {
            Log.e(TAG + " HTTPLOG", e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG + " IOLOG", String.valueOf(e.getMessage()));
            // Compares the exception's whole message text. Any other wording gets only the generic
            // log line above.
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
            // getResponse throws SoapFault when the body carries a fault instead of a result.
            response = envelope.getResponse();
            Log.e(TAG + "NT Login API response==**", String.valueOf(response));
        } catch (SoapFault e) {
            Log.e(TAG + " SOAPLOG", e.getMessage());
            e.printStackTrace();
            return null;
        }
        // If the call succeeded but the body was empty, getResponse returns null and so does this.
        return response == null ? null : response.toString();
    }
}
