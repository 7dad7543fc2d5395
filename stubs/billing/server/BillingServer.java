// Stand-in for the billing server (not a rebuilt server). A small HTTP server on 127.0.0.1 that
// answers the requests the library makes, computed from its own state (services, payments,
// translations) that a test or an example gives it through the plain Java calls below.
package billing.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The billing service stand-in. Plain http on 127.0.0.1 with an ephemeral port; tests point the
 * library at it with System.setProperty("mp.server", server.url()).
 *
 * Endpoints (paths as the library builds them):
 * <ul>
 * <li>GET api/services/in-app-library/android/&lt;serviceId&gt;.zip?...&amp;sig= : the service bundle</li>
 * <li>GET api/in-app-payments/confirm/&lt;serviceId&gt;/&lt;userId&gt;/&lt;requestId&gt;/&lt;sig&gt; : payment status</li>
 * <li>GET api/in-app-payments/history.xml?android_id&amp;service_id&amp;user_id&amp;sig : payment history</li>
 * <li>GET api/in-app-payments/list-by-product/&lt;serviceId&gt;/&lt;androidId&gt;/&lt;product&gt;/&lt;sig&gt; : payments of a product</li>
 * <li>GET in-app/android/translations/&lt;version&gt;.zip : translations</li>
 * <li>POST api/v1/in-app/android.json : statistics</li>
 * <li>GET or POST api/steps/&lt;serviceId&gt;/&lt;step&gt; : an HTTP action step (see step)</li>
 * </ul>
 * Signatures are the lowercase hex MD5 of the UTF-8 bytes of the signed text, checked with the
 * app secret of the service; a wrong or missing one gives 403. An unknown service gives 404.
 */
public final class BillingServer {
    /** The header the library reads the bundle version from. */
    static final String VERSION_HEADER = "Fortumo-BundleVersion";

    private final HttpServer http;
    private final Map<String, Service> services = new LinkedHashMap<String, Service>();
    private final List<Payment> payments = new ArrayList<Payment>();
    private final TreeMap<Integer, Map<String, Map<String, String>>> translations = new TreeMap<Integer, Map<String, Map<String, String>>>();
    private final List<String> statistics = new ArrayList<String>();
    private final List<String> requests = new ArrayList<String>();
    private final Map<String, Map<String, String>> stepParams = new LinkedHashMap<String, Map<String, String>>();
    private int requestSeq;

    private BillingServer(HttpServer http) {
        this.http = http;
    }

