// Stand-in for the billing server (not a rebuilt server): one price of a service held by
// BillingServer, written into the service bundle as a <price> element.
package billing.server;

/**
 * One price point of a service: the SMS shortcode and keyword, the amount and currency, and
 * optionally the product name, credits, price code, display text, confirmation patterns and an
 * opt-in profile. The setters return this, so a price reads as one expression.
 */
public final class Price {
    private final String shortcode;
    private final String keyword;
    private final String amount;
    private final String currency;
    private String product;
    private String code;
    private String display;
    private boolean vatIncluded;
    private String creditAmount;
    private String creditName;
    private String confirmPattern;
    private String failedPattern;
    private String optinShortcode;
    private String optinKeyword;
    private String optinMtPattern;
    private String optinMoPattern;
    private boolean optinOptional;

    public Price(String shortcode, String keyword, String amount, String currency) {
        this.shortcode = shortcode;
        this.keyword = keyword;
        this.amount = amount;
        this.currency = currency;
    }

    /** The product name (price/product@name); payments for it are listed by product. */
    public synchronized Price product(String name) {
        this.product = name;
        return this;
    }

    /** The price code (price@code). */
    public synchronized Price code(String code) {
        this.code = code;
        return this;
    }

    /** The display text of the price (price@display). */
    public synchronized Price display(String display) {
        this.display = display;
        return this;
    }

    public synchronized Price vatIncluded(boolean vatIncluded) {
        this.vatIncluded = vatIncluded;
        return this;
    }

    /** Credits bought with this price; the display text is "<amount> <name>". */
    public synchronized Price credits(String amount, String name) {
        this.creditAmount = amount;
        this.creditName = name;
        return this;
    }

    /** The patterns of the confirmation and failure messages (confirmation_profile). */
    public synchronized Price confirmation(String confirmPattern, String failedPattern) {
        this.confirmPattern = confirmPattern;
        this.failedPattern = failedPattern;
        return this;
    }

    /** An opt-in profile (opt_in_profile). */
    public synchronized Price optIn(String shortcode, String keyword, String mtPattern, String moPattern, boolean optional) {
        this.optinShortcode = shortcode;
        this.optinKeyword = keyword;
        this.optinMtPattern = mtPattern;
        this.optinMoPattern = moPattern;
        this.optinOptional = optional;
        return this;
    }

    String getAmount() {
        return amount;
    }

    String getCurrency() {
        return currency;
    }

    synchronized String getProduct() {
        return product;
    }

    synchronized String getCode() {
        return code;
    }

    synchronized String getCreditAmount() {
        return creditAmount;
    }

    synchronized String getCreditName() {
        return creditName;
    }

    /** Appends the <price> element. */
    synchronized void writeXml(StringBuilder sb) {
        sb.append("      <price");
        BillingServer.attr(sb, "amount", amount);
        BillingServer.attr(sb, "currency", currency);
        BillingServer.attr(sb, "code", code);
        BillingServer.attr(sb, "vat_included", String.valueOf(vatIncluded));
        BillingServer.attr(sb, "display", display);
        sb.append(">\n");

        sb.append("        <message_profile");
        BillingServer.attr(sb, "shortcode", shortcode);
        BillingServer.attr(sb, "keyword", keyword);
        if (confirmPattern != null || failedPattern != null) {
            sb.append(">\n          <confirmation_profile");
            BillingServer.attr(sb, "confirmation_pattern", confirmPattern);
            BillingServer.attr(sb, "failed_pattern", failedPattern);
            sb.append("/>\n        </message_profile>\n");
        } else {
            sb.append("/>\n");
        }

        if (creditAmount != null || creditName != null) {
            sb.append("        <credits");
            BillingServer.attr(sb, "amount", creditAmount);
            BillingServer.attr(sb, "name", creditName);
            BillingServer.attr(sb, "display", (creditAmount == null ? "" : creditAmount + " ") + (creditName == null ? "" : creditName));
            sb.append("/>\n");
        }

        if (optinShortcode != null) {
            sb.append("        <opt_in_profile");
            BillingServer.attr(sb, "shortcode", optinShortcode);
            BillingServer.attr(sb, "keyword", optinKeyword);
            BillingServer.attr(sb, "mt_pattern", optinMtPattern);
            BillingServer.attr(sb, "mo_pattern", optinMoPattern);
            BillingServer.attr(sb, "optional", String.valueOf(optinOptional));
            sb.append("/>\n");
        }

        if (product != null) {
            sb.append("        <product");
            BillingServer.attr(sb, "name", product);
            sb.append("/>\n");
        }
        sb.append("      </price>\n");
    }
}
