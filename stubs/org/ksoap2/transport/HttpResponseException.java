/*
 * Stand-in for the ksoap2 library (not served by any registry here): an HTTP status other than a
 * SOAP reply.
 */
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
    public final int statusCode;

    public HttpResponseException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
