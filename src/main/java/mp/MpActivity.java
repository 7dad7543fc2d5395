/*
 * Runs a payment flow as a translucent activity. It binds MpService, fetches a service
 * configuration through a PurchaseRequester, and then takes the user through numbered dialogs
 * (loading, pay, info, legal, price choice, confirmation, processing, action pane) before handing
 * a PaymentMessage to the service. Results arrive through the callback interfaces: onStatusUpdate
 * and onFailure end the fetch, onActionBuilder and onStatusChanged drive the action pane, and
 * onPayment turns the final message into the activity result. State survives recreation in two
 * ways: as fields in the saved-instance bundle, and as a RetainedState holding the live fetcher,
 * message and request id. Most exits pass through cancelPurchase, finishWithError or onPayment,
 * each of which sets a result before finish records the optional finish key.
 */
package mp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreegateway.encryption.Braintree;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import billing.lib.CcbDialogHandler;
import billing.lib.DatabaseHelper;
import billing.lib.PaneDialog;
import billing.lib.FetchException;
import billing.lib.HttpRequester;
import billing.lib.UsState;
import billing.lib.PaymentResponseParser;
import billing.lib.ResourceManager;
import billing.lib.PrefsUtil;
import billing.lib.PrimaryValueHolder;
import billing.lib.BaseDialog;
import billing.lib.PaymentCallback;
import billing.lib.OptionsAdapter;
import billing.lib.DialogFactory;
import mp.lib.model.Widget;
import mp.lib.model.ServiceConfig;
import mp.lib.model.PaymentMessage;
import mp.lib.model.PaymentEventHandler;
import mp.lib.model.PendingPaymentQueue;
import mp.lib.model.ProductInfo;
import mp.lib.model.PurchaseRequester;
import mp.lib.model.PaymentReceiver;
import mp.lib.model.HttpAction;
import mp.lib.model.Action;
import billing.lib.ActionFactory;

