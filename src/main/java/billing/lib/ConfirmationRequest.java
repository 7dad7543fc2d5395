/*
 * Sends a confirmation request for a payment message and reads the server's XML reply. confirm
 * builds a path from the message's service, user and request ids plus a signature, then runs it
 * through the inherited requester, either blocking or asynchronously. onResponse applies a status
 * reply to the message and saves it, records any phone number as a statistics parameter and, when
 * asked, stores cost and currency. onResult then hands the message to the callback. The message,
 * callback and price flag are instance fields set by confirm, so one instance tracks one
 * confirmation at a time.
 */
package billing.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import mp.Statistics;
import mp.lib.model.PaymentMessage;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Asks the server for the confirmation status of a payment message and stores the reported
 * billing status and, when requested, the price on the message.
 */
public final class ConfirmationRequest extends HttpRequester {

    /** Notified with the message once the confirmation request has finished. */
    public interface Callback {
        void onConfirmed(PaymentMessage message);
    }

    // Reference to the database
    private SQLiteDatabase database = null;

    /**
     * When true, onResponse returns before reading the reply if the message already has status 2
     * or 3. It is set through setStopOnFinal and also switched on after a status reply has been
     * applied and saved.
     */
    private boolean stopOnFinal;

    // Callback on completion
    private Callback callback = null;

    // The message to be confirmed
    private PaymentMessage message = null;

    // Whether to read price info from the response
    private boolean withPriceInfo;

    /**
     * Both flags start off. The database given here is used by every message.update call in
     * onResponse.
     */
    public ConfirmationRequest(Context c, SQLiteDatabase db) {
        super(c);
        database = db;
        stopOnFinal = false;
        withPriceInfo = false;
    }

    public void confirm(PaymentMessage msg) {
        // Defaults: no callback, synchronous, one attempt, no price info.
        confirm(msg, null, true, 1, false);
    }

    /**
     * A null message returns at once, with no request and no callback. onResponse and onResult
     * read the fields set here later, so calling again before the first request finishes replaces
     * the message and callback that the first request reports on.
     */
    public void confirm(PaymentMessage msg, Callback cb, boolean sync, int retryCount, boolean priceInfo) {
        if (msg == null) return;
        message = msg;
        callback = cb;
        withPriceInfo = priceInfo;

        String signature = buildSignature(message.getServiceId(), message.getUserId(),
                message.getRequestId(), message.getAppId());

        // Build URL
        Uri.Builder builder = Uri.parse(System.getProperty("mp.server", "https://a.fortumo.com/")).buildUpon();
        // The segments keep this order after the server base. For service "s", user "u", request
        // "r" and signature "x" the path ends in api/in-app-payments/confirm/s/u/r/x.
        builder.appendPath("api");
        builder.appendPath("in-app-payments");
        builder.appendPath("confirm");
        builder.appendPath(message.getServiceId());
        builder.appendPath(message.getUserId());
        builder.appendPath(message.getRequestId());
        builder.appendPath(signature);

        // Confirm payment
        Request req = new Request(builder.build().toString(), retryCount, 5000, 5000);
        if (sync) {
            execute(req);
        } else {
            executeAsync(req);
        }
    }

    @Override
    protected void onResponse(Response resp) throws IOException {
        super.onResponse(resp);

        // The status is read before any reply is applied, so the checks below compare against the
        // stored value.
        final int currStatus = message.getBillingStatus();

        // Billing statuses 2 and 3 are final
        if (stopOnFinal && (currStatus == 2 || currStatus == 3)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Aborting BillingStatusPoller because of local final billing status (");
            sb.append(currStatus);
            sb.append(")");
            return;
        }

        // Any status other than 200, or a missing body, skips parsing and reaches the IOException
        // at the end.
        if (message != null && resp != null && resp.statusCode == HttpURLConnection.HTTP_OK && resp.content != null) {
            try {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(resp.content, null);

                String newStatus;
                String newPhoneNumber;
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if (parser.getName().equalsIgnoreCase("status")) {

                            // Read status
                            newStatus = parser.nextText();
                            // These three replies throw an IOException, which the first catch
                            // rethrows, so they count as a failed confirmation.
                            if (newStatus.equalsIgnoreCase("SECERR") || newStatus.equalsIgnoreCase("NOREQ") || newStatus.equalsIgnoreCase("NOTCONFIRMED")) {
                                throw new IOException();
                            }

                            // Update and save message
                            if (currStatus != 2 && message.applyStatusReply(newStatus)) {
                                message.update(database);
                                stopOnFinal = true;
                            }

                        } else if (parser.getName().equalsIgnoreCase("phone")) {

                            // Read number
                            newPhoneNumber = parser.nextText();
                            if (!TextUtils.isEmpty(newPhoneNumber)) {
                                Statistics.addParam("phone number", newPhoneNumber);
                            }

                            // This reads the status after any status tag earlier in the reply has
                            // been applied. It then returns without an exception, which is the
                            // only way to finish parsing without failing.
                            if (!withPriceInfo && (message.getBillingStatus() == 2
                                    || message.getBillingStatus() == 3)) {
                                // Final status known and no price info wanted: done
                                return;
                            }

                        } else if (withPriceInfo) {
                            // Each non-empty cost or currency is saved as soon as it is read.
                            if (parser.getName().equalsIgnoreCase("cost")) {
                                String amount = parser.nextText();
                                if (!TextUtils.isEmpty(amount)) {
                                    message.setPriceAmount(amount);
                                    message.update(database);
                                }
                            } else if (parser.getName().equalsIgnoreCase("currency")) {
                                String currency = parser.nextText();
                                if (!TextUtils.isEmpty(currency)) {
                                    message.setPriceCurrency(currency);
                                    message.update(database);
                                }
                            }
                        }
                    }
                    eventType = parser.next();
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
            } finally {
                // The body is closed whether parsing returns, throws or finishes.
                if (resp.content != null) resp.content.close();
            }
        }

        // Anything short of the early return above counts as a failed confirmation
        throw new IOException();
    }

    @Override
    protected void onResult(Response resp) {
        try {
            // With price info requested, the callback runs even when the request failed. Otherwise
            // it runs only after a success. Any exception the callback throws is swallowed.
            if (withPriceInfo || resp.exception == null) {
                // Invoke callback
                if (callback != null && message != null) {
                    callback.onConfirmed(message);
                }
            }
        } catch (Exception e) {
        }
    }

	public void setStopOnFinal(boolean stopOnFinal) {
		this.stopOnFinal = stopOnFinal;
	}
}
