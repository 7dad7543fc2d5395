// Stand-in for the billing server (not a rebuilt server): one service held by BillingServer, from
// which the "small XML" of the service bundle is written.
package billing.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service as the server knows it: its id, app secret and settings. The setters return this.
 * The bundle XML is written from the current settings on every request, so later changes show in
 * the next bundle (with a new bundle version).
 *
 * The library's own check of a parsed service (ServiceConfig.validate) needs an info text and a
 * legal text (local or English), and with billing type "dcb" at least one DCB action.
 */
public final class Service {
    private final String id;
    private final String secret;
    private String name;
    private String billingType = "sms";
    private boolean widgetEnabled = true;
    private final List<Price> prices = new ArrayList<Price>();
    private String vat;
    private long timeout = 60;
    private String virtualCreditName;
    private String supportWebsite;
    private String supportPhone;
    private String supportEmail;
    private String infoLocal;
    private String infoEnglish;
    private String legalLocal;
    private String legalEnglish;
    private String pendingLocal;
    private String pendingEnglish;
    private String footer;
    private String dcbXml;
    private String ccbXml;
    private final Map<String, String> steps = new HashMap<String, String>();

    Service(String id, String secret) {
        this.id = id;
        this.secret = secret;
        this.name = id;
    }

    String getId() {
        return id;
    }

    String getSecret() {
        return secret;
    }

    /**
     * The service name. The small XML has no element for it; it is sent as service@name, which
     * ServiceResponseParser does not read.
     */
    public synchronized Service name(String name) {
        this.name = name;
        return this;
    }

    /** operator@billing_type: "sms" (the default), "dcb" or "web". */
    public synchronized Service billingType(String billingType) {
        this.billingType = billingType;
        return this;
    }

    /** widget@enabled, true by default. */
    public synchronized Service widgetEnabled(boolean enabled) {
        this.widgetEnabled = enabled;
        return this;
    }

    public synchronized Service price(Price price) {
        prices.add(price);
        return this;
    }

    /** country@vat. */
    public synchronized Service vat(String vat) {
        this.vat = vat;
        return this;
    }

    /** country@timeout, 60 by default. */
    public synchronized Service timeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    /** Turns on virtual credit sales (country@virtual_credit_sales) with the given credit name. */
    public synchronized Service virtualCredits(String creditName) {
        this.virtualCreditName = creditName;
        return this;
    }

    public synchronized Service support(String website, String phone, String email) {
        this.supportWebsite = website;
        this.supportPhone = phone;
        this.supportEmail = email;
        return this;
    }

    public synchronized Service info(String local, String english) {
        this.infoLocal = local;
        this.infoEnglish = english;
        return this;
    }

    public synchronized Service legal(String local, String english) {
        this.legalLocal = local;
        this.legalEnglish = english;
        return this;
    }

    public synchronized Service pending(String local, String english) {
        this.pendingLocal = local;
        this.pendingEnglish = english;
        return this;
    }

    public synchronized Service footer(String footer) {
        this.footer = footer;
        return this;
    }

    /** The raw content (the child elements) of <direct_carrier_billing>, or null for none. */
    public synchronized Service dcbXml(String xml) {
        this.dcbXml = xml;
        return this;
    }

    /** The raw content (the child elements) of <cc_billing>, or null for none. */
    public synchronized Service ccbXml(String xml) {
        this.ccbXml = xml;
        return this;
    }

    /**
     * What the HTTP action step of that name (at BillingServer.stepUrl) puts inside its reply's
     * &lt;payment&gt;: &lt;action&gt;, &lt;text&gt;, &lt;events&gt; and &lt;error&gt; elements
     * (error last), or nothing when not given. The payment status is the server's own.
     */
    public synchronized Service step(String name, String content) {
        steps.put(name, content);
        return this;
    }

    synchronized String stepContent(String name) {
        return steps.get(name);
    }

    /** The first price whose product name is the given one, or null. */
    synchronized Price priceFor(String product) {
        if (product == null) return null;
        for (Price p : prices) {
            if (product.equals(p.getProduct())) return p;
        }
        return null;
    }

    /**
     * Writes the small XML of this service. translation is the newest translation version the
     * server holds, or -1 for none.
     */
    synchronized String toXml(int translation) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<mobile_inapp_response version=\"9.0\">\n");
        sb.append("  <status code=\"0\"/>\n");
        sb.append("  <widget enabled=\"").append(widgetEnabled).append("\"/>\n");

        sb.append("  <service");
        BillingServer.attr(sb, "id", id);
        BillingServer.attr(sb, "name", name);
        if (translation >= 0) BillingServer.attr(sb, "translation", String.valueOf(translation));
        sb.append(">\n");

        sb.append("    <country");
        BillingServer.attr(sb, "virtual_credit_sales", String.valueOf(virtualCreditName != null));
        BillingServer.attr(sb, "virtual_credit_name", virtualCreditName);
        BillingServer.attr(sb, "vat", vat);
        BillingServer.attr(sb, "timeout", String.valueOf(timeout));
        sb.append("/>\n");

        sb.append("    <prices>\n");
        for (Price p : prices) {
            p.writeXml(sb);
        }
        sb.append("    </prices>\n");

        sb.append("    <operator");
        BillingServer.attr(sb, "billing_type", billingType);
        sb.append("/>\n");

        if (supportWebsite != null || supportPhone != null || supportEmail != null) {
            sb.append("    <support");
            BillingServer.attr(sb, "website", supportWebsite);
            BillingServer.attr(sb, "phone", supportPhone);
            BillingServer.attr(sb, "email", supportEmail);
            sb.append("/>\n");
        }

        writeText(sb, "info_text", infoLocal, infoEnglish);
        writeText(sb, "legal_text", legalLocal, legalEnglish);
        writeText(sb, "pending_text", pendingLocal, pendingEnglish);

        if (footer != null) {
            sb.append("    <footer_text>");
            BillingServer.text(sb, footer);
            sb.append("</footer_text>\n");
        }
        if (dcbXml != null) {
            sb.append("    <direct_carrier_billing>").append(dcbXml).append("</direct_carrier_billing>\n");
        }
        if (ccbXml != null) {
            sb.append("    <cc_billing>").append(ccbXml).append("</cc_billing>\n");
        }
        sb.append("  </service>\n");
        sb.append("</mobile_inapp_response>\n");
        return sb.toString();
    }

    private static void writeText(StringBuilder sb, String element, String local, String english) {
        if (local == null && english == null) return;
        sb.append("    <").append(element).append(">");
        if (local != null) {
            sb.append("<local>");
            BillingServer.text(sb, local);
            sb.append("</local>");
        }
        if (english != null) {
            sb.append("<english>");
            BillingServer.text(sb, english);
            sb.append("</english>");
        }
        sb.append("</").append(element).append(">\n");
    }
}
