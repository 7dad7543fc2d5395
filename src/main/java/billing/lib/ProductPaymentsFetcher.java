/*
 * Fetches the payment recorded for one product and saves it to the local database.
 * requestProductPayments stores the identifiers that onResponse later needs for parsing, then
 * sends a signed path-style URL through the inherited blocking execute. onResponse turns a non-200
 * status or an unparsable body into an IOException, which execute treats as a failed attempt and
 * retries.
 */
package billing.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpStatus;

import mp.lib.model.PaymentMessage;

public final class ProductPaymentsFetcher extends HttpRequester {
    private String serviceId;
    private String appSecret;
    private String productName;
    private SQLiteDatabase database;
    private Context context;
    private String androidId;

    public ProductPaymentsFetcher(Context context, SQLiteDatabase database) {
        super(context);
        this.database = database;
        this.context = context;
    }

    public final void requestProductPayments(String serviceId, String appSecret, String productName) {

        // all identifiers are required
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(productName) || TextUtils.isEmpty(appSecret)) {
            // An empty identifier makes the call return without sending anything.
            return;
        }

        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.productName = productName;
        this.androidId = PaymentResponseParser.getSubscriberId(context);

        // Composing request URL
        String androidId = PaymentResponseParser.getSubscriberId(context);
        // The hash covers the service id, the getSubscriberId value, the product name and the app
        // secret in that order. The path carries the first three and the signature, but not the
        // secret.
        String signature = buildSignature(serviceId, androidId, productName, appSecret);
        Uri.Builder builder = Uri.parse(System.getProperty("mp.server", "https://a.payments.example/")).buildUpon();
        builder.appendPath("api");
        builder.appendPath("in-app-payments");
        builder.appendPath("list-by-product");
        builder.appendPath(serviceId);
        builder.appendPath(androidId);
        builder.appendPath(productName);
        builder.appendPath(signature);

        String uri = builder.build().toString();
        // The default Request allows three attempts 2000 ms apart, and the returned Response is
        // not used here.
        execute(new Request(uri));
    }

    @Override
    protected final void onResponse(Response response) {
        try {
            super.onResponse(response);

            // Parse payment from response
            if (response != null && response.statusCode == HttpStatus.SC_OK && response.content != null) {
                PaymentMessage payment;
                try {
                    PaymentResponseParser parser = new PaymentResponseParser(serviceId, appSecret, productName, androidId);
                    payment = parser.parsePayments(response.content);
                    response.content.close();

                    if (payment != null) {
                        payment.save(database);
                    }
                    return;

                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    // an unparsable response is reported as an I/O failure below
                } finally {
                    if (response.content != null) {
                        response.content.close();
                    }
                }
            }
            // This is reached for a null response, a non-200 status, missing content or a parse
            // failure.
            throw new IOException();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because of erasure, so the original throwable leaves unchanged.
        // The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
