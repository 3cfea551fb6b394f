/*
 * Reads the device's current position, turns it into a street address and posts both to the
 * IworkSafe_GeoTagging SOAP operation for the signed-in user. The outcome then goes to a
 * geotagging listener on the UI thread. doInBackground polls GPSTracker for a non-zero fix,
 * reverse-geocodes it with the platform Geocoder, checks the coordinate ranges and calls
 * sendGPSLocation with the user ID from SessionManager. The listener receives one of four things:
 * the server's text, an exception message from a failed call, the string location_fail when no
 * usable address was found, or null. Fields such as gotLat and iPruAddress carry state between
 * these steps within one run.
 */
package com.sydano.iworksafe.async;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.sydano.iworksafe.listeners.geotagging;
import com.sydano.iworksafe.utilities.CertificatePinning;
import com.sydano.iworksafe.utilities.GPSTracker;
import com.sydano.iworksafe.utilities.SessionManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class GetAddressEmusterAsyncTask extends AsyncTask<Void, Void, String> {

    GPSTracker gps;
    String iPruAddress;
    String gotLocation;
    double gotLat, gotLong;
    String latitude, longitude;
    Context mContext;
    String result, location;
    private final String TAG = "iWorkSpace - EMUSTER ASYNCTASK";
    private String namespace = "http://tempuri.org/";
    private String mMethodName = "IworkSafe_GeoTagging";
    private String soapAction = namespace;
    private String url = "https://api.company.example/iworksafe/SocialDistancingChecking.asmx";
    private String host = "api.company.example";
    private String file = "/iworksafe/SocialDistancingChecking.asmx?";
    private int port_number = 443;
    private int timeout = 20000;
    private geotagging geotaggingListener;
    private SessionManager sessionManager;


    /**
     * GPSTracker and SessionManager are created here on the calling thread and are then read from
     * the worker thread in doInBackground.
     */
    public GetAddressEmusterAsyncTask(Context context, geotagging geotaggingListener) {
        mContext = context;
        gps = new GPSTracker(mContext);
        sessionManager = new SessionManager(mContext);
        this.geotaggingListener = geotaggingListener;
    }

    @Override
    protected String doInBackground(Void... params) {
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

        // Up to five attempts to obtain a non-zero GPS fix
        for (int i = 0; i < 5; i++) {
            gotLat = gps.getLatitude();
            gotLong = gps.getLongitude();
            Log.e(TAG, "in for loop " + i);
            // A zero in either coordinate counts as no fix, and getLocation is called before the
            // next read. After five misses, gotLat and gotLong keep the last values read, which
            // may be zero.
            if ((gotLong != 0) & (gotLat != 0)) {
                Log.e(TAG, "in break " + i);
                break;
            } else {
                gps.getLocation();
            }
        }
        Log.e(TAG, "LAT " + gotLat + " LONG " + gotLong);

        // Geocoding runs only when both coordinates are non-zero. Otherwise iPruAddress stays null
        // and the task ends with location_fail.
        if (gotLat != 0.0 && gotLong != 0.0) {
            List<Address> addresses;
            try {
                // Asks for at most one match. An empty list leaves iPruAddress null, and a single
                // match supplies its first address line.
                addresses = geocoder.getFromLocation(gotLat, gotLong, 1);
                for (Address address : addresses) {
                    iPruAddress = address.getAddressLine(0);
                }
                Log.e("iPRU", "iPru Emuster Address = " + iPruAddress);

            } catch (IOException e1) {
                // An IOException from the geocoder is only printed, which leaves iPruAddress null
                // and makes the result location_fail. Any other exception ends the task with null.
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // These checks read the tracker again instead of using gotLat and gotLong. An out-of-range
        // value throws out of doInBackground, so onPostExecute and the listener are not reached.
        if (gps.getLatitude() < -90 || gps.getLatitude() > 90) {
            throw new IllegalArgumentException("latitude == " + gps.getLatitude());
        }
        if (gps.getLongitude() < -180 || gps.getLongitude() > 180) {
            throw new IllegalArgumentException("longitude == " + gps.getLongitude());
        }


        gotLocation = iPruAddress;

        System.out.println("mLocation converted to iPruAddress ===== " + iPruAddress);

        // String concatenation gives e.g. "19.07" for 19.07 and "0.0" for zero, which the check
        // below compares against.
        latitude = gps.getLatitude() + "";
        longitude = gps.getLongitude() + "";

        String response = null;

        // An address of four characters or fewer counts as missing. If the address is valid but a
        // coordinate reads as "0.0", neither branch sets response and null is returned.
        if (iPruAddress != null && iPruAddress.length() > 4) {
            if (!latitude.equals("0.0") && !longitude.equals("0.0")) {
                response = sendGPSLocation(sessionManager.getUserID(), latitude, longitude, iPruAddress);
            }
        } else {
            response = "location_fail";
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        // Runs on the UI thread and passes the result through unchanged, null included.
        geotaggingListener.onGeoTaggingResponse(response);

    }

    private String sendGPSLocation(String empId, String lat, String lng, String address) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EmpID", empId);
            jsonObject.put("LAT", lat);
            jsonObject.put("LONG", lng);
            jsonObject.put("DeviceID", "Android");
            jsonObject.put("Address", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "------- GPS Location API -------");
        SoapObject request = new SoapObject(namespace, mMethodName);
        // The whole JSON object goes as one deviceInformation string, e.g.
        // {"EmpID":"E1","LAT":"19.07","LONG":"72.87","DeviceID":"Android","Address":"..."}.
        request.addProperty("deviceInformation", jsonObject.toString());
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        HttpsTransportSE httpTransport = new HttpsTransportSE(host, port_number, file, timeout);
        httpTransport.debug = true;
        String strSSLResponse = new CertificatePinning(mContext).ssl_pinning(httpTransport, "GPS Location");
        Log.d(TAG + " - SSL Response", strSSLResponse);

        try {
            httpTransport.call(soapAction + mMethodName, envelope);
        } catch (HttpResponseException e) {
            Log.e(TAG + " HTTPLOG", e.getMessage());
            e.printStackTrace();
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
