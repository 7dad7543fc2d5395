/*
 * Serves as the native-facing facade for payments. Native code gets opaque Object handles from the
 * create methods, fills them with the setters, and passes them back to findService,
 * findPaymentHistory, findPayment and makePayment, each of which casts the handle to the matching
 * inner type. The constructor calls init, which registers a payment-status broadcast receiver and
 * a shared-preferences listener. Results arrive later through S3EStatusReceiver,
 * S3EUiFinishListener and the lookup callbacks, and in the shown callers they all end in
 * OnStatusChangeCallback on the UI thread. S3EStatusReceiver and S3EUiFinishListener share
 * pendingResponse. terminate undoes init's registrations.
 */
package plugin.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.List;

import mp.MpUtils;
import mp.PaymentRequest;
import mp.PaymentResponse;
import billing.lib.PrefsUtil;
import billing.lib.ServiceLookup;

public class S3ELoader
{
    /**
     * Native entry point for every result shown here; the listener id is the one the caller
     * supplied, or 0 or -1 from the broadcast and UI-finish paths.
     */
    public native void OnStatusChangeCallback(Object postData, int listener);

	/**
	 * Passed to the payment screen as its finish key. makePayment writes false before each launch,
	 * and S3EUiFinishListener reacts when it becomes true.
	 */
	private static final String PREFERENCES_UI_STATE = "plugin.fortumo.UI_STATE_CHANGE";
    /**
     * The same name enables the library's broadcasts and serves as the receiver's required
     * permission, so only senders holding it reach S3EStatusReceiver.
     */
    private static final String PERMISSION = "plugin.fortumo.PAYMENT_BROADCAST_PERMISSION";
    /**
     * Null means not registered. init registers only when null and terminate sets it back to null,
     * so the pair can repeat without double registration.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Follows the same null-means-unregistered rule as broadcastReceiver.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferencesListener;
    /**
     * makePayment clears this before each launch, S3EStatusReceiver sets it, and
     * S3EUiFinishListener takes it and clears it once the UI flag turns true, so that path reports
     * a response at most once.
     */
    volatile PaymentResponseImpl pendingResponse;
    /**
     * makePayment sets this after launching and a helper thread clears it, so it is volatile
     * because two threads write and read it.
     */
    private volatile boolean disabled = false;

    /**
     * Holds a payment response filled from a broadcast Bundle, from a payment history entry, or by
     * the library's Intent constructor. The message id is kept as text because the Bundle supplies
     * it as a string while PaymentResponse supplies a long.
     */
    final class PaymentResponseImpl extends PaymentResponse
    {
    	private String messageId;

        PaymentResponseImpl(Bundle paramBundle)
        {
            // A missing key gives null, which S3EUiFinishListener later fails to parse as a
            // number, so such a response is never reported through that path.
            this.messageId = paramBundle.getString("message_id");
            // getInt returns 0 when the key is absent.
            setBillingStatus(paramBundle.getInt("billing_status"));
            setCreditAmount(paramBundle.getString("credit_amount"));
            setCreditName(paramBundle.getString("credit_name"));
            setPaymentCode(paramBundle.getString("payment_code"));
            setPriceAmount(paramBundle.getString("price_amount"));
            setPriceCurrency(paramBundle.getString("price_currency"));
            setProductName(paramBundle.getString("product_name"));
            setServiceId(paramBundle.getString("service_id"));
            setUserId(paramBundle.getString("user_id"));
        }
        
        PaymentResponseImpl(PaymentResponse paramPaymentResponse) {
            // The long becomes decimal text, for example 42 becomes "42", so getMessageIdText
            // returns the same form as the Bundle path.
            this.messageId = Long.toString(paramPaymentResponse.getMessageId());
            setBillingStatus(paramPaymentResponse.getBillingStatus());
            setCreditAmount(paramPaymentResponse.getCreditAmount());
            setCreditName(paramPaymentResponse.getCreditName());
            setPaymentCode(paramPaymentResponse.getPaymentCode());
            setPriceAmount(paramPaymentResponse.getPriceAmount());
            setPriceCurrency(paramPaymentResponse.getPriceCurrency());
            setProductName(paramPaymentResponse.getProductName());
            setServiceId(paramPaymentResponse.getServiceId());
            setUserId(paramPaymentResponse.getUserId());
        }

