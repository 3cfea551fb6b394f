/*
 * Asks a SOAP service whether an app update exists and shows a non-cancelable progress dialog
 * while the request runs. The constructor builds the dialog. onPreExecute shows it, doInBackground
 * runs versionCheckApi, and onPostExecute dismisses it and hands the result to the versionresponse
 * handler. The context is cast to AppCompatActivity in both UI callbacks, so it must be one.
 * versionCheckApi returns the response text, or null on any HTTP, I/O, XML, SOAP-fault or
 * empty-reply failure.
 */
package com.sydano.iworksafe.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.sydano.iworksafe.listeners.versionresponse;
import com.sydano.iworksafe.utilities.CertificatePinning;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateAsynTask extends AsyncTask<Void, Void, String> {

    private String TAG = "iWorkSafe - Version AsynTask";
    private Context context;
    private ProgressDialog progressDialog;
    private versionresponse handler;
    // Version API parameters
    private String namespace = "http://tempuri.org/";
    private String methodname = "CheckForUpdate";
    private String soap_action = "http://tempuri.org/CheckForUpdate";
    private String url = "https://portal.example/iworksafe/IworkSafeLogin.asmx";
    private String host = "portal.example";
    private String file = "/iworksafe/IworkSafeLogin.asmx?";

	// Version API SSL connection parameters
    private int port_number = 443;
    private int timeout = 200000;
    private String versionCode;

    public UpdateAsynTask(Context context, versionresponse handler) {
        this.context = context;
        // Neither touch outside the dialog nor the back key can close it. It therefore stays up
        // until onPostExecute dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please Wait..");
        this.handler = handler;
        this.versionCode = String.valueOf(8);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The activity's destroyed state is checked first, because showing a dialog on a destroyed
        // activity's window fails.
        if(!((AppCompatActivity)context).isDestroyed()) {
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return versionCheckApi();
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Dismissal is skipped if the dialog is not showing or the activity is gone. The handler
        // is called in every case, even with a null response.
        if(progressDialog.isShowing() && !((AppCompatActivity)context).isDestroyed()) {
            progressDialog.dismiss();
        }
        handler.onResponseReceived(response);
    }

    private String versionCheckApi() {
        Log.d(TAG, "------- VERSION CHECK API -------");
        SoapObject request = new SoapObject(namespace, methodname);
        // The request carries a single property, the platform name "Android".
        request.addProperty("Device", "Android");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        
        // The connection is built from host, port_number and file, with a 200000 ms timeout.
        HttpsTransportSE androidHttpsTransport = new HttpsTransportSE(host, port_number, file, timeout);
        androidHttpsTransport.debug = true;

        CertificatePinning certificatePinning = new CertificatePinning(context);
        // Pinning must be configured before call(). The tag passed in only labels this caller, and
        // the result string is only logged.
        String stringRes = certificatePinning.ssl_pinning(androidHttpsTransport, "VersionAsynTask");
        Log.d(TAG + " - SSL Response", stringRes);
        
        try {
            androidHttpsTransport.call(soap_action, envelope);
        } catch (HttpResponseException e) {
            Log.e(TAG + " HTTPLOG", e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG + " IOLOG", String.valueOf(e.getMessage()));
            // An exact match on the trust-anchor failure message adds a specific log line; other
            // I/O errors are logged generically. Both paths return null.
            if (String.valueOf(e.getMessage()).equals("java.security.cert.CertPathValidatorException: Trust anchor for certification path not found.")){
                Log.e(TAG, "iPruAtom Certificate Expired!!");
            }
            e.printStackTrace();
            return null;
        } catch (XmlPullParserException e) {
            Log.e(TAG + " XMLLOG", e.getMessage());
            e.printStackTrace();
            return null;
        }

        Object response;
        try {
            response = envelope.getResponse();
            Log.e(TAG + "Version Check API response==**", String.valueOf(response));
        } catch (SoapFault soapFault) {
            Log.e(TAG + " SOAPLOG", soapFault.getMessage());
            soapFault.printStackTrace();
            return null;
        }
        // A successful call with an empty body yields null rather than throwing.
        return response == null ? null : response.toString();
    }

}
