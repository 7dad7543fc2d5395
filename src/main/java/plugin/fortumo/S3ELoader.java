package plugin.fortumo;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.List;

import mp.MpUtils;
import mp.PaymentRequest;
import mp.PaymentResponse;
import billing.lib.PrefsUtil;
import billing.lib.ey;

/**
 * Java side of a native bridge. Requests and responses cross as plain Object handles, and every
 * result returns through OnStatusChangeCallback with the caller's listener id.
 */
public class S3ELoader
{
    /**
     * Implemented natively. Every caller in these files invokes it from the UI thread by way of
     * runOnUiThread.
     */
    public native void OnStatusChangeCallback(Object postData, int listener);

	/**
	 * Passed to the payment screen as its finish key. makePayment writes false before each launch,
	 * and S3ELoader$6 reacts when it becomes true.
	 */
	private static final String PREFERENCES_UI_STATE = "plugin.fortumo.UI_STATE_CHANGE";
    /**
     * One string serves both to enable the broadcast and as the permission the receiver demands,
     * so only senders holding it reach the receiver.
     */
    private static final String PERMISSION = "plugin.fortumo.PAYMENT_BROADCAST_PERMISSION";
    private BroadcastReceiver broadcastReceiver;
    private SharedPreferences.OnSharedPreferenceChangeListener preferencesListener;
    /**
     * Last broadcast response, held until the finish flag is set. The receiver writes it and the
     * preference listener clears it, so threads share it.
     */
    volatile PaymentResponseImpl pendingResponse;
    /**
     * True for one second after each makePayment, during which further payments return -1.
     */
    private volatile boolean disabled = false;

    /**
     * Built from a broadcast Bundle, a library PaymentResponse or an Intent. Only the first two
     * set messageId, so it stays null for the Intent form.
     */
    final class PaymentResponseImpl extends PaymentResponse
    {
    	private String messageId;

        PaymentResponseImpl(Bundle paramBundle)
        {
            this.messageId = paramBundle.getString("message_id");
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
            // The numeric id is stored as text so that both constructors share getMessageIdText.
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
            super(paramIntent);
        }

        public final String getMessageIdText()
        {
            return this.messageId;
        }
        
    }

    final class PaymentRequestImpl extends PaymentRequest.PaymentRequestBuilder
    {
		private PaymentRequestImpl() {
		}
    }

    /**
     * The accessors below read a as the service id, b as the status and c as the payment list,
     * which may be null.
     */
    final class ServiceResponse extends ey.b {
        public ServiceResponse(String serviceId, int serviceStatus, List servicePayments){
            this.a = serviceId;
            this.b = serviceStatus;
            this.c = servicePayments;
        }
    }

    /**
     * a and b must be non-empty before findService or findPaymentHistory.
     * service_request_setTimeout overwrites c.
     */
    final class ServiceRequest  extends ey.a {
        public ServiceRequest(){
    		super(null, null, 2000);
        }
    }
    
    private void checkPermission(String permission) {
      if (LoaderActivity.m_Activity.checkCallingOrSelfPermission(permission) != 0)
      String.format("Required permission \"%s\" is NOT granted.", permission);
 	}

    /**
     * Each registration happens only while its field is null, so repeat calls add nothing.
     * terminate nulls both fields, so init can register again.
     */
    public void init() {
     	if (this.broadcastReceiver == null)
        {
     		// Enables payment broadcasts under PERMISSION, the same permission the receiver below
     		// requires from senders.
     		MpUtils.enablePaymentBroadcast(LoaderActivity.m_Activity, PERMISSION);
     		this.broadcastReceiver = new S3ELoader$5(this);
            
            IntentFilter filter = new IntentFilter("mp.info.PAYMENT_STATUS_CHANGED");

            LoaderActivity.m_Activity.registerReceiver(this.broadcastReceiver, filter, PERMISSION, null);
        }

        if (this.preferencesListener == null) {
            this.preferencesListener = new S3ELoader$6(this);
            // Watches the same preferences file that makePayment writes the finish flag to.
            LoaderActivity.m_Activity.getSharedPreferences("com.fortumo.android.PREFS", 0).registerOnSharedPreferenceChangeListener(this.preferencesListener);
        }
    }
    
    public S3ELoader() {
		init();
	}

    public void setLoggingEnabled(boolean enabled) {
    }
	