        PaymentResponseImpl(Intent paramIntent) {
            // messageId is not set here, so getMessageIdText returns null for responses built this
            // way.
            super(paramIntent);
        }

        public final String getMessageIdText()
        {
            return this.messageId;
        }
        
    }

    /**
     * Only payment_request_create makes these, through the private constructor. The setters below
     * configure the builder, and findPayment and makePayment call build on it.
     */
    final class PaymentRequestImpl extends PaymentRequest.PaymentRequestBuilder
    {
		private PaymentRequestImpl() {
		}
    }

    /**
     * The payment list may be null.
     */
    final class ServiceResponse extends ServiceLookup.Result {
        /**
         * The fields are assigned directly, and a null servicePayments is allowed.
         */
        public ServiceResponse(String serviceId, int serviceStatus, List servicePayments){
            this.serviceId = serviceId;
            this.serviceStatus = serviceStatus;
            this.payments = servicePayments;
        }
    }

    /**
     * The service id and the app secret must be non-empty before findService or
     * findPaymentHistory. service_request_setTimeout overwrites the timeout.
     */
    final class ServiceRequest  extends ServiceLookup.Request {
        public ServiceRequest(){
    		// Starts with a null service id and secret, so findService rejects it until
    		// service_request_setService has run.
    		super(null, null, 2000);
        }
    }
    
    private void checkPermission(String permission) {
      if (LoaderActivity.m_Activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
      String.format("Required permission \"%s\" is NOT granted.", permission);
 	}

    /**
     * Each block runs only when its field is null, so calling init again after a registration does
     * nothing.
     */
    public void init() {
     	if (this.broadcastReceiver == null)
        {
     		// Broadcasts are enabled under PERMISSION before the receiver that requires it is
     		// registered.
     		MpUtils.enablePaymentBroadcast(LoaderActivity.m_Activity, PERMISSION);
     		this.broadcastReceiver = new S3EStatusReceiver(this);
            
            IntentFilter filter = new IntentFilter("mp.info.PAYMENT_STATUS_CHANGED");

            // A null scheduler means onReceive runs on the main thread.
            LoaderActivity.m_Activity.registerReceiver(this.broadcastReceiver, filter, PERMISSION, null);
        }

        if (this.preferencesListener == null) {
            this.preferencesListener = new S3EUiFinishListener(this);
            // This is the same preferences file that makePayment writes the UI flag to, which is
            // how S3EUiFinishListener sees the flag change.
            LoaderActivity.m_Activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this.preferencesListener);
        }
    }
    
    public S3ELoader() {
		// Registration happens as soon as a loader is built, and each loader registers its own
		// receiver and listener.
		init();
	}

    public void setLoggingEnabled(boolean enabled) {
    }
	
	// API
    public void findService(Object request, final int listener) {
        // The handle must come from service_request_create, otherwise the cast throws
        // ClassCastException.
        ServiceRequest serviceRequest = (ServiceRequest)request;
        
        // TextUtils.isEmpty is true for both null and "", so an unset value and a blank value are
        // both rejected.
        if ((TextUtils.isEmpty(serviceRequest.serviceId)) || (TextUtils.isEmpty(serviceRequest.appSecret))) {
            throw new IllegalArgumentException("Unable to find service for the request. serviceId and appSecret cannot be empty.");
        }

        // S3EFindServiceCallback reports without the payment list. findPaymentHistory uses
        // S3EFindPaymentHistoryCallback, which keeps it.
        ServiceLookup.findService(LoaderActivity.m_Activity, serviceRequest, new S3EFindServiceCallback(this, listener));
    }

    public void findPaymentHistory(Object request, final int listener) {
    	ServiceRequest serviceRequest = (ServiceRequest)request;
        
        if ((TextUtils.isEmpty(serviceRequest.serviceId)) || (TextUtils.isEmpty(serviceRequest.appSecret))) {
            throw new IllegalArgumentException("Unable to find service for the request. serviceId and appSecret cannot be empty.");
        }

        // The history callback keeps the payment list, unlike the one used by findService.
        ServiceLookup.findPaymentHistory(LoaderActivity.m_Activity, serviceRequest, new S3EFindPaymentHistoryCallback(this, listener));
    }

