/*
 * Turns an XML payment history stream into a list of PaymentMessage objects. parse sets up an
 * XmlPullParser on the stream and passes it to parsePayments. parsePayments walks every event to
 * the end of the document and builds one message from the attributes of each payment start tag. If
 * anything fails, parse throws either an IOException or a FetchException, both unchecked through
 * sneakyThrow.
 */
package billing.lib;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mp.lib.model.PaymentMessage;
import mp.lib.model.PaymentMessage.PaymentMessageBuilder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class PaymentHistoryParser {

    /** Parses the payment list. */
    public static List parse(InputStream inputStream) {
        // Stays null only while parsing is under way; parsePayments always returns a list, so a
        // normal return is never null.
        List payments = null;
        try {

            // Creates the underlying parser.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream,null);

            // Parse payments
            payments = parsePayments(parser);
        } catch (Exception e) {
            // An IOException passes through unchanged. Every other exception, from the XML parser
            // or at runtime, is wrapped in a FetchException carrying -5 and its message.
            if (e instanceof IOException) {
                throw sneakyThrow(e);
            } else {
                throw sneakyThrow(new FetchException(false,-5, "reason: " + e.getMessage()));
            }
        }
        return payments;
    }

    /** Reads a payment list response element. */
    private static List parsePayments(XmlPullParser parser) throws XmlPullParserException, IOException {
        // List to store payments
        List payments = new ArrayList();

        // DateFormat
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        // Reads the status and payment information.
        int eventType = parser.getEventType();
        // The body runs for every event, so payment tags are collected at any nesting depth. Names
        // match ignoring case, and a document without payment tags yields an empty list.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // If there is an object in the stream.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                // Do nothing
            } else if (parser.getName().equalsIgnoreCase("payment")) {
                // Get all the attributes
                String cost = parser.getAttributeValue(null, "cost");
                String currency = parser.getAttributeValue(null, "currency");
                String creditName = parser.getAttributeValue(null, "credit_name");
                String creditAmount = parser.getAttributeValue(null, "credit_amount");
                String serviceId = parser.getAttributeValue(null, "service_id");
                // Only a status of CONFIRMED, in any letter case, gives 2; any other value, or a
                // missing attribute, gives 1.
                int status = ("CONFIRMED".equalsIgnoreCase(parser.getAttributeValue(null, "status"))) ? 2 : 1;
                String paymentCode = parser.getAttributeValue(null, "payment_code");
                String userId = parser.getAttributeValue(null, "user_id");
                String sku = parser.getAttributeValue(null, "sku");
                String productName = parser.getAttributeValue(null, "product_name");

                // Parse the timestamp to java.util.Date format
                Date dateTime = new Date();
                // Only ParseException is absorbed here, so a value that does not fit the
                // yyyy-MM-dd HH:mm pattern keeps the current time set above. The format object is
                // created per call, so no instance is shared between calls.
                try
                {
                    dateTime = dateFormat.parse(parser.getAttributeValue(null, "timestamp"));
                }
                catch (ParseException e)
                {
                }

                // Create the payment object
                PaymentMessageBuilder builder = new PaymentMessageBuilder(serviceId, "unknown", dateTime.getTime());
                // The builder got "unknown" as the app id and the timestamp as epoch milliseconds.
                // payment_code becomes the request id only after build.
                builder.withPriceAndCredit(cost, currency, creditAmount, creditName, sku);
                builder.withProductCode(productName, 0);
                builder.withUserId(userId);
                PaymentMessage payment = builder.build();
                payment.setRequestId(paymentCode);
                payment.setBillingStatus(status);

                // Append to the payments List
                payments.add(payment);
            }

            // This next() call is what advances the stream; the loop condition alone never moves
            // the parser.
            eventType = parser.next();
        }

        return payments;

    }

    /** Rethrows the given exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Casting to the inferred type parameter lets a checked exception escape without a throws
        // clause. Callers write "throw sneakyThrow(...)" so the compiler sees the statement end
        // the method.
        throw (T) thrown;
    }
}
