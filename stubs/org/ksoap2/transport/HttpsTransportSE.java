/*
 * Stand-in for the ksoap2 library (not served by any registry here): posts a SOAP 1.1 envelope over
 * HTTPS with the SOAPAction header and reads the result element's text, or the fault, back into it.
 */
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class HttpsTransportSE {
    /**
     * debug is never read in this stub, while ksoap2 with debug set keeps the request and response
     * text of each call in requestDump and responseDump.
     */
    public boolean debug;
    private final String host, file;
    private final int port, timeout;
    private HttpsServiceConnectionSE serviceConnection;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        this.host = host;
        this.port = port;
        this.file = file;
        this.timeout = timeout;
    }

    /** The connection that the next call uses; it is made on first request. */
    public HttpsServiceConnectionSE getServiceConnection() throws IOException {
        if (serviceConnection == null) {
            serviceConnection = new HttpsServiceConnectionSE(host, port, file, timeout);
        }
        return serviceConnection;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        HttpURLConnection connection = getServiceConnection().connection;
        serviceConnection = null;
        byte[] request = ((SoapSerializationEnvelope) envelope).write().getBytes(StandardCharsets.UTF_8);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        connection.setFixedLengthStreamingMode(request.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int status = connection.getResponseCode();
        // A SOAP 1.1 fault comes with status 500; any other status than 200 or 500 is not SOAP.
        InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
        if (in == null || (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR)) {
            throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
        }
        try (InputStream body = in) {
            // bodyIn gets the result element's text as a String here, where ksoap2 stores a parsed
            // SoapObject whose single property getResponse hands back.
            envelope.bodyIn = parse(body, status);
        }
    }

    /** Returns the text of Body's first grandchild, or a SoapFault for a Fault element. */
    private static Object parse(InputStream in, int status) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        int bodyDepth = -1;
        String faultcode = null, faultstring = null;
        boolean fault = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (bodyDepth < 0) {
                if ("Body".equals(parser.getName()) && SoapEnvelope.ENV.equals(parser.getNamespace())) {
                    bodyDepth = parser.getDepth();
                }
            } else if (parser.getDepth() == bodyDepth + 1) {
                fault = "Fault".equals(parser.getName());
            } else if (parser.getDepth() == bodyDepth + 2) {
                if (!fault) {
                    return parser.nextText();
                } else if ("faultcode".equals(parser.getName())) {
                    faultcode = parser.nextText();
                } else if ("faultstring".equals(parser.getName())) {
                    faultstring = parser.nextText();
                }
            }
        }
        if (fault) {
            return new SoapFault(faultcode, faultstring);
        }
        if (status != HttpURLConnection.HTTP_OK) {
            throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
        }
        // A 200 reply without a SOAP Body yields null here, where ksoap2 requires an Envelope
        // start tag and throws XmlPullParserException otherwise.
        return null;
    }
}