    public void findPayment(Object request, final int listener)
    {
        final PaymentRequestImpl paymentRequest = (PaymentRequestImpl)request;
        // The request is built only to read back its extras, and the three values are checked
        // below.
        Intent intent = paymentRequest.build().toIntent(LoaderActivity.m_Activity);
        final String productName = intent.getStringExtra("com.fortumo.android.extra.PRODUCT_NAME");
        final String serviceId = intent.getStringExtra("com.fortumo.android.extra.SERVICE_ID");
        final String appSecret = intent.getStringExtra("com.fortumo.android.extra.APP_SECRET");

        // All three values are required, and the method throws before any thread starts.
        if ((TextUtils.isEmpty(productName)) || 
        		(TextUtils.isEmpty(serviceId)) || 
        		(TextUtils.isEmpty(appSecret))) {
            throw new IllegalArgumentException("Unable to find payment for the request. productName, serviceId and appSecret cannot be empty.");
        }

        // Each call starts a new thread, and its result reaches the listener later on the UI
        // thread.
        new S3EFindPaymentThread(this, serviceId, appSecret, productName, listener).start();
    }

    /**
     * Returns -1 while throttled and 0 once the payment screen has been started, not once it has
     * been paid. It throws for a non-consumable request with no product name.
     */
    public int makePayment(Object request)
    {
    	final PaymentRequestImpl paymentRequest = (PaymentRequestImpl)request;

        if (disabled) {
            return -1;
        }
        Intent intent = paymentRequest.build().toIntent(LoaderActivity.m_Activity);
        intent.putExtra("com.fortumo.android.extra.UI_FINISH_KEY", PREFERENCES_UI_STATE);
        // A request with no type set counts as 0. payment_request_setConsumable(false) stores 1,
        // so that request then needs a product name.
        int type = intent.getIntExtra("com.fortumo.android.extra.PRODUCT_TYPE", 0);
        if ((type == 1) && (TextUtils.isEmpty(intent.getStringExtra("com.fortumo.android.extra.PRODUCT_NAME")))) {
            throw new IllegalArgumentException("Payment is non-consumable but no valid product name was specified.");
        }

        checkPermission("android.permission.INTERNET");
        checkPermission("android.permission.ACCESS_NETWORK_STATE");
        checkPermission("android.permission.READ_PHONE_STATE");
        checkPermission("android.permission.RECEIVE_SMS");
        checkPermission("android.permission.SEND_SMS");

        // The stale response and the flag are cleared before launch, so S3EUiFinishListener, which
        // acts only when the flag reads true, cannot report the previous payment.
        pendingResponse = null;
        SharedPreferences.Editor editor = LoaderActivity.m_Activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFERENCES_UI_STATE, false);
        // The false value is stored before the activity starts.
        PrefsUtil.applyOrCommit(editor);
        LoaderActivity.m_Activity.startActivityForResult(intent, 234567);

