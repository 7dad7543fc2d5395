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
public final class ServiceLookup {
    /**
     * Static helpers only; no instances.
     */
    private ServiceLookup() {
    }

    /**
     * A look-up request: the service id, the app secret and the timeout in milliseconds.
     */
    public static class Request {
        public String serviceId;
        public String appSecret;
        /**
         * Limits the wait in serviceStatus; findPaymentHistory also passes it to requestHistory.
         */
        public int timeoutMs;

        public Request(String serviceId, String appSecret, int timeoutMs) {
            this.serviceId = serviceId;
            this.appSecret = appSecret;
            this.timeoutMs = timeoutMs;
        }
    }

    /**
     * A look-up result: the service id, the service status (0 unknown, 1 available,
     * 2 unavailable) and a list of mp.PaymentResponse (null for findService).
     */
    public static class Result {
        public String serviceId;
        /**
         * Stays 0 (unknown) until a look-up sets it.
         */
        public int serviceStatus;
        /**
         * Left null if the history fetch or the query throws; the callback still runs from the
         * finally block.
         */
        public List payments;

        public Result() {
        }
    }

    public interface Callback {
        void onResult(Result result);
    }

    /**
     * findService: fetches the service as a payment does. A fetched service is available; a
     * refusal by the server (wrong secret, unknown or inactive service, unsupported country...) is
     * unavailable; anything else, or no answer within the timeout, is unknown.
     */
    public static void findService(final Context context, final Request request, final Callback callback) {
        // The callback runs in finally, so it is called even when serviceStatus throws; the status
        // then stays 0.
        new Thread() {
            @Override
            public void run() {
                Result result = new Result();
                result.serviceId = request.serviceId;
                try {
                    result.serviceStatus = serviceStatus(context, request);
                } finally {
                    callback.onResult(result);
                }
            }
        }.start();
    }

    /**
     * findPaymentHistory: asks the server for the user's payments and stores the new ones, then
     * returns the billed or pending payments of that service stored on the device. The service
     * status comes from a findService look-up run alongside.
     */
    public static void findPaymentHistory(final Context context, final Request request, final Callback callback) {
        final Result result = new Result();
        result.serviceId = request.serviceId;
        // Holds back the history report until the status is in, so the single callback carries
        // both.
        final CountDownLatch statusKnown = new CountDownLatch(1);
        // This callback runs on findService's thread. countDown before await makes the
        // serviceStatus write visible to the history thread.
        findService(context, request, new Callback() {
            @Override
            public void onResult(Result status) {
                result.serviceStatus = status.serviceStatus;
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
                        // New payments are stored in db here, before the query below reads them.
                        new HistoryFetcher(context, request.serviceId, request.appSecret, userId, userId, db).requestHistory(request.timeoutMs);
                        List payments = new ArrayList();
                        // request.serviceId must not be null. Only this service's payments are
                        // kept.
                        for (Object message : PaymentMessage.queryBillable(db)) {
                            if (request.serviceId.equals(((PaymentMessage) message).getServiceId())) {
                                payments.add(new PaymentResponse((PaymentMessage) message));
                            }
                        }
                        result.payments = payments;
                    } finally {
                        // Closing in finally keeps open and close paired even when the fetch
                        // throws.
                        helper.closeDatabase();
                    }
                } finally {
                    try {
                        // findService calls back from a finally block, so this wait ends once
                        // serviceStatus returns or throws.
                        statusKnown.await();
                    } catch (InterruptedException e) {
                        // report what is known
                    }
                    callback.onResult(result);
                }
            }
        }.start();
    }

    private static int serviceStatus(Context context, Request request) {
        // An array so the anonymous callback can write to it; 0 until a callback sets it.
        final int[] status = { 0 };
        final CountDownLatch done = new CountDownLatch(1);
        PurchaseRequester requester = new PurchaseRequester();
        requester.setCallback(new PurchaseRequester.PurchaseCallback() {
            @Override
            public void onStatusUpdate(ServiceConfig sc) {
                // A fetched service counts as available.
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
        requester.fetchService(context, request.serviceId, request.appSecret);
        try {
            // An answer after the timeout still writes status[0], but too late: with timeoutMs
            // 5000, an answer at 6 s reports 0.
            if (done.await(request.timeoutMs, TimeUnit.MILLISECONDS)) {
                return status[0];
            }
        } catch (InterruptedException e) {
            // unknown
        }
        // Reached on timeout or interrupt: unknown.
        return 0;
    }
}
