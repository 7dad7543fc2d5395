// Stand-in for the billing server (not a rebuilt server): one payment held by BillingServer.
package billing.server;

/**
 * A payment of one user for one product of a service, under a request id. It starts unpaid; only
 * BillingServer.markPaid or markFailed change that.
 */
public final class Payment {
    /** Status words as the server sends them. */
    public static final String PENDING = "NOTCONFIRMED";
    public static final String PAID = "CONFIRMED";
    public static final String FAILED = "BILLFAIL";

    private final String serviceId;
    private final String userId;
    private final String product;
    private final String requestId;
    private final long time;
    private String status = PENDING;
    private String phone;

    Payment(String serviceId, String userId, String product, String requestId, long time) {
        this.serviceId = serviceId;
        this.userId = userId;
        this.product = product;
        this.requestId = requestId;
        this.time = time;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getProduct() {
        return product;
    }

    public String getRequestId() {
        return requestId;
    }

    /** When the payment was recorded, in milliseconds. */
    public long getTime() {
        return time;
    }

    /** PENDING, PAID or FAILED. */
    public synchronized String getStatus() {
        return status;
    }

    synchronized void setStatus(String status) {
        this.status = status;
    }

    /** The payer's phone number sent with a final confirmation reply ("" when not set). */
    public synchronized Payment phone(String phone) {
        this.phone = phone;
        return this;
    }

    public synchronized String getPhone() {
        return phone;
    }

    /**
     * The payment code sent in history and product lists: "<millis>a<...>", as the library reads
     * the part before the first 'a' as the payment time. A request id already in that form (the
     * library's own ids are "<createdAt>a<rowId>") is sent as it is; any other gets the recording
     * time and an 'a' put in front of it.
     */
    public String getPaymentCode() {
        if (requestId.matches("[0-9]+a.*")) return requestId;
        return time + "a" + requestId;
    }
}
