package mp.lib.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import billing.lib.ActionFactory;
import billing.lib.ConfirmationRequest;
import billing.lib.DatabaseHelper;
import mp.MpActivity;

/**
 * The web payment widget: the fallback when no SIM can pay (billing type "web", or a failed fetch
 * with the network up). Dialog 13 shows the billing server's widget page for the saved payment;
 * the page ends on "fortumo:finish", after which the payment is confirmed with the server.
 */
public final class Widget {
    /** Set from the service XML's widget element; process-wide. */
    public static boolean enabled = true;

    /**
     * prepareDialog finds the WebView through this id, so createDialog and prepareDialog must use
     * the same value.
     */
    private static final int WEB_VIEW_ID = 9;

    private Widget() {
    }

    /** A service configuration that pays through the widget (billing type "web"). */
    public static ServiceConfig getServiceConfig(String serviceId, String appId) {
        ServiceConfig config = new ServiceConfig(serviceId, appId);
        config.setDcbFlag(3);
        return config;
    }

    public static Dialog createDialog(Activity activity, PaymentMessage message, String priceAmount, String priceCurrency,
                                      String displayString, double creditsMultiplier, int fetchingErrorCode) {
        // mp.server overrides the base URL at call time. The last path segment hashes the service,
        // user and request ids and the app id joined with no separator, so it changes when any of
        // the four changes.
        Uri.Builder url = Uri.parse(System.getProperty("mp.server", "https://a.fortumo.com/")).buildUpon()
                .appendPath("api").appendPath("in-app-payments").appendPath("widget")
                .appendPath(message.getServiceId()).appendPath(message.getUserId()).appendPath(message.getRequestId())
                .appendPath(ActionFactory.hash(message.getServiceId() + message.getUserId() + message.getRequestId() + message.getAppId()));
        // Null values are left out of the query instead of being sent.
        appendIfSet(url, "product_name", message.getProduct());
        appendIfSet(url, "price_amount", priceAmount);
        appendIfSet(url, "price_currency", priceCurrency);
        appendIfSet(url, "display_string", displayString);
        // Locale.ENGLISH keeps a dot as the decimal separator on every device. The value is
        // rounded to two places: 1.5 gives "1.50" and 2 gives "2.00".
        url.appendQueryParameter("multiplier", String.format(Locale.ENGLISH, "%.2f", creditsMultiplier));
        url.appendQueryParameter("error", String.valueOf(fetchingErrorCode));
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(activity);
        webView.setId(WEB_VIEW_ID);
        webView.loadUrl(url.build().toString());
        dialog.setContentView(webView);
        return dialog;
    }

    private static void appendIfSet(Uri.Builder url, String key, String value) {
        if (value != null) {
            url.appendQueryParameter(key, value);
        }
    }

    /**
     * Cancelling the dialog cancels the purchase. When the page finishes, the payment counts as
     * pending until the server confirms it; its status is then saved and broadcast.
     */
    public static void prepareDialog(final Dialog dialog, final PaymentMessage message, final MpActivity activity, ServiceConfig service) {
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                activity.cancelPurchase();
            }
        });
        ((WebView) dialog.findViewById(WEB_VIEW_ID)).setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL is loaded by the WebView as usual. Returning true below keeps the
                // finish URL from being loaded.
                if (!url.startsWith("fortumo:finish")) {
                    return false;
                }
                dialog.dismiss();
                // Confirmation uses the server and the database, so it runs off the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        DatabaseHelper helper = DatabaseHelper.getInstance(activity);
                        SQLiteDatabase db = helper.openDatabase();
                        try {
                            // Status 1 is set before confirming, so the message counts as pending
                            // while the confirmation runs.
                            message.setBillingStatus(1);
                            // The widget page sets the price, so it is read from the confirmation.
                            new ConfirmationRequest(activity, db).confirm(message, null, true, 1, true);
                            message.save(db);
                            message.broadcastStatusChange(activity);
                        } finally {
                            // This runs even when confirm or save throws. In that case the
                            // exception propagates and onPayment is not reached.
                            helper.closeDatabase();
                        }
                        activity.onPayment(message);
                    }
                }.start();
                return true;
            }
        });
    }
}
