/*
 * Handles each payment status broadcast. It builds a PaymentResponseImpl from the extras, stores
 * it as the loader's pendingResponse for S3EUiFinishListener, and posts it to the native callback
 * on the UI thread.
 */
package plugin.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ideaworks3d.marmalade.LoaderActivity;

final class S3EStatusReceiver extends BroadcastReceiver {
	final S3ELoader loader;

	S3EStatusReceiver(S3ELoader loader) {
		this.loader = loader;
	}

	public final void onReceive(Context context, Intent intent) {
		final S3ELoader.PaymentResponseImpl paymentResponse = loader.new PaymentResponseImpl(intent.getExtras());

		loader.pendingResponse = paymentResponse;

		
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				// The listener id is 0 when the UI-finished flag already reads true and -1
				// otherwise, for example -1 while the payment screen is still open.
				loader.OnStatusChangeCallback(paymentResponse,
						LoaderActivity.m_Activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).getBoolean("plugin.fortumo.UI_STATE_CHANGE", false) ? 0 : -1);
            }
        });
    }
}
