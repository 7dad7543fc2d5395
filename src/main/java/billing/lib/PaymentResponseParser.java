/*
 * Finds one confirmed payment for a given product in an XML payment list reply and builds a
 * PaymentMessage for it. The same class also holds static helpers that read device, SIM and
 * network details. parsePayments expects payments_list_response wrapping status and payments
 * elements. For a payment whose product_name and status match, it builds the message from the
 * service, app, product and user given at construction. The result lives in a field that is never
 * reset, so a later match overwrites it, and a call that finds none returns what an earlier call
 * on this instance stored. The telephony helpers check READ_PHONE_STATE first and return a default
 * when it is not granted.
 */
package billing.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import mp.lib.model.PaymentMessage;
import mp.lib.model.PaymentMessage.PaymentMessageBuilder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * This class is for parsing the payment response returned from the billing
 * server.
 */
public final class PaymentResponseParser {
    private PaymentMessage payment;
    private String serviceId, appId, productName, userId;

    /**
     * All four values go into every message built; productName is also the filter that a payment's
     * product_name must equal, case-sensitively.
     */
    public PaymentResponseParser(String serviceId, String appId, String productName, String userId) {
        this.serviceId = serviceId;
        this.appId = appId;
        this.productName = productName;
        this.userId = userId;
    }

