/*
 * Stand-in for the company's SOAP backend, which no machine here reaches: a small HTTPS SOAP 1.1
 * server on 127.0.0.1:443 that answers from its own store, the employees and the latest version in
 * stubs/backend.properties and the records that the calls send. Its certificate (stubs/server.p12)
 * names api.company.example and portal.example; stubs/hosts points both at this machine.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class CompanyBackend {
    public static final String KEY_STORE = "stubs/server.p12";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String NAMESPACE = "http://tempuri.org/";
    private static final List<String> LOGIN_METHODS = Arrays.asList("emp_login", "atomSignIn", "CheckForUpdate");
    private static final List<String> DISTANCING_METHODS = Arrays.asList("BluetoothStatus", "FirebaseInsert", "IworkSafe_GeoTagging", "getDistances");

    /** latest_version and employee.<id>=<password>, read from stubs/backend.properties. */
    public static final Properties settings = new Properties();
    private static final Map<String, List<Map<String, String>>> records = new HashMap<>();
    /** The running server, or null; a test may swap a service's handler on it. */
    public static HttpsServer server;

    /** Starts the server with its own certificate, unless it already runs. */
    public static synchronized void start() throws Exception {
        if (server == null) {
            start(KEY_STORE);
        }
    }

    /** (Re)starts the server with the key in the given PKCS12 store (password changeit). */
    public static synchronized void start(String keyStore) throws Exception {
        stop();
        reset();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/iworksafe/IworkSafeLogin.asmx", exchange -> handle(exchange, LOGIN_METHODS));
        server.createContext("/iworksafe/SocialDistancingChecking.asmx", exchange -> handle(exchange, DISTANCING_METHODS));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The parameters of every accepted call of a method, oldest first; JSON parameters are spread out. */
    public static synchronized List<Map<String, String>> records(String method) {
        return new ArrayList<>(records.getOrDefault(method, new ArrayList<>()));
    }

    /** Reloads the settings and forgets every record. */
    public static synchronized void reset() throws IOException {
        try (InputStream in = new FileInputStream("stubs/backend.properties")) {
            settings.load(in);
        }
        records.clear();
    }

    private static void handle(HttpExchange exchange, List<String> methods) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element call = firstElement(factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement().getElementsByTagNameNS(ENV, "Body").item(0));
            if (call == null || !methods.contains(call.getLocalName())) {
                throw new IllegalArgumentException("Unknown method " + (call == null ? "" : call.getLocalName()));
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (Element p = firstElement(call); p != null; p = nextElement(p)) {
                params.put(p.getLocalName(), p.getTextContent());
            }
            String method = call.getLocalName();
            body = "<soap:Body><" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>"
                    + escape(answer(method, params)) + "</" + method + "Result></" + method + "Response></soap:Body>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault></soap:Body>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\">"
                + body + "</soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static synchronized String answer(String method, Map<String, String> params) throws JSONException {
        if (method.equals("CheckForUpdate")) {
            return settings.getProperty("latest_version");
        }
        if (params.containsKey("deviceInformation")) {
            JSONObject json = new JSONObject(params.remove("deviceInformation"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.getString(key));
            }
        }
        String employee = params.containsKey("UId") ? params.get("UId") : params.get("EmpID");
        String password = employee == null ? null : settings.getProperty("employee." + employee);
        if (password == null) {
            return "Invalid Employee ID";
        }
        if (method.equals("emp_login") && !password.equals(params.get("Password"))) {
            return "Invalid Password";
        }
        params.remove("Password");
        records.computeIfAbsent(method, m -> new ArrayList<>()).add(params);
        return "Success";
    }

    private static Element firstElement(Node parent) {
        return parent == null ? null : element(parent.getFirstChild());
    }

    private static Element nextElement(Node node) {
        return element(node.getNextSibling());
    }

    private static Element element(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
