import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import plugin.fortumo.S3ELoader;

/**
 * A native game through S3ELoader: the native side is OnStatusChangeCallback, which prints what
 * arrives; the game calls the plug-in's methods in the order a game would.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeExample extends ExampleHost {
    static final class Game extends S3ELoader {
        @Override
        public void OnStatusChangeCallback(Object result, int listener) {
            // The game's own listener ids: 1 and 2 asked for the service, the others for payments.
            if (listener == 1 || listener == 2) {
                // The count is read before the loop so every indexed payment can be printed while
                // the service response still exists.
                int count = service_response_getServicePaymentsCount(result);
                System.out.println("listener " + listener + ": service " + service_response_getServiceId(result)
                        + " status " + service_response_getServiceStatus(result) + ", " + count + " payments");
                for (int i = 0; i < count; i++) {
                    print(listener, service_response_getServicePaymentAtIndex(result, i));
                }
                // Deleted only after all its payments have been printed, since they are read from
                // this response by index.
                service_response_delete(result);
            } else {
                print(listener, result);
                payment_response_delete(result);
            }
        }

        /**
         * Used both for a standalone payment response and for each payment inside a service
         * response.
         */
        private void print(int listener, Object payment) {
            System.out.println("listener " + listener + ": payment of " + payment_response_getProductName(payment)
                    + " status " + payment_response_getBillingStatus(payment) + ", code " + payment_response_getPaymentCode(payment)
                    + ", " + payment_response_getPriceAmount(payment) + " " + payment_response_getPriceCurrency(payment)
                    + ", " + payment_response_getCreditAmount(payment) + " " + payment_response_getCreditName(payment)
                    + ", message " + payment_response_getMessageId(payment) + ", service " + payment_response_getServiceId(payment)
                    + ", user " + payment_response_getUserId(payment));
        }
    }

    @Test
    public void run() throws Exception {
        startPhoneAndServer();
        // payOnTheScreenStartedBy later looks for the payment screen on this same activity.
        LoaderActivity.m_Activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        Game game = new Game();
        game.init();
        game.setLoggingEnabled(true);

        Object service = game.service_request_create();
        game.service_request_setService(service, "example", "example-secret");
        game.service_request_setTimeout(service, 5000);
        // Ids 1 and 2 send both results down the service branch of OnStatusChangeCallback.
        game.findService(service, 1);
        game.findPaymentHistory(service, 2);
        // The request is deleted once both lookups are queued; the results still arrive later
        // through the callback.
        game.service_request_delete(service);

        Object payment = game.payment_request_create();
        game.payment_request_setService(payment, "example", "example-secret");
        game.payment_request_setProductName(payment, "gold");
        game.payment_request_setDisplayString(payment, "100 gold coins");
        game.payment_request_setConsumable(payment, false);
        game.payment_request_setType(payment, 1);
        game.payment_request_setCreditsMultiplier(payment, 1);
        game.payment_request_setPriceAmount(payment, "1.50");
        game.payment_request_setPriceCurrency(payment, "EUR");
        game.payment_request_setIcon(payment, -1);
        // Id 3 falls into the payment branch of the callback.
        game.findPayment(payment, 3);
        // makePayment takes no listener id, so its own return value is printed here.
        System.out.println("makePayment: " + game.makePayment(payment));
        payOnTheScreenStartedBy(LoaderActivity.m_Activity);
        game.payment_request_delete(payment);
        // Runs the main looper for about 3 s so listener calls still queued arrive before
        // terminate.
        settle();
        System.out.println("terminate: " + game.terminate());
        server.stop();
    }
}