    /** Parses the payment list response. */
    public final PaymentMessage parsePayments(InputStream inputStream) {
        try {
            int eventType;

            // Creates the underlying parser.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream,null);

            // Reads the payment list response.
            eventType = parser.getEventType();
            // Each nesting level is its own loop that calls next() at the bottom. Unrecognized
            // elements at a level go to logUnexpectedTag, which consumes events up to the next end
            // tag.
            while (eventType != XmlPullParser.END_DOCUMENT) {

                // If it is an opening tag.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("payments_list_response")) {
                        eventType = parser.next();

                        // This level and the one below it stop at the first END_TAG they meet;
                        // that is how control returns to the enclosing loop.
                        while (eventType != XmlPullParser.END_DOCUMENT
                                && eventType != XmlPullParser.END_TAG) {

                            // If it is an opening tag.
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                // Do nothing
                            } else {
                                tagName = parser.getName();
                                // nextText reads the element text and leaves the parser on the
                                // status end tag. The loop variable is not updated by that call,
                                // so the next() at the bottom moves past it.
                                if (tagName.equalsIgnoreCase("status")) {
                                    // Gets the status message.
                                    String responseText = parser.nextText();
                                    boolean replyOK = responseText
                                            .equals("OK");
                                } else if (tagName.equalsIgnoreCase("payments")) {
                                    // Reads the payment elements.
                                    eventType = parser.next();
                                    while (eventType != XmlPullParser.END_DOCUMENT
                                            && eventType != XmlPullParser.END_TAG) {

                                        // If it is an opening tag.
                                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                                            // Do nothing
                                        } else {
                                            tagName = parser.getName();
                                            if (tagName.equalsIgnoreCase("payment")) {
                                                // Check product name
                                                String product_name = parser.getAttributeValue(null,"product_name");
                                                // Get status
                                                String status = parser.getAttributeValue(null,"status");
                                                // Both comparisons are exact and case-sensitive. A
                                                // payment for another product, or with any other
                                                // status string, is neither built nor skipped.
                                                if (productName.equals(product_name) &&
                                                        "CONFIRMED".equals(status)) {
                                                    // Reads the payment code up to the first 'a'.
                                                    String paymentCode = parser.getAttributeValue(null,"payment_code");
                                                    // Everything before the first "a" must parse as a
                                                    // long: "1234a56" gives 1234, and a code without "a"
                                                    // is used whole. A missing attribute or a
                                                    // non-numeric prefix throws, which ends as a
                                                    // FetchException.
                                                    paymentCode = paymentCode.split("a")[0];
                                                    Long serverTime = Long.valueOf(paymentCode);

                                                    // Create the payment object
                                                    PaymentMessageBuilder builder = new PaymentMessageBuilder(serviceId, appId, serverTime);
                                                    builder.withProductCode(productName, 1);
                                                    builder.withUserId(userId);
                                                    payment = builder.build();
                                                    // The raw status string, known here to be CONFIRMED,
                                                    // is applied as the reply.
                                                    payment.applyStatusReply(status);
                                                    // skipElement stops at the first END_TAG; for a
                                                    // payment without children, that is the payment's
                                                    // own end tag.
                                                    skipElement(parser);
                                                }
                                            } else {
                                                logUnexpectedTag(parser, "readPayment");
                                            }
                                        }
                                        eventType = parser.next();
                                    }
                                } else {
                                    logUnexpectedTag(parser, "readPaymentListResponse");
                                }
                            }
                            eventType = parser.next();
                        }
                    } else {
                        logUnexpectedTag(parser, "readDocument");
                    }
                }
                eventType = parser.next();
            }
        } catch (FetchException e) {
            // A FetchException raised inside is rethrown as is. IOException also passes through,
            // and any other exception becomes a FetchException with -5 and the message.
            throw sneakyThrow(e);
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw sneakyThrow(e);
            } else {
                throw sneakyThrow(new FetchException(false,-5, "reason: " + e.getMessage()));
            }
        }
        return payment;
    }

    /** Skips the current element in parsing. */
    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Skips to the end of document or the next end tag.
        int eventType = parser.next();
        // No depth is counted, so inside an element with children this stops at the first child's
        // end tag rather than the element's own.
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            eventType = parser.next();
        }
    }

    /** Records an unexpected tag. */
    private static void logUnexpectedTag(XmlPullParser parser, String location) throws XmlPullParserException, IOException {
        // The position description is fetched and discarded; the skip is the only effect on
        // parsing.
        parser.getPositionDescription();
        skipElement(parser);
    }

    // Utility method to check whether the phone permission is given or not
    private static boolean hasPhonePermission(Context context) {
        // Checks READ_PHONE_STATE for the calling process or this app. Each telephony helper below
        // calls this first and returns a default when it is false.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    // Utility method to check whether the SIM card is ready or not
    public static boolean isSimReady(Context context) {
        if (hasPhonePermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only SIM_STATE_READY gives true. The listed states, any state not listed, and a
            // missing permission all end in false.
            switch (telephonyManager.getSimState()) {
                case TelephonyManager.SIM_STATE_ABSENT:
                    return false;
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    return false;
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    return false;
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    return false;
                case TelephonyManager.SIM_STATE_READY:
                    return true;
                case TelephonyManager.SIM_STATE_UNKNOWN:
                    return false;
            }
        }
        return false;
    }

    public static boolean isNook() {
        String brand = Build.BRAND;
        String manufacturer = System.getProperty("ro.nook.manufacturer");

        // True when Build.BRAND or the manufacturer value from System.getProperty equals the brand
        // string, ignoring case. A null on either side counts as no match.
        return (brand != null && brand.equalsIgnoreCase("nook")) ||
               (manufacturer != null && manufacturer.equalsIgnoreCase("nook"));
    }

    // Utility method to get the phone number of the device
    public static String getPhoneNumber(Context context) {
        TelephonyManager telephonyManager;
        if (hasPhonePermission(context)) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Returns "" without permission or without a telephony service; otherwise the
            // getLine1Number result is returned as is.
            if (telephonyManager != null)
                return telephonyManager.getLine1Number();
        }
        return "";
    }

    // Utility method to check whether the network is connected or not
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network counts only when an active one exists and reports isConnected.
        if(networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    // Utility method to get operator code
    public static PrimaryValueHolder getSimOperatorInfo(Context context) {
        String operator = null;
        if (hasPhonePermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
                operator = telephonyManager.getSimOperator();
        }
        PrimaryValueHolder info = new PrimaryValueHolder();
        // Only codes of 5 or 6 characters are split after the third: "12345" gives "123" and "45",
        // and "123456" gives "123" and "456". Other lengths, a null code or a missing permission
        // return the holder with neither value set.
        if (operator != null && operator.length()>4&& operator.length()<7){
            info.setPrimary(operator.substring(0, 3));
            info.setSecondary(operator.substring(3, operator.length()));
        }
        return info;
    }

    // Returns the Android id, or a stored random uuid when it is missing
    public static String getDeviceId(Context context) {
        // ANDROID_ID is used when it is non-empty. Otherwise a random UUID is created once and
        // stored under "uuid" in private preferences, so later calls return that same stored
        // value.
        String deviceId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
            deviceId = prefs.getString("uuid", null);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("uuid", deviceId);

                PrefsUtil.applyOrCommit(editor);
            }
        }
        return deviceId;
    }

    /**
     * Returns the subscriber id when the SIM is ready and the id is available,
     * otherwise falls back to {@link #getDeviceId(Context)}.
     */
    public static String getSubscriberId (Context context) {
        String id = null;
        // isSimReady already requires the phone permission, so without it this always takes the
        // device id path. A ready SIM with a null or empty subscriber id also falls back to the
        // device id.
        if (isSimReady(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                id = telephonyManager.getSubscriberId();
            }

            if (TextUtils.isEmpty(id)) {
                id = getDeviceId(context);
            }
        } else {
            id = getDeviceId(context);
        }
        return id;
    }

    // Utility method to get the network type of the device
    public static String getNetworkType(Context context) {
        // Starts as "wifi", so a missing connectivity service, no active network, or any
        // non-mobile type all report "wifi". Only TYPE_MOBILE gives "mobile".
        String networkType = "wifi";
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetworkInfo() != null) {
            if(cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
                networkType = "mobile";
            }
        }
        return networkType;
    }

    /** Rethrows the given exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in the other parsers: the cast to T hides checked exceptions
        // from the compiler.
        throw (T) thrown;
    }

}
