/*
 * Stand-in for the ksoap2 library (not served by any registry here): a small SOAP 1.1 envelope
 * holding the outgoing request and the parsed reply, with only the members this app calls.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The request, set by the caller. */
    public Object bodyOut;
    /** The text of the reply's result element, or the fault, set by the transport. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