    /** Starts a server on 127.0.0.1 with a port chosen by the system. */
    public static BillingServer start() throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        final BillingServer server = new BillingServer(http);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        });
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** "http://127.0.0.1:&lt;port&gt;/" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    // ---- State, given by tests and examples ----

    /** Adds (or replaces) a service; its settings are made on the returned object. */
    public synchronized Service addService(String serviceId, String appSecret) {
        Service s = new Service(serviceId, appSecret);
        services.put(serviceId, s);
        return s;
    }

    /**
     * Records an unpaid payment of a user for a product of a known service. A null request id
     * gets one in the library's own form, "&lt;millis&gt;a&lt;n&gt;".
     */
    public synchronized Payment addPayment(String serviceId, String userId, String product, String requestId) {
        if (!services.containsKey(serviceId)) {
            throw new IllegalArgumentException("unknown service " + serviceId);
        }
        long now = System.currentTimeMillis();
        if (requestId == null) {
            requestId = now + "a" + (++requestSeq);
        }
        Payment p = new Payment(serviceId, userId, product, requestId, now);
        payments.add(p);
        return p;
    }

    /** Marks the recorded payment with this request id paid. */
    public synchronized Payment markPaid(String requestId) {
        Payment p = findPayment(null, requestId);
        p.setStatus(Payment.PAID);
        return p;
    }

    /** Marks the recorded payment with this request id failed. */
    public synchronized Payment markFailed(String requestId) {
        Payment p = findPayment(null, requestId);
        p.setStatus(Payment.FAILED);
        return p;
    }

    /**
     * Adds strings of one language to a translation version. language is "de", "de_AT" (or
     * "de-rAT"); the strings go to fortumo_res/values-de[-rAT]/strings.xml of that version's zip.
     * The newest version held is announced in every service bundle (service@translation). The
     * library ignores versions below its built-in 131205.
     */
    public synchronized void addTranslation(int version, String language, Map<String, String> strings) {
        Map<String, Map<String, String>> languages = translations.get(version);
        if (languages == null) {
            languages = new LinkedHashMap<String, Map<String, String>>();
            translations.put(version, languages);
        }
        String folder = valuesFolder(language);
        Map<String, String> held = languages.get(folder);
        if (held == null) {
            held = new LinkedHashMap<String, String>();
            languages.put(folder, held);
        }
        held.putAll(strings);
    }

    /** The statistics bodies received so far (gzip undone), each a JSON array of sessions. */
    public synchronized List<String> statistics() {
        return new ArrayList<String>(statistics);
    }

    /** The URL of a service's HTTP action step, for the url of its &lt;action&gt;. */
    public String stepUrl(String serviceId, String step) {
        return url() + "api/steps/" + serviceId + "/" + step;
    }

    /** The params (decoded) the step of that name last received, or null before any. */
    public synchronized Map<String, String> stepParams(String step) {
        Map<String, String> params = stepParams.get(step);
        return params == null ? null : new LinkedHashMap<String, String>(params);
    }

    /** The payments recorded so far, by tests or by the steps. */
    public synchronized List<Payment> payments() {
        return new ArrayList<Payment>(payments);
    }

    /** Every request received so far, as "&lt;METHOD&gt; &lt;raw path and query&gt;". */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                requests.add(method + " " + uri.toString());
            }

            String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath().replaceFirst("^/+", "");
            String[] raw = rawPath.split("/", -1);
            String[] seg = new String[raw.length];
            for (int i = 0; i < raw.length; i++) {
                seg[i] = decode(raw[i]);
            }
            Map<String, String> query = parseQuery(uri.getRawQuery());
            boolean get = method.equalsIgnoreCase("GET");

            Reply reply;
            if (get && seg.length == 5 && rawPath.startsWith("api/services/in-app-library/android/") && seg[4].endsWith(".zip")) {
                reply = bundle(seg[4].substring(0, seg[4].length() - 4), query);
            } else if (get && seg.length == 7 && rawPath.startsWith("api/in-app-payments/confirm/")) {
                reply = confirm(seg[3], seg[4], seg[5], seg[6]);
            } else if (get && rawPath.equals("api/in-app-payments/history.xml")) {
                reply = history(query);
            } else if (get && seg.length == 7 && rawPath.startsWith("api/in-app-payments/list-by-product/")) {
                reply = productPayments(seg[3], seg[4], seg[5], seg[6]);
            } else if (get && seg.length == 4 && rawPath.startsWith("in-app/android/translations/") && seg[3].endsWith(".zip")) {
                reply = translation(seg[3].substring(0, seg[3].length() - 4));
            } else if (seg.length == 4 && rawPath.startsWith("api/steps/")) {
                // A form body encodes a space as '+' (and '+' as %2B).
                reply = step(seg[2], seg[3], get ? query
                        : parseQuery(new String(body, StandardCharsets.UTF_8).replace("+", "%20")));
            } else if (method.equalsIgnoreCase("POST") && rawPath.equals("api/v1/in-app/android.json")) {
                reply = saveStatistics(ex.getRequestHeaders().getFirst("Content-Encoding"), body);
            } else {
                reply = new Reply(404);
            }
            send(ex, reply);
        } catch (Exception e) {
            send(ex, new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        } finally {
            ex.close();
        }
    }

    /** The service bundle: a zip with the one entry xml/&lt;serviceId&gt;.xml. */
    private Reply bundle(String serviceId, Map<String, String> query) throws IOException {
        Service service;
        int translation;
        synchronized (this) {
            service = services.get(serviceId);
            translation = translations.isEmpty() ? -1 : translations.lastKey();
        }
        if (service == null) return new Reply(404);
        if (!querySigned(query, service.getSecret())) return new Reply(403);

        String xml = service.toXml(translation);
        String version = md5(xml);
        if (version.equals(query.get("bundleversion"))) {
            Reply r = new Reply(304);
            r.version = version;
            return r;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("xml/" + serviceId + ".xml"));
        zip.write(xml.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        Reply r = new Reply(200, "application/zip", bytes.toByteArray());
        r.version = version;
        return r;
    }

    /** Payment status: CONFIRMED or BILLFAIL only when a test marked it so, else NOTCONFIRMED. */
    private Reply confirm(String serviceId, String userId, String requestId, String sig) {
        Service service;
        Payment payment = null;
        synchronized (this) {
            service = services.get(serviceId);
            for (Payment p : payments) {
                if (p.getServiceId().equals(serviceId) && p.getRequestId().equals(requestId)
                        && (p.getUserId() == null || p.getUserId().equals(userId))) {
                    payment = p;
                    break;
                }
            }
        }
        if (service == null) return new Reply(404);
        if (!md5(serviceId + userId + requestId + service.getSecret()).equals(sig)) {
            return xml(403, "<confirmation_response>\n  <status>SECERR</status>\n</confirmation_response>\n");
        }

        StringBuilder sb = new StringBuilder("<confirmation_response>\n");
        String status = payment == null ? Payment.PENDING : payment.getStatus();
        sb.append("  <status>").append(status).append("</status>\n");
        if (!status.equals(Payment.PENDING)) {
            // The library finishes at <phone> (after <status>), so it is always sent.
            sb.append("  <phone>");
            text(sb, payment.getPhone() == null ? "" : payment.getPhone());
            sb.append("</phone>\n");
            Price price = service.priceFor(payment.getProduct());
            if (price != null) {
                sb.append("  <cost>");
                text(sb, price.getAmount());
                sb.append("</cost>\n  <currency>");
                text(sb, price.getCurrency());
                sb.append("</currency>\n");
            }
        }
        sb.append("</confirmation_response>\n");
        return xml(200, sb.toString());
    }

    /** The payments of one user of a service. */
    private Reply history(Map<String, String> query) {
        String serviceId = query.get("service_id");
        String userId = query.get("user_id");
        Service service;
        List<Payment> list = new ArrayList<Payment>();
        synchronized (this) {
            service = serviceId == null ? null : services.get(serviceId);
            for (Payment p : payments) {
                if (p.getServiceId().equals(serviceId) && p.getUserId() != null && p.getUserId().equals(userId)) {
                    list.add(p);
                }
            }
        }
        if (service == null) return new Reply(404);
        if (!querySigned(query, service.getSecret())) return new Reply(403);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        StringBuilder sb = new StringBuilder("<payment_history_response>\n  <payments>\n");
        for (Payment p : list) {
            Price price = service.priceFor(p.getProduct());
            sb.append("    <payment");
            attr(sb, "service_id", p.getServiceId());
            attr(sb, "user_id", p.getUserId());
            attr(sb, "product_name", p.getProduct());
            attr(sb, "status", p.getStatus());
            attr(sb, "payment_code", p.getPaymentCode());
            attr(sb, "timestamp", df.format(new Date(p.getTime())));
            if (price != null) {
                attr(sb, "cost", price.getAmount());
                attr(sb, "currency", price.getCurrency());
                attr(sb, "credit_amount", price.getCreditAmount());
                attr(sb, "credit_name", price.getCreditName());
                attr(sb, "sku", price.getCode());
            }
            sb.append("/>\n");
        }
        sb.append("  </payments>\n</payment_history_response>\n");
        return xml(200, sb.toString());
    }

    /** The payments of one user for one product, paid ones first. */
    private Reply productPayments(String serviceId, String androidId, String product, String sig) {
        Service service;
        List<Payment> paid = new ArrayList<Payment>();
        List<Payment> other = new ArrayList<Payment>();
        synchronized (this) {
            service = services.get(serviceId);
            for (Payment p : payments) {
                if (p.getServiceId().equals(serviceId) && androidId.equals(p.getUserId()) && product.equals(p.getProduct())) {
                    if (p.getStatus().equals(Payment.PAID)) paid.add(p);
                    else other.add(p);
                }
            }
        }
        if (service == null) return new Reply(404);
        if (!md5(serviceId + androidId + product + service.getSecret()).equals(sig)) return new Reply(403);

        paid.addAll(other);
        StringBuilder sb = new StringBuilder("<payments_list_response>\n  <status>OK</status>\n  <payments>\n");
        for (Payment p : paid) {
            sb.append("    <payment");
            attr(sb, "product_name", p.getProduct());
            attr(sb, "status", p.getStatus());
            attr(sb, "payment_code", p.getPaymentCode());
            sb.append("/>\n");
        }
        sb.append("  </payments>\n</payments_list_response>\n");
        return xml(200, sb.toString());
    }

    /** A translation zip: fortumo_res/values-&lt;lang&gt;[-r&lt;COUNTRY&gt;]/strings.xml per language. */
    private Reply translation(String version) throws IOException {
        Map<String, Map<String, String>> languages;
        synchronized (this) {
            try {
                languages = translations.get(Integer.valueOf(version));
            } catch (NumberFormatException e) {
                languages = null;
            }
            if (languages != null) {
                Map<String, Map<String, String>> copy = new LinkedHashMap<String, Map<String, String>>();
                for (Map.Entry<String, Map<String, String>> e : languages.entrySet()) {
                    copy.put(e.getKey(), new LinkedHashMap<String, String>(e.getValue()));
                }
                languages = copy;
            }
        }
        if (languages == null) return new Reply(404);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, Map<String, String>> e : languages.entrySet()) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<resources>\n");
            for (Map.Entry<String, String> s : e.getValue().entrySet()) {
                sb.append("    <string");
                attr(sb, "name", s.getKey());
                sb.append(">");
                text(sb, s.getValue());
                sb.append("</string>\n");
            }
            sb.append("</resources>\n");
            zip.putNextEntry(new ZipEntry("fortumo_res/" + e.getKey() + "/strings.xml"));
            zip.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        zip.close();
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    /**
     * An HTTP action step. A request with a sig param must be signed as HttpAction signs: every
     * other param in case-insensitive key order as name=value, then the app secret (403 if not).
     * The payment is the one whose request id is the payment_code param; one is recorded when it
     * is new or absent. The reply is a &lt;payment&gt; as PaymentStatusParser reads it: status
     * "ok" (final) once the payment is marked paid, "failed" (final) once marked failed, else
     * "pending" (not final); code the payment's request id; and the content the service gives
     * that step (Service.step).
     */
    private Reply step(String serviceId, String name, Map<String, String> params) {
        Payment payment = null;
        String content;
        synchronized (this) {
            Service service = services.get(serviceId);
            if (service == null) return new Reply(404);
            if (params.containsKey("sig") && !querySigned(params, service.getSecret())) return new Reply(403);
            stepParams.put(name, params);
            String code = params.get("payment_code");
            for (Payment p : payments) {
                if (p.getServiceId().equals(serviceId) && p.getRequestId().equals(code)) payment = p;
            }
            if (payment == null) payment = addPayment(serviceId, params.get("user_id"), params.get("product_name"), code);
            content = service.stepContent(name);
        }
        String status = payment.getStatus();
        StringBuilder sb = new StringBuilder("<payment");
        attr(sb, "status", status.equals(Payment.PAID) ? "ok" : status.equals(Payment.FAILED) ? "failed" : "pending");
        attr(sb, "final", String.valueOf(!status.equals(Payment.PENDING)));
        attr(sb, "code", payment.getRequestId());
        sb.append(">").append(content == null ? "" : content).append("</payment>\n");
        return xml(200, sb.toString());
    }

    /** Keeps the statistics body (gzip undone when so marked) and answers 200. */
    private Reply saveStatistics(String encoding, byte[] body) throws IOException {
        if (encoding != null && encoding.toLowerCase(Locale.US).contains("gzip")) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        synchronized (this) {
            statistics.add(new String(body, StandardCharsets.UTF_8));
        }
        return new Reply(200);
    }

    // ---- Helpers ----

    private Payment findPayment(String serviceId, String requestId) {
        for (Payment p : payments) {
            if (p.getRequestId().equals(requestId) && (serviceId == null || p.getServiceId().equals(serviceId))) {
                return p;
            }
        }
        throw new IllegalArgumentException("no payment with request id " + requestId);
    }

    /**
     * Checks a query signed as SignedUrlBuilder does: every parameter but sig, in case-insensitive
     * key order, as key=value with no separators, then the secret.
     */
    private static boolean querySigned(Map<String, String> query, String secret) {
        String sig = query.get("sig");
        if (sig == null) return false;
        TreeMap<String, String> sorted = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!e.getKey().equals("sig")) sorted.put(e.getKey(), e.getValue());
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(secret);
        return md5(sb.toString()).equals(sig);
    }

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (rawQuery == null || rawQuery.isEmpty()) return map;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            if (eq < 0) {
                map.put(decode(pair), "");
            } else {
                map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    /** Percent-decoding as android.net.Uri.decode does it: '+' stays '+'. */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String valuesFolder(String language) {
        if (language.matches("[A-Za-z]+-r[A-Za-z]+")) return "values-" + language;
        String[] parts = language.split("[_-]");
        if (parts.length > 1 && !parts[1].isEmpty()) return "values-" + parts[0] + "-r" + parts[1].toUpperCase(Locale.US);
        return "values-" + parts[0];
    }

    /** Appends an attribute, escaped; a null value is left out. */
    static void attr(StringBuilder sb, String name, String value) {
        if (value == null) return;
        sb.append(' ').append(name).append("=\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                default: sb.append(c);
            }
        }
        sb.append('"');
    }

    /** Appends element text, escaped. */
    static void text(StringBuilder sb, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
    }

    private static Reply xml(int status, String body) {
        String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body;
        return new Reply(status, "text/xml; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        if (reply.version != null) ex.getResponseHeaders().set(VERSION_HEADER, reply.version);
        if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean empty = reply.body == null || reply.body.length == 0 || reply.status == 304;
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        String version;

        Reply(int status) {
            this(status, null, null);
        }

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }
}
