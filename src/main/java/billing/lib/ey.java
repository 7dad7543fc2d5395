package billing.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mp.PaymentResponse;
import mp.lib.model.PaymentMessage;
import mp.lib.model.PurchaseRequester;
import mp.lib.model.ServiceConfig;

/**
 * Service and payment history look-ups for the game-engine plug-ins. Each runs on its own worker
 * thread and calls the callback once, from a worker thread.
 */
public final class ey {
    private ey() {
    }

    /**
     * A look-up request: a is the service id, b the app secret, c the timeout in milliseconds.
     */
    public static class a {
        public String a;
        public String b;
        public int c;

        public a(String serviceId, String appSecret, int timeoutMs) {
            this.a = serviceId;
            this.b = appSecret;
            this.c = timeoutMs;
        }
    }

    /**
     * A look-up result: a is the service id, b the service status (0 unknown, 1 available,
     * 2 unavailable), c a list of mp.PaymentResponse (null for findService).
     */
    public static class b {
        public String a;
        public int b;
        public List c;

        public b() {
        }
    }

    public interface c {
        void a(b result);
    }

    /**
     * findService: fetches the service as a payment does. A fetched service is available; a
     * refusal by the server (wrong secret, unknown or inactive service, unsupported country...) is
     * unavailable; anything else, or no answer within the timeout, is unknown.
     */
    public static void b(final Context context, final a request, final c callback) {
        new Thread() {
            @Override
            public void run() {
                b result = new b();
                result.a = request.a;
                try {
                    result.b = serviceStatus(context, request);
                } finally {
                    callback.a(result);
                }
            }
        }.start();
    }

    /**
     * findPaymentHistory: asks the server for the user's payments and stores the new ones, then
     * returns the billed or pending payments of that service stored on the device. The service
     * status comes from a findService look-up run alongside.
     */
    public static void a(final Context context, final a request, final c callback) {
        final b result = new b();
        result.a = request.a;
        final CountDownLatch statusKnown = new CountDownLatch(1);
        b(context, request, new c() {
            @Override
            public void a(b status) {
                result.b = status.b;
                statusKnown.countDown();
            }
        });
        new Thread() {
            @Override
            public void run() {
                try {
                    DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    SQLiteDatabase db = helper.openDatabase();
                    try {
                        // The server matches history on user_id; android_id gets the same id, as
                        // ProductPaymentsFetcher sends it.
                        String userId = PaymentResponseParser.getSubscriberId(context);
                        new HistoryFetcher(context, request.a, request.b, userId, userId, db).requestHistory(request.c);
                        List payments = new ArrayList();
                        for (Object message : PaymentMessage.queryBillable(db)) {
                            if (request.a.equals(((PaymentMessage) message).getServiceId())) {
                                payments.add(new PaymentResponse((PaymentMessage) message));
                            }
                        }
                        result.c = payments;
                    } finally {
                        helper.closeDatabase();
                    }
                } finally {
                    try {
                        statusKnown.await();
                    } catch (InterruptedException e) {
                        // report what is known
                    }
                    callback.a(result);
                }
            }
        }.start();
    }

    private static int serviceStatus(Context context, a request) {
        final int[] status = { 0 };
        final CountDownLatch done = new CountDownLatch(1);
        PurchaseRequester requester = new PurchaseRequester();
        requester.onStatusUpdate(new PurchaseRequester.PurchaseCallback() {
            @Override
            public void onStatusUpdate(ServiceConfig sc) {
                status[0] = 1;
                done.countDown();
            }

            @Override
            public void onFailure(IOException failure) {
                // Refusals by the server have codes above 0 (wrong secret, unknown or inactive
                // service, country or operator not served); the library's own failures are below 0.
                if (failure instanceof FetchException && ((FetchException) failure).getCode() > 0) {
                    status[0] = 2;
                }
                done.countDown();
            }
        });
        requester.notifyPayment(context, request.a, request.b);
        try {
            if (done.await(request.c, TimeUnit.MILLISECONDS)) {
                return status[0];
            }
        } catch (InterruptedException e) {
            // unknown
        }
        return 0;
    }
}