	// API
    public void findService(Object request, final int listener) {
        ServiceRequest serviceRequest = (ServiceRequest)request;
        
        // An empty or null id or secret throws before any lookup starts.
        if ((TextUtils.isEmpty(serviceRequest.a)) || (TextUtils.isEmpty(serviceRequest.b))) {
            throw new IllegalArgumentException("Unable to find service for the request. serviceId and appSecret cannot be empty.");
        }

        // S3ELoader$1 reports without the payment list. findPaymentHistory uses S3ELoader$2, which
        // keeps it.
        ey.b(LoaderActivity.m_Activity, serviceRequest, new S3ELoader$1(this, listener));
    }

    public void findPaymentHistory(Object request, final int listener) {
    	ServiceRequest serviceRequest = (ServiceRequest)request;
        
        if ((TextUtils.isEmpty(serviceRequest.a)) || (TextUtils.isEmpty(serviceRequest.b))) {
            throw new IllegalArgumentException("Unable to find service for the request. serviceId and appSecret cannot be empty.");
        }

        ey.a(LoaderActivity.m_Activity, serviceRequest, new S3ELoader$2(this, listener));
    }

    public void findPayment(Object request, final int listener)
    {
        final PaymentRequestImpl paymentRequest = (PaymentRequestImpl)request;
        Intent intent = paymentRequest.build().toIntent(LoaderActivity.m_Activity);
        final String productName = intent.getStringExtra("com.fortumo.android.extra.PRODUCT_NAME");
        final String serviceId = intent.getStringExtra("com.fortumo.android.extra.SERVICE_ID");
        final String appSecret = intent.getStringExtra("com.fortumo.android.extra.APP_SECRET");

        if ((TextUtils.isEmpty(productName)) || 
        		(TextUtils.isEmpty(serviceId)) || 
        		(TextUtils.isEmpty(appSecret))) {
            throw new IllegalArgumentException("Unable to find payment for the request. productName, serviceId and appSecret cannot be empty.");
        }

        // The status query runs on a new thread. The listener is called later on the UI thread.
        new S3ELoader$3(this, serviceId, appSecret, productName, listener).start();
    }

    public int makePayment(Object request)
    {
    	final PaymentRequestImpl paymentRequest = (PaymentRequestImpl)request;

        // Returns -1 without building an intent while the one-second block from the last launch is
        // active.
        if (disabled) {
            return -1;
        }
        Intent intent = paymentRequest.build().toIntent(LoaderActivity.m_Activity);
        intent.putExtra("com.fortumo.android.extra.UI_FINISH_KEY", PREFERENCES_UI_STATE);
        int type = intent.getIntExtra("com.fortumo.android.extra.PRODUCT_TYPE", 0);
        // Type 1, the non-consumable type, needs a product name. Other types may omit it.
        if ((type == 1) && (TextUtils.isEmpty(intent.getStringExtra("com.fortumo.android.extra.PRODUCT_NAME")))) {
            throw new IllegalArgumentException("Payment is non-consumable but no valid product name was specified.");
        }

        checkPermission("android.permission.INTERNET");
        checkPermission("android.permission.ACCESS_NETWORK_STATE");
        checkPermission("android.permission.READ_PHONE_STATE");
        checkPermission("android.permission.RECEIVE_SMS");
        checkPermission("android.permission.SEND_SMS");

        // Drops any response from an earlier payment so the listener cannot report a stale one for
        // this launch.
        pendingResponse = null;
        SharedPreferences.Editor editor = LoaderActivity.m_Activity.getSharedPreferences("com.fortumo.android.PREFS", 0).edit();
        // The flag goes back to false before launch, so the true written when this payment's
        // screen finishes registers as a change.
        editor.putBoolean(PREFERENCES_UI_STATE, false);
        PrefsUtil.applyOrCommit(editor);
        LoaderActivity.m_Activity.startActivityForResult(intent, 234567);

        // block further payment requests for a short while
        disabled = true;
        // Clears the block after 1000 ms. An interrupt only ends the wait early.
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
        // 0 means the payment screen was launched, and -1 above means the call was blocked.
        return 0;
    }

