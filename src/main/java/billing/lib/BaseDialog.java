package billing.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.braintreegateway.encryption.Braintree;

import java.util.Map;

import mp.lib.model.Action;

/**
 * Base for payment dialogs. PaymentCallback calls are forwarded to the delegate; with no delegate
 * they are dropped and getBraintree returns null.
 */
public abstract class BaseDialog implements PaymentCallback {

	protected DialogInterface.OnClickListener clickListener;
    protected DialogInterface.OnCancelListener cancelListener;
    protected PaymentCallback delegate;

    /**
	 * Parameters of this dialog.
	 * @return The parameters, or <code>null</code> for none.
	 */
	public abstract Map getParams();

	/**
	 * Reads a value from {@link #getParams()}.
	 * @param key Parameter to be accessed.
	 * @return The value requested, or null if none.
	 */
	public final String getParam(String key) {
		Map map = getParams();

		if (map != null) {
			// Values are cast to String, so a non-String value in the map throws
			// ClassCastException.
			return (String) map.get(key);
		}

		return null;
	}

	public void putParam(String key, String value) {
		Map map = getParams();

		// A null key or a null params map is ignored silently. Whether a null value is accepted
		// depends on the map.
		if (null == key || null == map) {
			return;
		}

		map.put(key, value);
	}

	/**
	 * Arguments of this dialog.
	 */
	public abstract Bundle getArguments();

	/**
	 * Creates the Dialog.
	 * @param context An Android Activity or similar.
	 */
	public abstract Dialog createDialog(Context context, DialogFactory factory);

	/**
	 * Sets up a Dialog made by {@link #createDialog(Context, DialogFactory)}.
	 * @param dialog The Dialog.
	 */
	public abstract void prepareDialog(Context context, Dialog dialog, DialogFactory factory);

	/**
	 * Sets the drawable shown as this dialog's icon.
	 */
	public abstract void setIconId(int iconId);

	public final void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }
	
	public final void setOnClickListener(DialogInterface.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
	
	public final void setDelegate(PaymentCallback delegate) {
        this.delegate = delegate;
    }
	
    @Override
    public final void onAction(Action action) {
        if (delegate != null) {
            delegate.onAction(action);
        }
    }

    @Override
    public final void onMessage(String message) {
        if (delegate != null) {
            delegate.onMessage(message);
        }
    }

    @Override
    public final Braintree getBraintree() {
        if (delegate != null) {
            return delegate.getBraintree();
        }

        return null;
    }

	public void onShow() {}

	public void onResult(String reason) {}
}
