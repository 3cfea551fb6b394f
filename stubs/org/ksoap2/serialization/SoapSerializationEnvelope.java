/*
 * Stand-in for the ksoap2 library (not served by any registry here): writes the request as a
 * SOAP 1.1 envelope and hands back the reply's result text, or throws the fault it held.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** No xsi:type attributes are written; this envelope never writes them. */
    public boolean implicitTypes;
    /** Parameters are written in the method's namespace, as .NET services expect. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public String write() throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        XmlSerializer xml = Xml.newSerializer();
        StringWriter out = new StringWriter();
        xml.setOutput(out);
        xml.startDocument("utf-8", null);
        xml.setPrefix("soap", ENV);
        xml.startTag(ENV, "Envelope").startTag(ENV, "Body");
        xml.setPrefix("", request.namespace);
        xml.startTag(request.namespace, request.name);
        for (Map.Entry<String, Object> property : request.properties.entrySet()) {
            xml.startTag(request.namespace, property.getKey());
            if (property.getValue() != null) {
                xml.text(property.getValue().toString());
            }
            xml.endTag(request.namespace, property.getKey());
        }
        xml.endTag(request.namespace, request.name);
        xml.endTag(ENV, "Body").endTag(ENV, "Envelope");
        xml.endDocument();
        return out.toString();
    }

    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        // This gives the result's text; ksoap2 returns a SoapPrimitive or SoapObject here.
        return bodyIn;
    }
}