        // block further payment requests for a short while
        disabled = true;
        // The flag is re-enabled after about 1000 ms, and an interrupt ends the wait early;
        // makePayment calls inside that window return -1.
        new Thread() {
        	
            @Override
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                }
                disabled = false;
            }
        }.start();
        return 0;
    }

    /**
     * Unregisters the listener and the receiver and nulls both fields, so a second call does
     * nothing and init can register again. Returns 0.
     */
    public int terminate()	
    {
    	// unregister preferences listener
    	if (this.preferencesListener != null) {
        	LoaderActivity.m_Activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this.preferencesListener);
        	this.preferencesListener = null;
        }
        
    	// unregister broadcast receiver
        if(this.broadcastReceiver != null) {
        	LoaderActivity.m_Activity.unregisterReceiver(this.broadcastReceiver);
        	this.broadcastReceiver = null;
        }
    	// successful status
        return 0;	
    }	

    
    // PaymentRequest
    public Object payment_request_create()
    {
    	// Each call makes a new builder. The delete methods are empty, so handles are reclaimed by
    	// garbage collection once no longer referenced.
    	return new PaymentRequestImpl();
    }

    public void payment_request_delete(Object request)
    {
    }

    public void payment_request_setService(Object request, String service_id, String appsecret) {
        ((PaymentRequestImpl)request).setService(service_id, appsecret);
    }
    /**
     * true maps to 0 and false to 1, the value makePayment checks.
     */
    public void payment_request_setConsumable(Object request, boolean consumable) {
        ((PaymentRequestImpl)request).setType(consumable ? 0 : 1);
    }
    public void payment_request_setType(Object request, int type) {
        ((PaymentRequestImpl)request).setType(type);
    }
    public void payment_request_setCreditsMultiplier(Object request, double creditsMultiplier) {
        ((PaymentRequestImpl)request).setCreditsMultiplier(creditsMultiplier);
    }
    public void payment_request_setDisplayString(Object request, String display_string) {
        ((PaymentRequestImpl)request).setDisplayString(display_string);
    }
    public void payment_request_setIcon(Object request, int icon) {
        ((PaymentRequestImpl)request).setIcon(icon);
    }
    public void payment_request_setPriceAmount(Object request, String price) {
        ((PaymentRequestImpl)request).setPriceAmount(price);
    }
    public void payment_request_setPriceCurrency(Object request, String currency) {
        ((PaymentRequestImpl)request).setPriceCurrency(currency);
    }
    public void payment_request_setProductName(Object request, String product_name) {
        ((PaymentRequestImpl)request).setProductName(product_name);
    }

    // PaymentResponse
    public void payment_response_delete(Object response) {
    }
    public int payment_response_getBillingStatus(Object response) {
        return ((PaymentResponseImpl)response).getBillingStatus();
    }
    public String payment_response_getCreditAmount(Object response) {
        return ((PaymentResponseImpl)response).getCreditAmount();
    }
    public String payment_response_getCreditName(Object response) {
        return ((PaymentResponseImpl)response).getCreditName();
    }
    public String payment_response_getPaymentCode(Object response) {
        return ((PaymentResponseImpl)response).getPaymentCode();
    }
    public String payment_response_getPriceAmount(Object response) {
        return ((PaymentResponseImpl)response).getPriceAmount();
    }
    public String payment_response_getPriceCurrency(Object response) {
        return ((PaymentResponseImpl)response).getPriceCurrency();
    }
    public String payment_response_getProductName(Object response) {
        return ((PaymentResponseImpl)response).getProductName();
    }
    /**
     * Returns null for responses built from an Intent, such as those from findPayment.
     */
    public String payment_response_getMessageId(Object response) {
        return ((PaymentResponseImpl)response).getMessageIdText();
    }
    public String payment_response_getServiceId(Object response) {
        return ((PaymentResponseImpl)response).getServiceId();
    }
    public String payment_response_getUserId(Object response) {
        return ((PaymentResponseImpl)response).getUserId();
    }

    // ServiceRequest
    public Object service_request_create() {
		return new ServiceRequest();
	}

    public void service_request_delete(Object request) {
		
    }

    /**
     * Sets the service id and the secret, the two values that findService requires to be
     * non-empty.
     */
    public void service_request_setService(Object request, String serviceId, String appSecret) {
    	// The cast fails unless the handle came from service_request_create.
    	ServiceRequest serviceRequest = (ServiceRequest)request;

        serviceRequest.serviceId = serviceId;
        serviceRequest.appSecret = appSecret;
    }
    /**
     * This writes the request's timeoutMs field directly and replaces the 2000 set at
     * construction.
     */
    public void service_request_setTimeout(Object request, int timeout) {
      ((ServiceRequest)request).timeoutMs = timeout;
    }
    
    // ServiceResponse
    public void service_response_delete(Object response) {		
    }

    public int service_response_getServiceStatus(Object response) {
		return ((ServiceResponse)response).serviceStatus;
	}

	public String service_response_getServiceId(Object response) {
		return ((ServiceResponse)response).serviceId;
	}

	public int service_response_getServicePaymentsCount(Object response) {
		ServiceResponse serviceResponse = (ServiceResponse)response;
		
		// A null list, as in results from S3EFindServiceCallback, counts as zero entries.
		if (serviceResponse.payments != null)
			return serviceResponse.payments.size();
		else
			return 0;
	}

	/**
	 * index must be below service_response_getServicePaymentsCount. Each call wraps the entry in a
	 * new PaymentResponseImpl.
	 */
	public Object service_response_getServicePaymentAtIndex(Object response, int index) {

		ServiceResponse serviceResponse = (ServiceResponse)response;
		// The list is raw, so each entry is cast to PaymentResponse. When the count is 0, no index
		// is valid.
		PaymentResponse paymentResponse = (PaymentResponse) serviceResponse.payments.get(index);
		
		return new PaymentResponseImpl(paymentResponse);
	}
}
