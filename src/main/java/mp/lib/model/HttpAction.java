/*
 * Represents one HTTP step of a payment flow. It holds named request parameters and fills the
 * empty ones from the payment message, the device and caller values, then sends the request. For
 * response types 1 and 3 it parses the reply into a result code, a text and an optional next
 * action. It can be written to a Bundle and rebuilt from one, with its parameters stored as a
 * serializable map. Runners call execute on a worker thread, read the results through the getters,
 * and may call cancel from another thread while the request runs.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import billing.lib.ActionFactory;
import billing.lib.PaymentResponseParser;
import billing.lib.FetchException;
import billing.lib.HttpRequester;
import billing.lib.PaymentStatusParser;
import mp.Statistics;

public final class HttpAction extends HttpRequester implements Action {
    private String name;
    private String url, method;
    private String resultCode = null;
    private String resultMessage = null;
    /**
     * Types 1 and 3 make execute parse the reply; type 3 also declares the device_id and
     * payment_code parameters.
     */
    private int responseType;
    /**
     * Set only from a parsed reply. While it is null, ActionRunner's chain ends after this step.
     */
    private Action nextAction = null;
    /**
     * When true, execute adds a computed sig value. It is set by the bundle flag or by adding a
     * param named sig.
     */
    private boolean signature = false;
    private String type = "http_request";

    public final String getResultCode() {
        return resultCode;
    }

    public final String getResultMessage() {
        return resultMessage;
    }

    public final Action getNextAction() {
        return nextAction;
    }

    /**
     * Keyed case-insensitively, so getParam("Device_ID") finds device_id, and re-adding a name in
     * another case replaces the old entry.
     */
    private TreeMap params = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    /**
     * Volatile so that cancel on another thread sees whether a request is in flight.
     */
    private volatile boolean running;

    public HttpAction(Context ctx, Bundle bundle) {
        this(ctx, bundle.getString("com.fortumo.android.bundle.URL"), bundle.getString("com.fortumo.android.bundle.METHOD"),
                bundle.getString("com.fortumo.android.bundle.NAME"), bundle.getInt("com.fortumo.android.bundle.RESPONSE_TYPE", 1));
        signature = bundle.getBoolean("com.fortumo.android.bundle.SIGNATURE", false);
        // Copies each ActionParam from the saved map into the case-insensitive params map.
        Iterator iterator = ((HashMap) bundle.getSerializable("com.fortumo.android.bundle.PARAMS")).keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            params.put(key, ((HashMap) (bundle.getSerializable("com.fortumo.android.bundle.PARAMS"))).get(key));
        }

    }

    public HttpAction(Context context, String url, String method, String name, int type) {
        super(context);
        this.url = url;
        this.method = method;
        this.name = name;
        responseType = type;
        // Type 3 declares both parameters with no value, so fillParam in execute supplies them
        // from the device and the message.
        if (type == 3) {
            addParam(new ActionParam("device_id", null, true, null));
            addParam(new ActionParam("payment_code", null, false, null));
        }
    }

    public final ActionParam getParam(String name) {
        return (ActionParam) params.get(name);
    }

    @Override
    public final void addParam(ActionParam param) {
        // A param named sig, in any case, is never stored; it only turns signing on, so sig never
        // takes part in its own hash.
        if ("sig".equalsIgnoreCase(param.getName())) {
            signature = true;
            return;
        }
        params.put(param.getName(), param);
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.bundle.URL", url);
        bundle.putString("com.fortumo.android.bundle.METHOD", method);
        bundle.putString("com.fortumo.android.bundle.NAME", name);
        bundle.putString("com.fortumo.android.bundle.TYPE", "http_request");
        bundle.putInt("com.fortumo.android.bundle.RESPONSE_TYPE", responseType);
        bundle.putBoolean("com.fortumo.android.bundle.SIGNATURE", signature);
        HashMap map = new HashMap(params.size());
        Iterator iterator = params.keySet().iterator();
        // Copies into a plain HashMap, the type the Bundle constructor casts the stored value back
        // to.
        do {
            if (!iterator.hasNext()) break;
            Object key = iterator.next();
            map.put(key, params.get(key));
        } while (true);
        bundle.putSerializable("com.fortumo.android.bundle.PARAMS", map);
        return bundle;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String getType() {
        return type;
    }

    /** "cancel" marks the step that PaymentStatusParser stores as the service's cancel action. */
    public final void setType(String type) {
        this.type = type;
    }

    /**
     * Sets a value only on a declared parameter whose value is still empty. An undeclared key is
     * ignored, and a value already set, from the bundle or an earlier fill, is kept.
     */
    private void fillParam(String key, String value) {
        ActionParam param;
        param = (ActionParam) params.get(key);
        if (param != null && TextUtils.isEmpty(param.getValue())) {
            param.setValue(value);
        }
    }

    @Override
    public final void execute(ServiceConfig serviceConfig, PaymentMessage message, Map extraParams, PaymentEventHandler.HandlerCallback callback) throws FetchException {
        String requestCode = null;
        // Message and device values are filled before extraParams, so for the same key they win.
        // For example, a declared, empty user_id takes the message's id, and a user_id in
        // extraParams is then ignored.
        fillParam("network_type", PaymentResponseParser.getNetworkType(context));
        fillParam("service_id", message.getServiceId());
        fillParam("payment_code", message.getRequestId());
        fillParam("price_code", message.getPriceCode());
        fillParam("product_name", message.getProduct());
        fillParam("service_name", serviceConfig.getName());
        fillParam("user_id", message.getUserId());
        // Locale.ENGLISH keeps a dot as the decimal sign, so a multiplier of 1.5 becomes "1.50"
        // whatever the device locale.
        fillParam("multiplier", String.format(Locale.ENGLISH, "%.2f", message.getPriceMultiplier()));
        fillParam("channel_id", Statistics.getBuildCode(context));
        fillParam("device_id", PaymentResponseParser.getDeviceId(context));
        fillParam("price_amount", message.getPriceAmount());
        fillParam("price_currency", message.getPriceCurrency());
        if (extraParams != null) {
            for (Map.Entry entry : (Set<Map.Entry>) extraParams.entrySet()) {
                fillParam((String) entry.getKey(), (String) entry.getValue());
            }
        }
        // Uses natural, case-sensitive key order, unlike the params map.
        TreeMap requestParams = new TreeMap();

        // Only non-empty values are sent; a declared param that stayed empty is left out of the
        // request.
        for (ActionParam param : (Collection<ActionParam>) params.values()) {
            String value = param.getValue();
            if (!TextUtils.isEmpty(value)) {
                param.setValue(value);
                requestParams.put(param.getName(), value);
            }
        }


        if (signature) {
            requestParams.put("sig", sign(serviceConfig));
        }
        HttpRequester.Request request = new HttpRequester.Request(url, requestParams, 1, 20000, 1, method);
        running = true;
        HttpRequester.Response response = execute(request);

        int statusCode = response.statusCode;

        if (responseType == 1 || responseType == 3) {
            PaymentStatusParser parser = new PaymentStatusParser(context, serviceConfig, message);
            try {
                // Rethrown here so that the catch below turns an IOException into a FetchException
                // reading Timeout.
                if (response.exception != null) throw response.exception;
                if (statusCode != HttpURLConnection.HTTP_OK || response.content == null) {
                    throw new FetchException(true, 8,
                            "Server didn't return code 200 OK");
                }
                parser.parse(response.content);
                requestCode = parser.getCode();

                // Results are kept in fields for the runner to read after execute returns; for
                // other response types they keep their earlier values.
                nextAction = parser.getAction();
                resultCode = parser.getError();
                resultMessage = parser.getText();
            } catch (IOException e) {
                throw new FetchException(true, 8,
                        "Timeout");
            }
        }

        // The server's code replaces the message's request id only in DCB mode 4, which
        // ServiceConfig.getDcbMode reports whenever a CCB action is set.
        if (!TextUtils.isEmpty(requestCode)) {
            if (serviceConfig.getDcbMode() == 4) {
                message.setRequestId(requestCode);
            }
        }
        running = false;
    }

    /**
     * Joins name=value for each non-empty param in the map's case-insensitive key order, with no
     * separators, then appends the app id and hashes the result. For example, a=1 and B=2 with app
     * id K hash "a=1B=2K".
     */
    private String sign(ServiceConfig serviceConfig) {
        StringBuilder stringBuilder;
        Iterator iterator;
        stringBuilder = new StringBuilder();
        iterator = params.entrySet().iterator();
        do {
            if (!iterator.hasNext()) break;
            ActionParam param = (ActionParam) ((Map.Entry) iterator.next()).getValue();
            if (!TextUtils.isEmpty(param.getValue())) {
                stringBuilder.append(param.getName()).append('=').append(param.getValue());
            }
        } while (true);
        stringBuilder.append(serviceConfig.getAppId());
        String hash = ActionFactory.hash(stringBuilder.toString());
        return hash;
    }

    @Override
    public final synchronized void cancel() {
        if (running) {
            super.cancel();
        }
    }
}