public class MpActivity extends Activity implements PaymentEventHandler.HandlerCallback, PurchaseRequester.PurchaseCallback {
   /**
    * Intent extra keys the caller supplies. onCreate and onCreateDialog read them by literal
    * strings that equal these values, so changing one value here without changing the matching
    * literal breaks the lookup.
    */
   public static final String EXTRA_SERVICE_ID = "com.fortumo.android.extra.SERVICE_ID";
   public static final String EXTRA_IN_APP_SECRET = "com.fortumo.android.extra.APP_SECRET";
   public static final String EXTRA_DISPLAY_STRING = "com.fortumo.android.extra.DISPLAY_STRING";
   public static final String EXTRA_PRODUCT_NAME = "com.fortumo.android.extra.PRODUCT_NAME";
   public static final String EXTRA_PRODUCT_TYPE = "com.fortumo.android.extra.PRODUCT_TYPE";
   public static final String EXTRA_PRICE_AMOUNT = "com.fortumo.android.extra.PRICE_AMOUNT";
   public static final String EXTRA_PRICE_CURRENCY = "com.fortumo.android.extra.PRICE_CURRENCY";
   public static final String EXTRA_CREDITS_MULT = "com.fortumo.android.extra.CREDITS_MULT";
   public static final String EXTRA_ICON_RESOURCE_ID = "com.fortumo.android.extra.LOGO_RESOURCE_ID";
   public static final String EXTRA_RESOURCE_PATH = "com.fortumo.android.extra.RESOURCE_PATH";
   public static final String EXTRA_UI_FINISH_KEY = "com.fortumo.android.extra.UI_FINISH_KEY";
   /**
    * Keys of the result intent, written by onPayment, cancelPurchase and finishWithError. Which of
    * them are present depends on the billing status and on whether a configuration was fetched.
    */
   public static final String RESULT_MESSAGEID = "com.fortumo.android.result.MESSAGEID";
   public static final String RESULT_BILLINGSTATUS = "com.fortumo.android.result.BILLINGSTATUS";
   public static final String RESULT_PRODUCT_NAME = "com.fortumo.android.result.PRODUCT_NAME";
   public static final String RESULT_PAYMENT_CODE = "com.fortumo.android.result.PAYMENT_CODE";
   public static final String RESULT_USER_ID = "com.fortumo.android.result.USER_ID";
   public static final String RESULT_SERVICE_ID = "com.fortumo.android.result.SERVICE_ID";
   public static final String RESULT_CREDIT_NAME = "com.fortumo.android.result.CREDIT_NAME";
   public static final String RESULT_CREDIT_AMOUNT = "com.fortumo.android.result.CREDIT_AMOUNT";
   public static final String RESULT_PRICE_CURRENCY = "com.fortumo.android.result.PRICE_CURRENCY";
   public static final String RESULT_PRICE_AMOUNT = "com.fortumo.android.result.PRICE_AMOUNT";
   /**
    * Handler behind action-pane dialog 1. It is set by onActionBuilder or rebuilt in onCreate from
    * saved arguments, and it stays null until one of those happens; several branches test for null
    * before using it.
    */
   private BaseDialog actionBuilder;
   /**
    * Static, so each new instance takes the next value (1, 2, 3, …) for the life of the process. A
    * recreated instance overwrites its value with the retained request id.
    */
   private static int instanceCounter = 1;
   private DialogFactory dialogFactory;
   /**
    * Null until onServiceConnected runs. It is cleared again on disconnect and by releaseService,
    * so callers such as buildMessage and cancelPendingPayment check it first.
    */
   MpService mpService;
   /**
    * Replaced on every startFetch call. It is handed to the next instance through RetainedState so
    * a fetch in flight survives a configuration change.
    */
   PaymentReceiver fetcher;
   String serviceId;
   String appSecret;
   /**
    * Fetched configuration. While it is null onCreate shows the loading dialog and
    * onServiceConnected starts a fetch; once restored from the bundle, neither happens.
    */
   ServiceConfig service;
   String displayString;
   int productType;
   String productName;
   private PaymentMessage message = null;
   /**
    * Volatile because it is written from the connection and fetch callbacks. It is saved in the
    * bundle and checked by onDestroy.
    */
   volatile boolean fetching = false;
   /**
    * Code of the last failed fetch, passed to the widget dialog 13. It is reset to 0 after a
    * successful fetch.
    */
   private int fetchingErrorCode = 0;
   /**
    * Compared in onStatusChanged so results tagged with a different request id are ignored.
    * reportPaymentAccepted sets it to 0 before sending.
    */
   private int requestId;
   /**
    * Ensures cancelPurchase broadcasts the status at most once. cancelPendingPayment sets it early
    * when no finish key was given.
    */
   private boolean purchaseReported = false;
   private String priceAmount;
   private String priceCurrency;
   /**
    * Defaults to 1.0. Any other value is applied to every fetched price in onStatusUpdate.
    */
   private double creditsMultiplier;
   /**
    * Index of the chosen price. onPrepareDialog uses it for the pay dialog and buildMessage uses
    * it for the message, so it must stay below the price count.
    */
   private int creditPriceIndex = 0;
   /**
    * When present, finish stores true under this key in the shared preferences.
    */
   private String finishKey;
   /**
    * Filled lazily by showProcessingStep the first time it runs, then reused for the rest of this
    * instance.
    */
   private String[] processingMessages;
   /**
    * Created in onCreate on the main thread; both delayed runnables that update dialogs are posted
    * through it.
    */
   private Handler handler;
   // Swallows the search key so it cannot close the payment dialogs.
   private static final DialogInterface.OnKeyListener searchKeyBlocker = new DialogInterface.OnKeyListener() {
      @Override
      public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
         // Returning true consumes the search key; every other key falls through with false.
         if(keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
         }

         return false;
      }
   };
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // Only the reference is dropped; the activity keeps its dialogs and waits for a new
         // connection.
         MpActivity.this.mpService = null;
      }

      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // Registers this activity for service events before fetching. A service restored after
         // recreation is not fetched again. The loading dialog is removed before being shown so
         // it is rebuilt rather than reused.
         MpActivity.this.mpService = ((MpService.LocalBinder)iBinder).getService(MpActivity.this);
         // The callback must be in place before any fetch or payment so that service events reach
         // this instance.
         MpActivity.this.mpService.setCallback(MpActivity.this);
         if(MpActivity.this.service == null && MpActivity.this.startFetch()) {
            (new Thread(new FetchRunnable(new ActivityTask(MpActivity.this)))).start();
            // The flag is set after the fetch thread starts; the loading dialog is dismissed if a
            // result arrives first.
            MpActivity.this.fetching = true;
            MpActivity.this.removeDialog(0);
            MpActivity.this.showDialog(0);
            MpActivity.this.fetching = true;
         }

      }
   };
   /**
    * Handles the buttons of confirmation dialog 7: view id 4 accepts and starts the purchase, id 5
    * declines and cancels.
    */
   private View.OnClickListener paymentConfirmListener = new View.OnClickListener() {
      public final void onClick(View view) {
         try {
            // Dialog 7 is dismissed before branching so it is not left on screen behind the
            // processing dialog.
            MpActivity.this.dismissDialog(7);
            switch(view.getId()) {
            case 4:
               MpActivity.this.showDialog(3);
               Statistics.logEventWithParams("Payment confirmation accepted", MpActivity.this.serviceParams());
               MpActivity.startPurchase(MpActivity.this);
               return;
            case 5:
               MpActivity.this.cancelPurchase();
               Statistics.logEventWithParams("Payment confirmation declined", MpActivity.this.serviceParams());
               Statistics.logEventWithParams("Payment declined", MpActivity.this.serviceParams());
               break;
            default:
               break;
            }
         } catch (Exception e) {
            MpActivity.this.onPayment(MpActivity.this.message);
         }

      }
   };
   /**
    * Handles the buttons of pay dialog 2. Each branch opens the next dialog, starts the purchase,
    * or cancels.
    */
   private View.OnClickListener purchaseClickListener = new View.OnClickListener() {
      public final void onClick(View view) {
         try {
            MpActivity.this.dismissDialog(2);
            switch(view.getId()) {
            case 4:
               // Without any confirmation text the purchase starts at once behind the processing
               // dialog; otherwise confirmation dialog 7 is shown first.
               if(TextUtils.isEmpty(MpActivity.this.service.getConfirmationText()) && TextUtils.isEmpty(MpActivity.this.service.getConfirmationHtml())) {
                  MpActivity.this.showDialog(3);
                  MpActivity.startPurchase(MpActivity.this);
                  return;
               }

               MpActivity.this.showDialog(7);
               return;
            case 5:
               Statistics.logEventWithParams("Payment declined", MpActivity.this.serviceParams());
               MpActivity.this.cancelPurchase();
               return;
            // Id 6 is the info button, which onPrepareDialog hides when both info texts are blank.
            case 6:
               MpActivity.this.showDialog(4);
               Statistics.logEventWithParams("Payment info clicked", MpActivity.this.serviceParams());
               return;
            // Id 7 is the credit button, which onPrepareDialog shows only for virtual credit
            // sales; it opens price chooser 6.
            case 7:
               MpActivity.this.showDialog(6);
               return;
            case 11:
               return;
            // The trial count defaults to 0 when it was never stored. It is only logged, and the
            // purchase is then cancelled.
            case 1340:
               HashMap params = new HashMap();
               params.put("trials left", String.valueOf(MpActivity.this.getSharedPreferences("mp.wrapped.prefs", MODE_PRIVATE).getInt("mp.wrapped.count", 0)));
               Statistics.logEventWithParams("Go to app clicked", params);
               MpActivity.this.cancelPurchase();
               break;
            default:
               break;
            }
         } catch (Exception e) {
            MpActivity.this.onPayment(MpActivity.this.message);
         }

      }
   };

   /**
    * Returns a new map on each call, so callers may add their own keys without affecting each
    * other.
    */
   final Map serviceParams() {
      HashMap params = new HashMap();
      params.put("service id", this.serviceId);
      return params;
   }

   /**
    * Setup order matters: the theme is set before super.onCreate, the resources are loaded before
    * any dialog is built, and the service is bound before the retained state is applied.
    */
   @Override
   public void onCreate(Bundle bundle) {
      this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
      this.getWindow().setBackgroundDrawable(new ColorDrawable(-1056964608));
      super.onCreate(bundle);
      Statistics.startSession(this);
      // Takes the next counter value; a configuration change later replaces it with the retained
      // id.
      this.requestId = instanceCounter++;
      ResourceManager.loadResourcePath(this);
      ResourceManager.loadTranslations(this);
      this.dialogFactory = new DialogFactory(this);

      try {
         this.handler = new Handler();
         // A saved display string takes priority over the intent extra, and the extra is read only
         // when no saved value exists.
         if(bundle != null) {
            this.displayString = bundle.getString("com.fortumo.android.extra.DISPLAY_STRING");
         }

         if(this.displayString == null) {
            this.displayString = this.getIntent().getStringExtra("com.fortumo.android.extra.DISPLAY_STRING");
         }

         this.priceAmount = this.getIntent().getStringExtra("com.fortumo.android.extra.PRICE_AMOUNT");
         this.priceCurrency = this.getIntent().getStringExtra("com.fortumo.android.extra.PRICE_CURRENCY");
         this.productName = this.getIntent().getStringExtra("com.fortumo.android.extra.PRODUCT_NAME");
         // Product type defaults to 0. Type 1 is rejected in onStatusUpdate when the service sells
         // virtual credits.
         this.productType = this.getIntent().getIntExtra("com.fortumo.android.extra.PRODUCT_TYPE", 0);
         this.creditsMultiplier = this.getIntent().getDoubleExtra("com.fortumo.android.extra.CREDITS_MULT", 1.0D);
         this.finishKey = this.getIntent().getStringExtra("com.fortumo.android.extra.UI_FINISH_KEY");
         // Restore from the saved bundle. The service id and secret read here are kept only when
         // retained state also exists; otherwise the intent values below replace them.
         if(bundle != null) {
            this.fetching = bundle.getBoolean("com.fortumo.android.key.FETCHING");
            this.fetchingErrorCode = bundle.getInt("com.fortumo.android.key.FETCHING_ERROR_CODE", 0);
            this.serviceId = bundle.getString("com.fortumo.android.extra.SERVICE_ID");
            this.appSecret = bundle.getString("com.fortumo.android.extra.APP_SECRET");
            Bundle serviceBundle = bundle.getBundle("com.fortumo.android.bundle.SERVICE");
            // A restored configuration means no loading dialog is shown and onServiceConnected
            // does not fetch again.
            if(serviceBundle != null) {
               this.service = new ServiceConfig(this, serviceBundle);
            }

            // A missing key reads as 0, which selects the first price.
            this.creditPriceIndex = bundle.getInt("com.fortumo.android.key.CREDIT_PRICE_INDEX");
            Bundle builderArgs = bundle.getBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER");
            if(builderArgs != null) {
               String actionType = builderArgs.getString("com.fortumo.android.key.ATYPE");
               // Type "CCB" rebuilds a CcbDialogHandler with the restored configuration; every
               // other type, including null, rebuilds a PaneDialog from the same arguments.
               if(actionType != null && actionType.equals("CCB")) {
                  this.actionBuilder = new CcbDialogHandler(this, this.service, builderArgs);
               } else if(actionType != null && actionType.equals("DCB")) {
                  this.actionBuilder = new PaneDialog(builderArgs);
               } else {
                  this.actionBuilder = new PaneDialog(builderArgs);
               }
            }
         }

         Statistics.addParam("product name", this.productName);
         Statistics.addParam("product type", Integer.valueOf(this.productType));
         Statistics.addParam("price amount", this.priceAmount);
         Statistics.addParam("price currency", this.priceCurrency);
         Statistics.addParam("display string", this.displayString);
         Statistics.addParam("multiplier", Double.toString(this.creditsMultiplier));
         // Fetching starts only once onServiceConnected runs, not here.
         this.bindService(new Intent(this, MpService.class), this.serviceConnection, BIND_AUTO_CREATE);
         Object lastInstance;
         // Present only after a configuration change. The live fetcher is re-pointed at this
         // instance so its pending result reaches the new activity.
         if((lastInstance = this.getLastNonConfigurationInstance()) != null && lastInstance instanceof MpActivity.RetainedState) {
            MpActivity.RetainedState retained = (MpActivity.RetainedState)lastInstance;
            if(retained.fetcher != null) {
               this.fetcher = retained.fetcher;
               this.fetcher.setCallback(this);
            }

            this.message = retained.message;
            // Keeping the old request id lets onStatusChanged still accept results from actions
            // started before recreation.
            this.requestId = retained.requestId;
         } else {
            this.fetching = false;
            // Without retained state, even after a bundle restore, fetching is cleared and the id
            // and secret come from the intent.
            this.serviceId = this.getIntent().getStringExtra("com.fortumo.android.extra.SERVICE_ID");
            this.appSecret = this.getIntent().getStringExtra("com.fortumo.android.extra.APP_SECRET");
         }
      } catch (Exception e) {
         // Any failure during setup ends through onPayment; a null message there results in
         // cancelPurchase.
         this.onPayment(this.message);
      }

      // A throwaway WebView supplies the platform user-agent string for later HTTP requests.
      HttpRequester.userAgent = (new WebView(this)).getSettings().getUserAgentString();
      // The loading dialog is shown only while no configuration is available; its cancel path ends
      // the activity.
      if(this.service == null) {
         this.showDialog(0);
      }

   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
   }

   /**
    * When finishing, the service is released and statistics are sent from a background thread
    * after a five-second pause. The pending-payment queue is checked on every destroy.
    */
   @Override
   protected void onDestroy() {
      try {
         if(this.isFinishing()) {
            this.releaseService();
            (new Thread(new Runnable() {
               @Override
               public final void run() {
                  try {
                     Thread.sleep(5000L);
                     Statistics.sendSession(MpActivity.this.getApplicationContext());
                  } catch (InterruptedException e) {
                     ;
                  }

               }
            })).start();
         }

         PendingPaymentQueue queue;
         (queue = new PendingPaymentQueue(this)).rebuildQueue();
         if(queue.getPendingCount() > 0) {
            StatusUpdateService.schedule(this);
         }

         // The service is bound in every onCreate, so every destroy must unbind it.
         this.unbindService(this.serviceConnection);
         if(this.fetcher != null) {
            // Detaching the callback keeps fetch results away from a destroyed instance; onCreate
            // reattaches it when the fetcher is retained.
            this.fetcher.setCallback(null);
            if(this.fetching) {
               this.removeDialog(3);
            }
         }
      } catch (Exception e) {
         // Errors during teardown are ignored so that super.onDestroy always runs.
         ;
      }

      super.onDestroy();
   }

   /**
    * A new requester is created and wired to this activity even when the check fails. The return
    * value tells onServiceConnected whether a fetch thread may start: true only when both the
    * service id and the app secret are non-empty.
    */
   protected final boolean startFetch() {
      this.fetcher = new PurchaseRequester();
      this.fetcher.setCallback(this);
      return !TextUtils.isEmpty(this.serviceId) && !TextUtils.isEmpty(this.appSecret);
   }

   /**
    * The stored payment of the non-consumable product once the billing server has billed it, or
    * null. It blocks on the server, so it runs off the main thread.
    */
   final PaymentMessage findPurchase() {
      // A status other than 2 means no stored purchase is looked up.
      if(MpUtils.getNonConsumablePaymentStatus(this, this.serviceId, this.appSecret, this.productName) != 2) {
         return null;
      }

      DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this.getApplicationContext());
      try {
         return PaymentMessage.findByProduct(databaseHelper.openDatabase(), this.serviceId, this.productName);
      } finally {
         databaseHelper.closeDatabase();
      }
   }

   /**
    * The fetch could not be started: the activity ends with billing status 0.
    */
   final void onConnectionFailed() {
      this.finishWithError();
   }

   /**
    * Returning false stops the platform search UI from covering the payment dialogs.
    */
   public boolean onSearchRequested() {
      return false;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // The same key filter the dialogs use is applied to the activity: the search key is consumed
      // and every other key goes to the default handling.
      return searchKeyBlocker.onKey(null, keyCode, event)?true:super.onKeyDown(keyCode, event);
   }

   /**
    * Handed to the next instance through getLastNonConfigurationInstance, keeping the fetcher,
    * message and request id alive in memory across a configuration change.
    */
   public Object onRetainNonConfigurationInstance() {
      return new MpActivity.RetainedState(this.fetcher, this.message, this.requestId);
   }

   /**
    * Builds dialogs by id: 0 loading, 1 action pane, 2 pay, 3 processing, 4 info, 5 legal, 6 price
    * chooser, 7 confirmation, 8 pending, 9 failed, 13 widget, 16 card state. The platform caches
    * each created dialog, so code that needs a fresh one calls removeDialog first. Unknown ids, or
    * an action pane without a builder, fall through to super.
    */
   @Override
   public Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      final MpActivity activity = this;
      if(id == 0) {
         Dialog loadingDialog;
         (loadingDialog = this.dialogFactory.createProgressDialog(ResourceManager.getString(activity, "loading", new String[0]))).setCancelable(true);
         loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               // Cancelling while loading ends the activity with billing status 0.
               activity.cancelPurchase();
               Statistics.logEvent("Fetching canceled");
            }
         });
         dialog = loadingDialog;
      } else if(id == 2) {
         // The pay dialog reads the configuration directly, so dialog 2 may only be requested once
         // the configuration is set.
         activity.dialogFactory.setFeature("DialogFactory.FEATURE_FOOTER_TEXT", activity.service.getFooter());
         activity.dialogFactory.setFeature("DialogFactory.FEATURE_ALT_BUTTON_TEXT", activity.service.getAlternativeFlow());
         int iconResourceId;
         Drawable icon;
         // The -1 default means no custom logo was passed; in that case the bundled "cart"
         // drawable is used, and the choice is recorded as a statistics parameter.
         if((iconResourceId = activity.getIntent().getIntExtra("com.fortumo.android.extra.LOGO_RESOURCE_ID", -1)) != -1) {
            icon = activity.getResources().getDrawable(iconResourceId);
            Statistics.addParam("custom icon", Boolean.valueOf(true));
         } else {
            icon = ResourceManager.getDrawable(activity, "cart");
            Statistics.addParam("custom icon", Boolean.valueOf(false));
         }

         Dialog payDialog;
         (payDialog = activity.dialogFactory.createPayDialog(activity.displayString, icon, activity.purchaseClickListener)).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               activity.cancelPurchase();
               Statistics.logEventWithParams("Payment canceled", activity.serviceParams());
            }
         });
         dialog = payDialog;
      } else if(id == 3) {
         Dialog progressDialog;
         (progressDialog = this.dialogFactory.createProgressDialog(ResourceManager.getString(activity, "processing1", new String[0]))).setCancelable(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               MpActivity.cancelPendingPayment(activity);
               if(activity.message != null) {
                  Map params;
                  (params = new Hashtable()).put("time", String.valueOf((System.currentTimeMillis() - activity.message.getCreatedAt()) / 1000L));
                  // Elapsed time is whole seconds since the message was created: a message created
                  // 12,700 ms earlier logs "12".
                  params.put("Double opt-in", Boolean.toString(activity.message.getOptinStatus() != 0));
                  params.put("service id", activity.serviceId);
                  Statistics.logEventWithParams("Purchase canceled", params);
               }

            }
         });
         // The text cycle starts only when the dialog is created, not on every showing, because
         // prepare does not restart it.
         activity.showProcessingStep(progressDialog, 0);
         dialog = progressDialog;
      } else if(id == 4) {
         View.OnClickListener infoListener = new View.OnClickListener() {
            public final void onClick(View view) {
               activity.dismissDialog(4);
               switch(view.getId()) {
               case 4:
                  if(TextUtils.isEmpty(activity.service.getConfirmationText()) && TextUtils.isEmpty(activity.service.getConfirmationHtml())) {
                     if(activity.actionBuilder != null && activity.service.getDcbMode() == 4) {
                        activity.showDialog(1);
                        return;
                     }

                     activity.showDialog(3);
                     MpActivity.startPurchase(activity);
                     return;
                  }

                  activity.showDialog(7);
                  return;
               case 6:
                  activity.showDialog(5);
                  break;
               default:
                  break;
               }

            }
         };
         // The first button reads "back" in DCB mode 4 and "accept_and_buy" otherwise. The null
         // third entry means no third button.
         String[] buttons = new String[]{ResourceManager.getString(activity, activity.service != null && activity.service.getDcbMode() == 4 ? "back" : "accept_and_buy", new String[0]), ResourceManager.getString(activity, "terms_and_conditions", new String[0]), null};
         String language = activity.getResources().getConfiguration().locale.getLanguage();
         String info = activity.service.getInfoLocal();
         // The English text is used when there is no local text or the device language is "en";
         // for example, with language "de" and both texts present, the local text is shown.
         if(activity.service.getInfoEnglish() != null && (info == null || "en".equals(language))) {
            info = activity.service.getInfoEnglish();
         }

         Dialog infoDialog;
         (infoDialog = activity.dialogFactory.createWebDialog(info, buttons, infoListener)).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               // Cancel goes back to the action pane in DCB mode 4 when a builder exists, and to
               // the pay dialog otherwise.
               if(activity.service != null && activity.actionBuilder != null && activity.service.getDcbMode() == 4) {
                  activity.showDialog(1);
                  return;
               }

               activity.showDialog(2);
            }
         });
         if(activity.service.isSubscription()) {
            ((Button)infoDialog.findViewById(4)).setText(ResourceManager.getString(activity, "subscribe", new String[0]));
         }

         dialog = infoDialog;
      } else if(id == 5) {
         // Legal dialog; cancelling it reopens info dialog 4.
         dialog = this.createConfirmDialog(4);
      } else if(id == 6) {
         // One row per configured price, with its message as the label and its description
         // underneath.
         int priceCount;
         String[] labels = new String[priceCount = this.service.getPriceCount()];
         String[] descriptions = new String[priceCount];

         for(int index = 0; index < priceCount; ++index) {
            ProductInfo price = activity.service.getPrice(index);
            labels[index] = price.buildMessage();
            descriptions[index] = price.getDescription();
         }

         // Preselects the second-to-last price: with 5 prices row 3, with one price the max clamps
         // to row 0.
         int selected = Math.max(0, activity.service.getPriceCount() - 2);
         OptionsAdapter adapter = new OptionsAdapter(activity, labels, descriptions);
         Dialog priceDialog;
         (priceDialog = (new AlertDialog.Builder(activity)).setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               Map params;
               (params = activity.serviceParams()).put("tc", Integer.toString(which));
               // The logged direction is the signed step between choices; moving from row 3 to row
               // 1 logs -2.
               params.put("direction", Integer.toString(which - activity.creditPriceIndex));
               Statistics.logEventWithParams("Virtual Credits Price Changed", params);
               activity.creditPriceIndex = which;
               dialogInterface.dismiss();
               // The pay dialog is reopened, and onPrepareDialog refreshes its price text from the
               // new index.
               activity.showDialog(2);
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               activity.showDialog(2);
            }
         }).create()).getWindow().requestFeature(Window.FEATURE_NO_TITLE);
         // The no-title feature is requested on the built dialog's window before the dialog is
         // first shown.
         dialog = priceDialog;
      } else if(id == 7) {
         // The buttons are "ok" first and "no" third; paymentConfirmListener handles the clicks.
         String[] buttons = new String[]{ResourceManager.getString(activity, "ok", new String[0]), null, ResourceManager.getString(activity, "no", new String[0])};
         String confirmation;
         // The HTML confirmation takes priority; the plain text is used only when the HTML is
         // empty.
         if(TextUtils.isEmpty(confirmation = activity.service.getConfirmationHtml())) {
            confirmation = activity.service.getConfirmationText();
         }

         WebView webView;
         (webView = new WebView(activity)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
         webView.setBackgroundColor(Color.TRANSPARENT);
         if(confirmation != null) {
            int color = activity.getResources().getColor(android.R.color.primary_text_dark);
            // The text is wrapped in a div coloured with the theme's primary dark text colour, so
            // it stays readable on the transparent WebView background.
            webView.loadDataWithBaseURL("", "<div style=\"color: rgb(" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + ")\">" + confirmation + "</div>", "text/html", "UTF-8", "");
         }

         webView.setWebViewClient(new WebViewClient() {
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
               // The terms link opens the legal view with no buttons on top of this dialog.
               if(url.equalsIgnoreCase("fortumo:dialog/terms")) {
                  Dialog termsDialog;
                  (termsDialog = MpActivity.createTermsDialog(activity)).setOnKeyListener(MpActivity.searchKeyBlocker);
                  termsDialog.show();
                  return true;
               }

               // Every other URL returns false, so the WebView handles it itself.
               return false;
            }
         });
         FrameLayout layout = new FrameLayout(activity);
         // Minimum width of 260 dp, converted to pixels for the current screen density.
         webView.setMinimumWidth(ResourceManager.dpToPx(activity, 260.0F));
         layout.addView(webView);
         Dialog confirmDialog;
         (confirmDialog = activity.dialogFactory.createButtonsDialog(buttons, layout, activity.paymentConfirmListener)).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               activity.cancelPurchase();
               Statistics.logEventWithParams("Payment canceled", activity.serviceParams());
            }
         });
         dialog = confirmDialog;
      } else if(id == 8) {
         String pendingText = null;
         // Local pending text first, then English, then the bundled "payment_pending" string; with
         // no configuration the bundled string is used.
         if(activity.service != null && TextUtils.isEmpty(pendingText = activity.service.getPendingLocal())) {
            pendingText = activity.service.getPendingEnglish();
         }

         if(TextUtils.isEmpty(pendingText)) {
            pendingText = ResourceManager.getString(activity, "payment_pending", new String[0]);
         }

         dialog = this.createMessageDialog(pendingText);
      } else if(id == 9) {
         dialog = this.createMessageDialog(ResourceManager.getString(this, "payment_failed", new String[0]));
      } else if(id == 1) {
         // A null result here makes the method fall through to the super implementation for id 1.
         dialog = this.actionBuilder != null ? activity.actionBuilder.createDialog(activity, activity.dialogFactory) : null;
      } else if(id == 13) {
         dialog = Widget.createDialog(this, this.message, this.priceAmount, this.priceCurrency, this.displayString, this.creditsMultiplier, this.fetchingErrorCode);
      } else if(id == 16) {
         dialog = this.createCardStateDialog();
      }

      // Every dialog built here blocks the search key and ignores touches outside its window.
      if(dialog != null) {
         dialog.setOnKeyListener(searchKeyBlocker);
         dialog.setCanceledOnTouchOutside(false);
         return dialog;
      } else {
         return super.onCreateDialog(id);
      }
   }

   /**
    * Runs on every showDialog call, even for cached dialogs, so these updates always reflect the
    * current price index, configuration and message.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      if(id == 2) {
         TextView payText = (TextView)dialog.findViewById(8);
         ProductInfo price;
         String priceText;
         // The price point string takes priority; otherwise the text is built from price and
         // currency, for example "0.99" and "EUR" give "0.99 EUR".
         if(TextUtils.isEmpty(priceText = (price = this.service.getPrice(this.creditPriceIndex)).getPricePoint())) {
            priceText = price.getPrice() + " " + price.getCurrency();
         }

         // When the first price is enabled the "pay" format gets the price alone; otherwise
         // "pay_vat" also gets the service VAT value.
         payText.setText(this.service.getPrice(0).isEnabled() ? String.format(ResourceManager.getString(this, "pay", new String[0]), priceText) : String.format(ResourceManager.getString(this, "pay_vat", new String[0]), priceText, this.service.getVat()));
         Button infoButton;
         // The info button is hidden only when both info texts are blank.
         if(ActionFactory.isBlank(this.service.getInfoEnglish()) && ActionFactory.isBlank(this.service.getInfoLocal()) && (infoButton = (Button)dialog.findViewById(6)) != null) {
            infoButton.setVisibility(View.GONE);
         }

         // The credit button shows the label of the currently chosen price.
         if(this.service.isVirtualCreditSales()) {
            Button creditButton;
            (creditButton = (Button)dialog.findViewById(7)).setVisibility(View.VISIBLE);
            creditButton.setText(this.service.getPrice(this.creditPriceIndex).buildMessage());
         }

         if(this.service.isSubscription()) {
            ((Button)dialog.findViewById(4)).setText(ResourceManager.getString(this, "subscribe", new String[0]));
            // The period string is looked up under "sub_" plus the subscription period and is then
            // inserted into the "phone_bill_subs" text.
            String period = ResourceManager.getString(this, "sub_" + this.service.getSubscriptionPeriod(), new String[0]);
            ((TextView)dialog.findViewById(1)).setText(ResourceManager.getString(this, "phone_bill_subs", new String[]{period}));
         }

         return;
      }

      // The listeners and delegate are attached anew on each preparation, so they always refer to
      // the current action builder.
      if(id == 1) {
         final MpActivity activity = this;
         if(this.actionBuilder != null) {
            activity.actionBuilder.prepareDialog(activity, dialog, activity.dialogFactory);
            View textView;
            // In DCB mode 4 with a built message, the display string is shown in view 2, but only
            // when that view exists and is a TextView.
            if(activity.service != null && activity.service.getDcbMode() == 4 && activity.message != null && activity.displayString != null && (textView = dialog.findViewById(2)) != null && textView instanceof TextView) {
               ((TextView)textView).setText(activity.displayString);
               textView.setVisibility(View.VISIBLE);
            }

            // Submitting sends the form parameters to the service; the dialog is then removed so
            // the next showing is rebuilt.
            activity.actionBuilder.setOnClickListener(new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  for(Object item : activity.actionBuilder.getParams().entrySet()) {
                     Map.Entry entry = (Map.Entry)item;
                     new StringBuilder("param key: ").append((String)entry.getKey()).append(" : param value: ").append((String)entry.getValue());
                  }

                  activity.mpService.submitParams(activity.actionBuilder.getParams());
                  activity.removeDialog(1);
               }
            });
            activity.actionBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  // Cancelling the pane tries to cancel the pending payment through the service
                  // before removing the dialog.
                  MpActivity.cancelPendingPayment(activity);
                  activity.removeDialog(1);
               }
            });
            activity.actionBuilder.setDelegate(new PaymentCallback() {
               @Override
               public final void onMessage(String url) {
                  if(url.equalsIgnoreCase("fortumo:dialog/terms")) {
                     Dialog termsDialog;
                     (termsDialog = MpActivity.createTermsDialog(activity)).setOnKeyListener(MpActivity.searchKeyBlocker);
                     termsDialog.show();
                  } else if(url.equalsIgnoreCase("fortumo:dialog/help")) {
                     activity.showDialog(4);
                  } else if(url.equalsIgnoreCase("fortumo:dialog/action")) {
                     activity.removeDialog(1);
                     activity.showDialog(1);
                  } else if(url.equalsIgnoreCase("fortumo:dialog/restart")) {
                     activity.removeDialog(1);
                     MpActivity.startPurchase(activity);
                  } else if(url.equalsIgnoreCase("fortumo:finish")) {
                     activity.onPayment(activity.message);
                  } else if(url.equalsIgnoreCase("fortumo:dialog/state")) {
                     activity.showDialog(16);
                  } else if(url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                     try {
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                     } catch (Exception e) {
                        ;
                     }
                  }

               }

               @Override
               public final void onAction(Action action) {
                  new StringBuilder("Action: ").append(action.getName());
                  // HTTP actions go through the service with this request id so that
                  // onStatusChanged can match the reply; the loading dialog covers the wait. Any
                  // other action closes the pane and runs directly.
                  if(action instanceof HttpAction) {
                     activity.showDialog(0);
                     activity.mpService.executeHttpAction((HttpAction)action, activity.message, activity.requestId);
                  } else {
                     activity.removeDialog(1);
                     activity.mpService.executeAction(action);
                  }

               }

               @Override
               public final Braintree getBraintree() {
                  // Built from the configuration's card encryption key. The result is null when
                  // there is no configuration, no key, or when construction throws.
                  Braintree braintree = null;
                  if(activity.service != null && activity.service.getCcbEncKey() != null) {
                     try {
                        braintree = new Braintree(activity.service.getCcbEncKey());
                     } catch (Exception e) {
                        ;
                     }
                  }

                  return braintree;
               }
            });
         }

         return;
      }

      if(id == 13) {
         // The widget dialog is filled with the current message and configuration every time it is
         // shown.
         Widget.prepareDialog(dialog, this.message, this, this.service);
         return;
      }

      super.onPrepareDialog(id, dialog);
   }

   // Cycles the progress text every five seconds while the dialog stays open.
   private void showProcessingStep(final Dialog dialog, final int step) {
      // The message list is fixed on the first call: empty in DCB mode 4, so the text never
      // changes, and two strings otherwise.
      if(this.processingMessages == null) {
         if(this.service != null && this.service.getDcbMode() == 4) {
            this.processingMessages = new String[0];
         } else {
            this.processingMessages = new String[]{ResourceManager.getString(this, "processing2", new String[0]), ResourceManager.getString(this, "processing3", new String[0])};
         }
      }

      // Each run waits five seconds. With two messages the text changes at about 5 s and 10 s,
      // then the chain ends when the step reaches the list length, or earlier if the dialog is no
      // longer showing.
      this.handler.postDelayed(new Runnable() {
         @Override
         public final void run() {
            if(dialog.isShowing() && step < MpActivity.this.processingMessages.length) {
               ((TextView)dialog.findViewById(1)).setText(MpActivity.this.processingMessages[step]);
               MpActivity.this.showProcessingStep(dialog, step + 1);
            }

         }
      }, 5000L);
   }

   /**
    * Both OK and cancel finish the activity. This dialog is used for the pending and failed
    * states, where onPayment has already set the result.
    */
   private Dialog createMessageDialog(String text) {
      View.OnClickListener okListener = new View.OnClickListener() {
         public final void onClick(View view) {
            MpActivity.this.finish();
         }
      };
      Dialog messageDialog;
      (messageDialog = this.dialogFactory.createOkDialog(text, okListener)).setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialogInterface) {
            MpActivity.this.finish();
         }
      });
      return messageDialog;
   }

   /**
    * The dialogId argument is the dialog reopened on cancel; -1 builds the buttonless legal view
    * used for the terms link.
    */
   private Dialog createConfirmDialog(final int dialogId) {
      View.OnClickListener confirmListener = new View.OnClickListener() {
         public final void onClick(View view) {
            MpActivity.this.dismissDialog(5);
            switch(view.getId()) {
            case 4:
               // Accepting returns to the action pane in DCB mode 4 when a builder exists, and
               // otherwise follows the pay dialog's accept route.
               if(MpActivity.this.actionBuilder != null && MpActivity.this.service.getDcbMode() == 4) {
                  MpActivity.this.showDialog(1);
                  return;
               }

               if(TextUtils.isEmpty(MpActivity.this.service.getConfirmationText()) && TextUtils.isEmpty(MpActivity.this.service.getConfirmationHtml())) {
                  MpActivity.this.showDialog(3);
                  MpActivity.startPurchase(MpActivity.this);
                  return;
               }

               MpActivity.this.showDialog(7);
               return;
            case 5:
               MpActivity.this.showDialog(4);
               break;
            default:
               break;
            }

         }
      };
      // The third "back" button appears only on large screens.
      String[] buttons = new String[]{ResourceManager.getString(this, this.service != null && this.service.getDcbMode() == 4 ? "ok" : "accept_and_buy", new String[0]), null, this.dialogFactory.isLargeScreen() ? ResourceManager.getString(this, "back", new String[0]) : null};
      // For -1 every button slot is null, so the legal text appears alone.
      if(dialogId == -1) {
         buttons = new String[]{null, null, null};
      }

      String language = this.getResources().getConfiguration().locale.getLanguage();
      String legal = this.service.getLegalLocal();
      // Same language rule as the info dialog: English is used when there is no local text or the
      // device language is "en".
      if(this.service.getLegalEnglish() != null && (legal == null || "en".equals(language))) {
         legal = this.service.getLegalEnglish();
      }

      Dialog confirmDialog;
      (confirmDialog = this.dialogFactory.createWebDialog(legal, buttons, confirmListener)).setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialogInterface) {
            MpActivity.this.showDialog(dialogId);
         }
      });
      if(this.service.isSubscription()) {
         ((Button)confirmDialog.findViewById(4)).setText(ResourceManager.getString(this, "subscribe", new String[0]));
      }

      return confirmDialog;
   }

   /**
    * Row 0 is "not applicable" and the following rows are the states, with names recased so that
    * "NEW YORK" shows as "New york". The descriptions array stays empty.
    */
   private Dialog createCardStateDialog() {
      UsState[] states = UsState.getAll();
      String selectedCode = this.actionBuilder != null ? this.actionBuilder.getParam("__state__") : null;
      int selected = -1;
      String[] labels = new String[states.length + 1];
      String[] descriptions = new String[states.length + 1];
      labels[0] = ResourceManager.getString(this, "cc_card_state_na", new String[0]);
      int count = states.length;

      for(int index = 0; index < count; ++index) {
         UsState state = states[index];
         labels[index + 1] = state.name.substring(0, 1).toUpperCase() + state.name.substring(1).toLowerCase();
         // The saved code is matched case-insensitively, and only the first match is selected,
         // shifted by one for the extra row.
         if(selected == -1 && selectedCode != null && selectedCode.equalsIgnoreCase(states[index].code)) {
            selected = index + 1;
         }
      }

      // An empty saved code selects row 0; with no saved code nothing is preselected (-1).
      if(selected == -1 && selectedCode != null && selectedCode.equals("")) {
         selected = 0;
      }

      OptionsAdapter adapter = new OptionsAdapter(this, labels, descriptions);
      AlertDialog stateDialog = (new AlertDialog.Builder(this)).setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            if(MpActivity.this.actionBuilder != null) {
               // Row 0 stores an empty code; row n stores the code of state n-1.
               MpActivity.this.actionBuilder.putParam("__state__", which > 0?UsState.getAll()[which - 1].code:"");
            }

         }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialogInterface) {
            // Removing the dialog on cancel means the next open rebuilds it with the current
            // selection.
            MpActivity.this.removeDialog(16);
         }
      }).create();
      stateDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      return stateDialog;
   }

   /**
    * Chooses a user message and a statistics event from the error code, then either falls back to
    * the widget or ends with billing status 0.
    */
   @Override
   public final void onFailure(IOException exception) {
      this.fetching = false;
      // Stays -1 for a plain IOException, which is the code the widget fallback receives in that
      // case.
      int errorCode = -1;
      Map params = new HashMap();
      String errorText;
      if(exception instanceof FetchException) {
         FetchException fetchException;
         errorCode = (fetchException = (FetchException)exception).getCode();
         params.put("Reason", fetchException.getMessage());
         switch(errorCode) {
         case -74:
            errorText = ResourceManager.getString(this, "fetching_fail_no_data", new String[0]);
            break;
         case -72:
            Statistics.logEventWithParams("Fetching failed (airplane mode)", params);
            errorText = ResourceManager.getString(this, "fetching_fail_airplane_mode_enabled", new String[0]);
            break;
         case -9:
            Statistics.logEventWithParams("Fetching failed (disabled country)", params);
            // For this code the server-supplied reason is shown to the user directly.
            errorText = fetchException.getReason();
            break;
         case -2:
            params.put("Reason", fetchException.getReason());
            Statistics.logEventWithParams("Fetching failed (no data)", params);
            errorText = ResourceManager.getString(this, "fetching_fail_no_data", new String[0]);
            break;
         case 1:
            errorText = fetchException.getMessage();
            break;
         case 2:
            errorText = fetchException.getMessage();
            break;
         case 5:
         case 6:
         case 31:
         case 51:
            Statistics.logEventWithParams("Fetching failed (unsupported country)", params);
            errorText = ResourceManager.getString(this, "fetching_fail_unsupported_country", new String[0]);
            break;
         case 7:
         case 72:
            Statistics.logEventWithParams("Fetching failed (unsupported network)", params);
            errorText = ResourceManager.getString(this, "fetching_fail_unsupported_network", new String[0]);
            break;
         case 21:
            Statistics.logEventWithParams("Fetching failed (forced widget fallback)", params);
            errorText = fetchException.getMessage();
            break;
         default:
            params.put("Reason", fetchException.getReason());
            Statistics.logEventWithParams("Fetching failed (generic)", params);
            errorText = ResourceManager.getString(this, "fetching_fail_generic", new String[0]);
         }

      } else {
         params.put("Reason", "IO error: " + exception.getMessage());
         Statistics.logEventWithParams("Fetching failed (generic)", params);
         errorText = ResourceManager.getString(this, "fetching_fail_generic", new String[0]);
      }

      // The widget fallback runs only when the network is connected, Widget.enabled is set and
      // isNook is false. It replaces the configuration with the widget's and keeps the error code
      // for dialog 13.
      if(PaymentResponseParser.isNetworkConnected(this) && Widget.enabled && !PaymentResponseParser.isNook()) {
         this.service = Widget.getServiceConfig(this.serviceId, this.appSecret);
         this.fetchingErrorCode = errorCode;
         this.startWidgetFallback();
         return;
      }

      // Without a fallback, the loading dialog is closed, the message is shown as a toast, and the
      // activity ends through finishWithError.
      this.removeDialog(0);
      Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
      params.put("Error message", "no widget fallback + " + errorText);
      Statistics.logEventWithParams("Fetching failed", params);
      this.finishWithError();
   }

   /**
    * Stores the fetched configuration and then picks the next step: widget fallback, refusal,
    * direct payment in DCB mode 4, or the pay dialog.
    */
   @Override
   public final void onStatusUpdate(ServiceConfig fetchedService) {
      this.service = fetchedService;
      this.fetching = false;
      this.fetchingErrorCode = 0;
      this.removeDialog(0);
      // DCB mode 3 goes straight to the widget fallback, skipping every step below.
      if(fetchedService.getDcbMode() == 3) {
         this.startWidgetFallback();
         return;
      }

      if(this.creditsMultiplier != 1.0D) {
         String.format("Set credits multiplier to %.2f", Double.valueOf(this.creditsMultiplier));

         // Each price is scaled by the multiplier; for example, 2.0 applies to every row of the
         // list.
         for(int index = 0; index < fetchedService.getPriceCount(); ++index) {
            fetchedService.getPrice(index).setMultiplier(this.creditsMultiplier);
         }
      }

      // The configuration is passed to the service as a bundle in the start intent.
      this.startService((new Intent(this, MpService.class)).putExtra("com.fortumo.android.extra.SERVICE", fetchedService.toBundle()));
      if(fetchedService.isVirtualCreditSales()) {
         // As in the price chooser, virtual credit sales start on the second-to-last price: 4
         // prices give index 2.
         this.creditPriceIndex = Math.max(0, fetchedService.getPriceCount() - 2);
      }

      // Non-consumable products (type 1) are refused for virtual credit sales, and the flow ends
      // through onPayment with the current message.
      if(fetchedService.isVirtualCreditSales() && this.productType == 1) {
         Toast.makeText(this, "Could not make payment since non-consumable payments are not supported for services with virtual credit sales", Toast.LENGTH_LONG).show();
         this.onPayment(this.message);
         return;
      }

      // A configuration with no prices shows nothing further.
      if(fetchedService.getPriceCount() > 0) {
         // In DCB mode 4 the pay dialog is skipped: processing is shown, the message is built, and
         // it is sent after 500 ms.
         if(fetchedService.getDcbMode() == 4) {
            this.showDialog(3);
            this.buildMessage();
            this.handler.postDelayed(new Runnable() {
               @Override
               public final void run() {
                  MpActivity.this.reportPaymentAccepted();
               }
            }, 500L);
            return;
         }

         // The button-order feature must be set before the pay dialog is created, because creation
         // reads it.
         this.dialogFactory.setFeature("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", String.valueOf(fetchedService.isReverseButtonOrder()));
         this.removeDialog(0);
         this.showDialog(2);
         Statistics.logEventWithParams("Payment dialog displayed", this.serviceParams());
         return;
      }

   }

   @Override
   public void finish() {
      // Every exit path passes through here, so the finish key is recorded however the flow ends.
      if(this.finishKey != null) {
         SharedPreferences.Editor editor;
         (editor = this.getSharedPreferences("com.fortumo.android.PREFS", MODE_PRIVATE).edit()).putBoolean(this.finishKey, true);
         PrefsUtil.applyOrCommit(editor);
      }

      super.finish();
   }

   /**
    * Appends a fixed zero-priced price entry to the configuration, builds and stores a message for
    * it, and then shows widget dialog 13. The configuration must already be non-null.
    */
   private void startWidgetFallback() {
      ProductInfo price;
      (price = new ProductInfo()).setProductId("0");
      price.setBaseAmount("0");
      price.setCurrency("EUR");
      price.setPrice("0.00");
      price.setEnabled(true);
      price.setKeyword("unknown");
      price.setShortCode("unknown");
      this.service.addPrice(price);
      PaymentMessage.PaymentMessageBuilder builder;
      (builder = new PaymentMessage.PaymentMessageBuilder(this.service)).withUserId(PaymentResponseParser.getSubscriberId(this));
      builder.withProductCode(this.productName, this.productType);
      builder.withProductInfo(price);
      this.message = builder.build();
      DatabaseHelper databaseHelper;
      // The database is opened only for this save and is closed right after.
      SQLiteDatabase database = (databaseHelper = DatabaseHelper.getInstance(this.getApplicationContext())).openDatabase();
      this.message.save(database);
      databaseHelper.closeDatabase();
      this.showDialog(13);
   }

   @Override
   public final void onPayment(final PaymentMessage paymentMessage) {
      // The processing dialog is removed at once; everything else runs in the posted task.
      this.removeDialog(3);
      if(paymentMessage != null) {
         Statistics.addParam("message status", Integer.toString(paymentMessage.getBillingStatus()));
      }

      (new Handler(Looper.getMainLooper())).post(new Runnable() {
         @Override
         public final void run() {
            // Posted to the main looper so the result, dialogs and toasts are handled on the UI
            // thread whichever thread delivers the message. A null message counts as status 0 and
            // cancels.
            int billingStatus = paymentMessage == null?0:paymentMessage.getBillingStatus();
            if(billingStatus == 0) {
               MpActivity.this.cancelPurchase();
               return;
            }

            Intent result;
            (result = new Intent()).putExtra("com.fortumo.android.result.SERVICE_ID", paymentMessage.getServiceId());
            result.putExtra("com.fortumo.android.result.BILLINGSTATUS", billingStatus);
            result.putExtra("com.fortumo.android.result.MESSAGEID", paymentMessage.getId());
            result.putExtra("com.fortumo.android.result.PRODUCT_NAME", paymentMessage.getProduct());
            result.putExtra("com.fortumo.android.result.USER_ID", paymentMessage.getUserId());
            result.putExtra("com.fortumo.android.result.PAYMENT_CODE", paymentMessage.getRequestId());
            // Price, and for virtual credit sales the credit name and amount, are added only for
            // status 2 with a configuration present.
            if(MpActivity.this.service != null && billingStatus == 2) {
               result.putExtra("com.fortumo.android.result.PRICE_CURRENCY", paymentMessage.getPriceCurrency());
               result.putExtra("com.fortumo.android.result.PRICE_AMOUNT", paymentMessage.getPriceAmount());
               if(MpActivity.this.service.isVirtualCreditSales()) {
                  result.putExtra("com.fortumo.android.result.CREDIT_NAME", paymentMessage.getCreditName());
                  result.putExtra("com.fortumo.android.result.CREDIT_AMOUNT", paymentMessage.getCreditAmount());
               }
            }

            // RESULT_OK is set for every non-zero status.
            MpActivity.this.setResult(RESULT_OK, result);
            String toastText = null;
            // In DCB mode 4 no toast or status dialog is shown from here.
            if(MpActivity.this.service == null || MpActivity.this.service.getDcbMode() != 4) {
               switch(billingStatus) {
               case 1:
                  // With a configuration whose pending text is disabled the activity finishes at
                  // once; otherwise pending dialog 8 is shown.
                  if(MpActivity.this.service != null && !MpActivity.this.service.isPendingTextEnabled()) {
                     MpActivity.this.finish();
                  } else {
                     MpActivity.this.showDialog(8);
                  }
                  break;
               case 2:
                  if(MpActivity.this.service != null) {
                     // The success text is built from amount and currency plus a product text; for
                     // virtual credits the product text becomes the credit amount and name, such
                     // as "100" and a credit name.
                     String paidAmount = paymentMessage.getPriceAmount() + " " + paymentMessage.getPriceCurrency();
                     String productText = MpActivity.this.getIntent().getStringExtra("com.fortumo.android.extra.DISPLAY_STRING");
                     if(MpActivity.this.service.isVirtualCreditSales()) {
                        productText = paymentMessage.getCreditAmount() + " " + paymentMessage.getCreditName();
                     }

                     if(!TextUtils.isEmpty(productText)) {
                        toastText = String.format(ResourceManager.getString(MpActivity.this, "payment_success_product", new String[0]), paidAmount, productText);
                     } else {
                        toastText = String.format(ResourceManager.getString(MpActivity.this, "payment_success", new String[0]), paidAmount);
                     }
                  } else {
                     // Status 2 without a configuration uses the already-purchased text.
                     toastText = ResourceManager.getString(MpActivity.this, "nonconsumable_already_purchased", new String[0]);
                  }
                  break;
               case 3:
                  MpActivity.this.showDialog(9);
                  break;
               default:
                  break;
               }
            }

            if(toastText != null) {
               Toast.makeText(MpActivity.this, toastText, Toast.LENGTH_LONG).show();
            }

            MpActivity.this.releaseService();
            // Statuses 1 and 3 leave the activity open for their dialogs, which finish it when
            // dismissed; every other status finishes here.
            if(billingStatus != 1 && billingStatus != 3) {
               MpActivity.this.finish();
            }

         }
      });
   }

   /**
    * Saves what onCreate needs after the process is recreated. The configuration and price index
    * are saved only once fetched, and the action builder only as its arguments.
    */
   @Override
   protected void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      bundle.putBoolean("com.fortumo.android.key.FETCHING", this.fetching);
      bundle.putInt("com.fortumo.android.key.FETCHING_ERROR_CODE", this.fetchingErrorCode);
      bundle.putString("com.fortumo.android.extra.SERVICE_ID", this.serviceId);
      bundle.putString("com.fortumo.android.extra.APP_SECRET", this.appSecret);
      bundle.putString("com.fortumo.android.extra.DISPLAY_STRING", this.displayString);
      if(this.service != null) {
         bundle.putBundle("com.fortumo.android.bundle.SERVICE", this.service.toBundle());
         bundle.putInt("com.fortumo.android.key.CREDIT_PRICE_INDEX", this.creditPriceIndex);
      }

      if(this.actionBuilder != null) {
         bundle.putBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER", this.actionBuilder.getArguments());
      }

   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
   }

   /**
    * Ends with RESULT_CANCELED and billing status 0. The status broadcast is sent only if it has
    * not been sent before.
    */
   public final void cancelPurchase() {
      // The widget dialog is removed before the activity finishes.
      this.removeDialog(13);
      Intent result = new Intent();
      result.putExtra("com.fortumo.android.result.BILLINGSTATUS", 0);
      result.putExtra("com.fortumo.android.result.PRODUCT_NAME", this.productName);
      result.putExtra("com.fortumo.android.result.SERVICE_ID", this.serviceId);
      this.setResult(RESULT_CANCELED, result);
      if(!this.purchaseReported) {
         PaymentMessage.broadcastStatus(this, this.serviceId, this.productName);
         this.purchaseReported = true;
      }

      this.finish();
   }

   /**
    * Unlike cancelPurchase, this uses RESULT_OK and broadcasts without checking purchaseReported.
    */
   public final void finishWithError() {
      this.removeDialog(13);
      this.setResult(RESULT_OK, (new Intent()).putExtra("com.fortumo.android.result.PRODUCT_NAME", this.productName).putExtra("com.fortumo.android.result.BILLINGSTATUS", 0));
      PaymentMessage.broadcastStatus(this, this.serviceId, this.productName);
      this.finish();
   }

   private void releaseService() {
      // The loading dialog is removed whether or not a fetch is still running.
      this.removeDialog(0);
      if(this.fetcher != null) {
         this.fetcher.setCallback(null);
         this.fetcher = null;
      }

      // The service is stopped only if its callback is this activity, compared by hash code, so a
      // service serving another instance keeps running.
      if(this.mpService != null && this.mpService.getCallback() != null && this.mpService.getCallback().hashCode() == this.hashCode()) {
         this.mpService.setCallback(null);
         this.mpService.stopSelf();
         this.mpService = null;
      }

   }

   /**
    * Reacts to the result of an HTTP action started from the action pane. Results for any other
    * request id are dropped.
    */
   @Override
   public final void onStatusChanged(HttpAction action, PaymentMessage paymentMessage, int requestId) {
      if(this.requestId == requestId) {
         this.removeDialog(0);
         // A chained next action runs at once and replaces the pane.
         if(action.getNextAction() != null) {
            if(this.actionBuilder != null) {
               this.actionBuilder.onShow();
            }

            this.removeDialog(1);
            this.mpService.executeAction(action.getNextAction());
            return;
         }

         if(action.getResultMessage() != null) {
            if(this.actionBuilder != null) {
               this.actionBuilder.onShow();
            }

            this.removeDialog(1);
            // If the message is not billed (status other than 2), the result text is shown and the
            // activity finishes. Otherwise the text is stored under "__success__" and the pane is
            // shown again to display it.
            if(this.message.getBillingStatus() != 2) {
               Toast.makeText(this, action.getResultMessage(), Toast.LENGTH_LONG).show();
               this.finish();
               return;
            }

            if(this.actionBuilder != null) {
               this.actionBuilder.getParams().put("__success__", action.getResultMessage());
               this.showDialog(1);
               return;
            }
         } else {
            // A result code is passed to the pane and shown as a toast; the activity stays open so
            // the user can retry.
            if(action.getResultCode() != null) {
               if(this.actionBuilder != null) {
                  this.actionBuilder.onResult(action.getResultCode());
               }

               Toast.makeText(this, action.getResultCode(), Toast.LENGTH_LONG).show();
               return;
            }

            // A returned message without a result text or code ends the activity.
            if(paymentMessage != null) {
               if(this.actionBuilder != null) {
                  this.actionBuilder.onShow();
               }

               this.finish();
               return;
            }

            if(this.actionBuilder != null) {
               // With nothing returned at all, the pane is told "network".
               this.actionBuilder.onResult("network");
            }
         }
      }
   }

   /**
    * Shows a toast only; the flow stays where it was. Codes -73 and -2 map to the connection
    * message, -72 to the airplane-mode message, and every other code to the unknown-error message.
    */
   @Override
   public final void onError(FetchException exception) {
      String messageKey = "cc_unknown_error";
      switch(exception.getCode()) {
      case -73:
      case -2:
         messageKey = "cc_connection_error";
         break;
      case -72:
         messageKey = "fetching_fail_airplane_mode_enabled";
         break;
      default:
         break;
      }

      Toast.makeText(this, ResourceManager.getString(this, messageKey, new String[0]), Toast.LENGTH_LONG).show();
   }

   /**
    * Installs the action-pane handler delivered by the service and shows it, passing along the
    * caller's logo if one was given.
    */
   @Override
   public final void onActionBuilder(BaseDialog builder) {
      this.actionBuilder = builder;
      int iconResourceId;
      if((iconResourceId = this.getIntent().getIntExtra("com.fortumo.android.extra.LOGO_RESOURCE_ID", -1)) != -1) {
         this.actionBuilder.setIconId(iconResourceId);
      }

      // In DCB mode 4 the processing dialog is closed so the pane replaces it.
      if(this.service.getDcbMode() == 4) {
         this.removeDialog(3);
      }

      // The old pane is removed first so the dialog is rebuilt from the new builder.
      this.removeDialog(1);
      this.showDialog(1);
   }

   /**
    * Builds this.message from the chosen price, subscriber id and product code; nothing is built
    * while the service is unbound.
    */
   private void buildMessage() {
      if(this.mpService == null) {
         return;
      }

      PaymentMessage.PaymentMessageBuilder builder;
      (builder = new PaymentMessage.PaymentMessageBuilder(this.service)).withProductIndex(this.creditPriceIndex);
      builder.withUserId(PaymentResponseParser.getSubscriberId(this));
      builder.withProductCode(this.productName, this.productType);
      // Without a display string, the chosen price's product name is used.
      if(this.displayString == null) {
         this.displayString = this.service.getPrice(this.creditPriceIndex).getProductName();
      }

      // In DCB mode 4 a caller-supplied amount or currency overrides the configured price.
      if(this.service.getDcbMode() == 4 && (this.priceAmount != null || this.priceCurrency != null)) {
         builder.withPrice(this.priceAmount, this.priceCurrency);
      }

      this.message = builder.build();
   }

   /**
    * Sends the built message through the service and logs the acceptance. Nothing happens when the
    * service or the message is missing.
    */
   private void reportPaymentAccepted() {
      if(this.mpService != null && this.message != null) {
         // Reset to 0 before sending, so onStatusChanged afterwards accepts only replies tagged 0.
         this.requestId = 0;
         this.mpService.sendPayment(this.message);
         Statistics.addParam("currency", this.message.getPriceCurrency());
         Statistics.addParam("user id", this.message.getUserId());
         Statistics.addParam("virtual credits", Boolean.valueOf(this.service.isVirtualCreditSales()));
         String doubleOptIn = Boolean.toString(this.message.getOptinStatus() != 0);
         PrimaryValueHolder operatorInfo;
         String mcc = (operatorInfo = PaymentResponseParser.getSimOperatorInfo(this)).getPrimary();
         String mnc = operatorInfo.getSecondary();
         Map params;
         (params = this.serviceParams()).put("Double opt-in", doubleOptIn);
         params.put("mcc", mcc);
         params.put("mnc", mnc);
         // DCB mode 4 payments do not log the "Payment accepted" event.
         if(this.service.getDcbMode() != 4) {
            Statistics.logEventWithParams("Payment accepted", params);
         }

      }
   }

   /**
    * Builds the message and sends it. If the service is not bound, the build is skipped and the
    * send also does nothing unless an earlier message exists.
    */
   static void startPurchase(MpActivity activity) {
      activity.buildMessage();
      activity.reportPaymentAccepted();
   }

   /**
    * With a message and a bound service, the cancel goes to the service and the activity waits for
    * its onPayment. Otherwise it ends at once through cancelPurchase.
    */
   static void cancelPendingPayment(MpActivity activity) {
      if(activity.message != null && activity.mpService != null) {
         if(activity.finishKey == null) {
            // Without a finish key, purchaseReported is set here so a later cancelPurchase does
            // not broadcast again.
            activity.purchaseReported = true;
         }

         activity.mpService.cancelPayment(activity.message);
         return;
      }

      activity.cancelPurchase();
   }

   /**
    * The terms view is the legal dialog built with -1, so it has no buttons.
    */
   static Dialog createTermsDialog(MpActivity activity) {
      return activity.createConfirmDialog(-1);
   }

   /**
    * Holds the live objects kept through a configuration change; onCreate reads them back from
    * getLastNonConfigurationInstance.
    */
   final class RetainedState {
      private PaymentReceiver fetcher;
      private PaymentMessage message;
      private int requestId;

      private RetainedState(PaymentReceiver fetcher, PaymentMessage message, int requestId) {
         this.fetcher = fetcher;
         this.message = message;
         this.requestId = requestId;
      }

   }
}