    /**
     * Unregisters both listeners and nulls them. A second call finds nulls and does nothing.
     * Always returns 0.
     */
    public int terminate()	
    {
    	// unregister preferences listener
    	if (this.preferencesListener != null) {
        	LoaderActivity.m_Activity.getSharedPreferences("com.fortumo.android.PREFS", 0).unregisterOnSharedPreferenceChangeListener(this.preferencesListener);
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
    	return new PaymentRequestImpl();
    }

    public void payment_request_delete(Object test)
    {
    }

    public void payment_request_setService(Object test, String service_id, String appsecret) {
        ((PaymentRequestImpl)test).setService(service_id, appsecret);
    }
    /**
     * true maps to type 0 and false to type 1, the type that makePayment treats as non-consumable.
     */
    public void payment_request_setConsumable(Object test, boolean consumable) {
        ((PaymentRequestImpl)test).setType(consumable ? 0 : 1);
    }
    public void payment_request_setType(Object test, int type) {
        ((PaymentRequestImpl)test).setType(type);
    }
    public void payment_request_setCreditsMultiplier(Object test, double c) {
        ((PaymentRequestImpl)test).setCreditsMultiplier(c);
    }
    public void payment_request_setDisplayString(Object test, String display_string) {
        ((PaymentRequestImpl)test).setDisplayString(display_string);
    }
    public void payment_request_setIcon(Object test, int icon) {
        ((PaymentRequestImpl)test).setIcon(icon);
    }
    public void payment_request_setPriceAmount(Object test, String price) {
        ((PaymentRequestImpl)test).setPriceAmount(price);
    }
    public void payment_request_setPriceCurrency(Object test, String currency) {
        ((PaymentRequestImpl)test).setPriceCurrency(currency);
    }
    public void payment_request_setProductName(Object test, String product_name) {
        ((PaymentRequestImpl)test).setProductName(product_name);
    }

    // PaymentResponse
    public void payment_response_delete(Object test) {
    }
    public int payment_response_getBillingStatus(Object test) {
        return ((PaymentResponseImpl)test).getBillingStatus();
    }
    public String payment_response_getCreditAmount(Object test) {
        return ((PaymentResponseImpl)test).getCreditAmount();
    }
    public String payment_response_getCreditName(Object test) {
        return ((PaymentResponseImpl)test).getCreditName();
    }
    public String payment_response_getPaymentCode(Object test) {
        return ((PaymentResponseImpl)test).getPaymentCode();
    }
    public String payment_response_getPriceAmount(Object test) {
        return ((PaymentResponseImpl)test).getPriceAmount();
    }
    public String payment_response_getPriceCurrency(Object test) {
        return ((PaymentResponseImpl)test).getPriceCurrency();
    }
    public String payment_response_getProductName(Object test) {
        return ((PaymentResponseImpl)test).getProductName();
    }
    public String payment_response_getMessageId(Object test) {
        return ((PaymentResponseImpl)test).getMessageIdText();
    }
    public String payment_response_getServiceId(Object test) {
        return ((PaymentResponseImpl)test).getServiceId();
    }
    public String payment_response_getUserId(Object test) {
        return ((PaymentResponseImpl)test).getUserId();
    }

    // ServiceRequest
    public Object service_request_create() {
		return new ServiceRequest();
	}

    public void service_request_delete(Object test) {
		
    }

    /**
     * avalue becomes the service id and bvalue the secret, the two values that findService
     * requires to be non-empty.
     */
    public void service_request_setService(Object test, String avalue, String bvalue) {
    	ServiceRequest serviceRequest = (ServiceRequest)test;

        serviceRequest.a = avalue;
        serviceRequest.b = bvalue;
    }
    public void service_request_setTimeout(Object test, int tvalue) {
      ((ServiceRequest)test).c = tvalue;
    }
    
    // ServiceResponse
    public void service_response_delete(Object test) {		
    }

    public int service_response_getServiceStatus(Object test) {
		return ((ServiceResponse)test).b;
	}

	public String service_response_getServiceId(Object test) {
		return ((ServiceResponse)test).a;
	}

	/**
	 * A null list, which findService responses always carry, counts as zero payments.
	 */
	public int service_response_getServicePaymentsCount(Object test) {
		ServiceResponse serviceResponse = (ServiceResponse)test;
		
		if (serviceResponse.c != null)
			return serviceResponse.c.size();
		else
			return 0;
	}

	/**
	 * test1 must be below service_response_getServicePaymentsCount. Each call wraps the entry in a
	 * new PaymentResponseImpl.
	 */
	public Object service_response_getServicePaymentAtIndex(Object test, int test1) {

		ServiceResponse serviceResponse = (ServiceResponse)test;
		PaymentResponse paymentResponse = (PaymentResponse) serviceResponse.c.get(test1);
		
		return new PaymentResponseImpl(paymentResponse);
	}
}
