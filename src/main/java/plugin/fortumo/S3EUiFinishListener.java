/*
 * Reacts when the payment screen sets the UI-finish flag to true in shared preferences. It takes
 * the loader's pending response once, and a response whose message id is positive is checked
 * against the stored payment message. The response is reported to the native callback with
 * listener 0 only if that message exists and its billing status matches.
 */
package plugin.fortumo;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.ideaworks3d.marmalade.LoaderActivity;

import billing.lib.DatabaseHelper;
import mp.lib.model.PaymentMessage;

final class S3EUiFinishListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final S3ELoader loader;

    S3EUiFinishListener(S3ELoader loader) {
        this.loader = loader;
    }

    public final void onSharedPreferenceChanged(SharedPreferences prefs, final String key)
    {
        if (key.equals("plugin.fortumo.UI_STATE_CHANGE"))
            if (prefs.getBoolean("plugin.fortumo.UI_STATE_CHANGE", false))
            {
                // The response is read once into a local and then cleared, so a later flag change
                // cannot report it again.
                final S3ELoader.PaymentResponseImpl pendingResponse = loader.pendingResponse;
                if (pendingResponse != null)
                {
                    loader.pendingResponse = null;
                    try
                    {
                        // Null or non-numeric text throws NumberFormatException, which is caught
                        // below, so that response is dropped.
                        long messageId = Long.valueOf(pendingResponse.getMessageIdText());
                        // Ids of zero or less skip the database check and are not reported.
                        if (messageId > 0L)
                        {
                          DatabaseHelper dbHelper = DatabaseHelper.getInstance(LoaderActivity.m_Activity.getApplicationContext());
                          SQLiteDatabase database = dbHelper.openDatabase();
                          try
                          {
                            PaymentMessage message = PaymentMessage.findById(database, messageId);
                            // Both statuses must be equal; for example, a broadcast status of 2 is
                            // reported only if the stored message also has 2.
                            if ((message != null) && (message.getBillingStatus() == pendingResponse.getBillingStatus()))
                                LoaderActivity.m_Activity.runOnUiThread(new Runnable()
                              {
                                @Override
                                public final void run() {
                                	loader.OnStatusChangeCallback(pendingResponse, 0);
                                }
                              });
                          }
                          catch (Exception exception) {}
                          finally
                          {
                            // This runs even when the lookup throws, so every openDatabase is
                            // paired with a close.
                            dbHelper.closeDatabase();
                          }
                        }
                    }
                    catch (NumberFormatException exception)
                    {
                    }
                }
            }
    }
}
