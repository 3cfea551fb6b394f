/*
 * Signs an employee in with an ID, password and registration ID through the emp_login SOAP
 * operation and reports the outcome to a loginhandler. The constructor builds a progress dialog,
 * which onPreExecute shows. doInBackground runs ntLogin on the worker thread, and onPostExecute
 * dismisses the dialog and passes the response text and the user ID to the listener. Errors at any
 * stage of the call produce null, the same value an empty reply gives.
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

public class LoginAsynTask extends AsyncTask<String, Void, String> {

    private String TAG = "iWorkSafe - Login AsynTask";
    private Context context;

    private String namespace = "http://tempuri.org/";
    private String methodname = "emp_login";
    private String soap_action = "http://tempuri.org/emp_login";
    private String url = "https://api.company.example/iworksafe/IworkSafeLogin.asmx";
    private String host = "api.company.example";
    private String file = "/iworksafe/IworkSafeLogin.asmx?";
    private int port_number = 443;

    /**
     * Milliseconds, so a call may block the worker thread for up to 200 seconds.
     */
    private int timeout = 200000;
    private loginhandler loginhandlerlistener;
    private ProgressDialog progressDialog;
    /**
     * Set on the worker thread and read in onPostExecute. It is null when the parameter check
     * fails, and the listener then gets null for both arguments.
     */
    private String userId;

    public LoginAsynTask(Context mContext, loginhandler loginhandler) {
        context = mContext;
        // Creating the dialog here means the task must be constructed on the UI thread with a
        // context that can show a window.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please Wait..");
        loginhandlerlistener = loginhandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Throws ClassCastException unless the context is an AppCompatActivity. The dialog is not
        // shown for a destroyed activity.
        if (!((AppCompatActivity) context).isDestroyed())
            progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // Callers must pass three entries: employee ID, password and registration ID. Only the
        // first two are checked for null, and the third is sent as given.
        if (params[0] != null && params[1] != null) {

            userId = params[0];

            String employeeID = params[0];
            String password = params[1];
            String registrationID = params[2];

            return ntLogin(employeeID, password, registrationID);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Checks both that the dialog is up and that the activity is alive, so dismissing never
        // targets a destroyed activity's window.
        if (progressDialog.isShowing() && !((AppCompatActivity) context).isDestroyed()) {
            progressDialog.dismiss();
        }

        loginhandlerlistener.onLoginResponse(result, userId);

    }

    private String ntLogin(String eid, String pwd, String reg_id) {
        Log.d(TAG, "------- NT Login API -------" + eid);
        SoapObject request = new SoapObject(namespace, methodname);
        request.addProperty("Platform", "Android");
        request.addProperty("UId", eid);
        // The password is added as a plain SOAP property, and the transport below uses HTTPS on
        // port 443.
        request.addProperty("Password", pwd);
        request.addProperty("regid", reg_id);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        HttpsTransportSE httpTransport = new HttpsTransportSE(host, port_number, file, timeout);
        httpTransport.debug = true;
        // The string returned by the pinning setup is only logged and does not decide whether the
        // call proceeds.
        String strSSLResponse = new CertificatePinning(context).ssl_pinning(httpTransport, "LoginAsynTask");
        Log.d(TAG + " - SSL Response", strSSLResponse);
        try {
            httpTransport.call(soap_action, envelope);
        } catch (HttpResponseException e) {
            Log.e(TAG + " HTTPLOG", e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG + " IOLOG", String.valueOf(e.getMessage()));
            // Matches this exact message text only. Other certificate errors get just the generic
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
            // getResponse throws SoapFault for a fault body, which the catch maps to null just
            // like the transport errors.
            response = envelope.getResponse();
            Log.e(TAG + "NT Login API response==**", String.valueOf(response));
        } catch (SoapFault e) {
            Log.e(TAG + " SOAPLOG", e.getMessage());
            e.printStackTrace();
            return null;
        }
        // A null response from a successful call is handed on as null, like any other failure.
        return response == null ? null : response.toString();
    }
}
