package mp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import billing.lib.DatabaseHelper;
import billing.lib.PrefsUtil;
import billing.lib.ProductPaymentsFetcher;
import mp.lib.model.PaymentMessage;

/**
 * Public helpers for apps and plug-ins: the payment status broadcast and the status of a
 * non-consumable product.
 */
public final class MpUtils {
    private MpUtils() {
    }

    /**
     * Turns on the mp.info.PAYMENT_STATUS_CHANGED broadcast; it is sent with the given permission,
     * which the receiving app declares and holds.
     */
    public static void enablePaymentBroadcast(Context context, String permission) {
        // Storing the permission is what turns the broadcast on.
        PrefsUtil.applyOrCommit(context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).edit()
                .putString("broadcast_permission", permission));
    }

    public static boolean isPaymentBroadcastEnabled(Context context) {
        // Enabled only for a non-empty permission; storing "" leaves it off.
        return !TextUtils.isEmpty(context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE)
                .getString("broadcast_permission", null));
    }

    /**
     * The billing status (0 to 4) of a non-consumable product. A payment stored here that is not
     * billed yet is looked up on the billing server first; this blocks, so call it off the main
     * thread.
     */
    public static int getNonConsumablePaymentStatus(Context context, String serviceId, String appSecret, String productName) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.openDatabase();
        try {
            PaymentMessage message = PaymentMessage.findByProduct(db, serviceId, productName);
            // Status 2 is final, so a stored payment with it skips the server.
            if (message == null || message.getBillingStatus() != 2) {
                new ProductPaymentsFetcher(context, db).requestProductPayments(serviceId, appSecret, productName);
                // Read again, as the fetcher stores what the server returns.
                message = PaymentMessage.findByProduct(db, serviceId, productName);
            }
            // 0 when no payment is stored, even after the fetch.
            return message == null ? 0 : message.getBillingStatus();
        } finally {
            // Closed in finally, paired with the open above.
            helper.closeDatabase();
        }
    }
}
