/*
 * Downloads a user's payment history and stores each payment not already known locally.
 * requestHistory builds a signed history URL from the constructor's identifiers and runs one
 * blocking attempt through the inherited execute. execute calls onResponse before it returns, and
 * onResponse parses the body and writes new payments into the shared database.
 */
package billing.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;

import mp.lib.model.PaymentMessage;

public final class HistoryFetcher extends HttpRequester {
    private String serviceId;
    private String userId;
    private String androidId;
    private String signingKey;
    private SQLiteDatabase database;

    public HistoryFetcher(Context context, String serviceId, String signingKey, String userId, String androidId, SQLiteDatabase database) {
        super(context);
        this.serviceId = serviceId;
        this.signingKey = signingKey;
        this.userId = userId;
        this.androidId = androidId;
        this.database = database;
    }

    public final boolean requestHistory(int timeout) {
        // The base URL comes from the mp.server system property when it is set, and from the
        // built-in host otherwise.
        SignedUrlBuilder builder = new SignedUrlBuilder(Uri.parse(System.getProperty("mp.server", "https://api.payments.example/")).buildUpon());
        builder.appendPath("api");
        builder.appendPath("in-app-payments");
        builder.appendPath("history.xml");
        builder.addParam("service_id", serviceId);
        builder.addParam("user_id", userId);
        builder.addParam("android_id", androidId);
        builder.setSigningKey(signingKey);

        // This makes one attempt with no retry delay, and the timeout applies to both connect and
        // read. It returns true whenever a server answered with any status, because -1 is set only
        // on the Response built from a failure.
        Response response = execute(new Request(builder.build().toString(), 1, timeout, 0));
        return response.statusCode != -1;
    }

    @Override
    protected final void onResponse(Response response) throws IOException {
        super.onResponse(response);
        if (response.statusCode == HttpURLConnection.HTTP_OK) {
            // get history and currently billed list
            List<PaymentMessage> current = PaymentMessage.queryBillable(database);
            Iterator iterator = PaymentHistoryParser.parse(response.content).iterator();
            while (true) {
                PaymentMessage payment;
                if (!iterator.hasNext()) {
                    break;
                }
                payment = (PaymentMessage) iterator.next();
                boolean existing = false;
                // A parsed payment counts as new when its request id matches none of the billable
                // payments loaded before the loop. TextUtils.equals treats two null ids as equal.
                for (PaymentMessage billed : current) {
                    if (TextUtils.equals(billed.getRequestId(), payment.getRequestId())) {
                        existing = true;
                        break;
                    }
                }
                if (!existing) {
                    payment.save(database);
                }
            }
        }
        // This runs for every status, so the body is released even when nothing was parsed.
        if (response.content != null) response.content.close();
    }
}
