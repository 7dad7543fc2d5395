package billing.lib;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import mp.lib.model.Action;
import mp.lib.model.HttpAction;
import mp.lib.model.ServiceConfig;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads attributes and actions from the service XML, rebuilds actions from Bundles, and holds the
 * hash that signs requests and codes. An action element looks like
 * {@code <action type="http_request" name="start" url="..." method="POST"><param name="msisdn"
 * value="" required="true" pattern="[0-9]+"/><param name="sig"/></action>}. Type "cancel" is an
 * HTTP step too; type "confirm" holds params and nested actions for the person to act on (the
 * card screen named by its dialog attribute), or {@code <pane>} elements that make it a form (see
 * readPane); the wake-lock types wrap one nested action.
 */
public final class ActionFactory {
    /**
     * Prefix of every Bundle key written by toBundle and read by fromBundle and ConfirmAction;
     * changing it stops saved actions from being rebuilt.
     */
    static final String KEY = "com.fortumo.android.bundle.";

    private ActionFactory() {
    }

    /** The attribute as a boolean; the default when it is absent. */
    public static boolean readBoolean(XmlPullParser parser, String attribute, boolean defaultValue) {
        String value = parser.getAttributeValue(null, attribute);
        // Anything but "true" in any case is false; for example "yes" gives false, not the
        // default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** The attribute as an int; the default when it is absent or not a number. */
    public static int readInt(XmlPullParser parser, String attribute, int defaultValue) {
        try {
            // A missing attribute (null) and text like "12px" both land here; " 12 " gives 12.
            return Integer.parseInt(parser.getAttributeValue(null, attribute).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** The attribute as a long; 0 when it is absent or not a number. */
    public static long readValue(XmlPullParser parser, String attribute) {
        try {
            return Long.parseLong(parser.getAttributeValue(null, attribute).trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /**
     * Reads the action element the parser stands on, up to and including its end tag. HTTP steps
     * get the given response type (1 for DCB, 3 for CCB). An unknown type gives null.
     */
    public static Action create(Context context, ServiceConfig config, XmlPullParser parser, int responseType)
            throws XmlPullParserException, IOException {
        String type = parser.getAttributeValue(null, "type");
        String name = parser.getAttributeValue(null, "name");
        Action action;
        // An element without a type is an HTTP step; a given type is kept in lowercase, so
        // "CANCEL" is stored as "cancel".
        if (type == null || "http_request".equalsIgnoreCase(type) || "cancel".equalsIgnoreCase(type)) {
            HttpAction http = new HttpAction(context, parser.getAttributeValue(null, "url"),
                    parser.getAttributeValue(null, "method"), name, responseType);
            if (type != null) {
                http.setType(type.toLowerCase());
            }
            action = http;
        } else if ("confirm".equalsIgnoreCase(type)) {
            action = new ConfirmAction(name, parser.getAttributeValue(null, "dialog"));
        } else {
            // A wake-lock type gets its action from the nested element.
            action = null;
        }
        PaneDialog.Builder form = null;
        // Every child handler consumes its own end tag, so the first END_TAG seen here is the end
        // of this action. Text events are ignored.
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                // Params are dropped while there is no action yet, which is the case in a
                // wake-lock element.
                if ("param".equalsIgnoreCase(parser.getName()) && action != null) {
                    String pattern = parser.getAttributeValue(null, "pattern");
                    action.addParam(new Action.ActionParam(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "value"), readBoolean(parser, "required", false),
                            pattern == null ? null : Pattern.compile(pattern)));
                    skip(parser);
                } else if ("pane".equalsIgnoreCase(parser.getName()) && action instanceof ConfirmAction) {
                    // Only the first pane creates the builder and sets the form; later panes go to
                    // the same builder.
                    if (form == null) {
                        form = new PaneDialog.Builder();
                        ((ConfirmAction) action).setForm(form.build());
                    }
                    readPane(parser, form);
                } else if ("action".equalsIgnoreCase(parser.getName())) {
                    Action inner = create(context, config, parser, responseType);
                    if (action instanceof ConfirmAction) {
                        ((ConfirmAction) action).addAction(inner);
                    } else if (action == null && inner != null && type != null) {
                        action = wakeLock(type.toLowerCase(), inner);
                    }
                } else {
                    // Unknown elements are skipped with all their children.
                    skip(parser);
                }
            }
            event = parser.next();
        }
        return action;
    }

    /**
     * Adds the pane element the parser stands on to the form, up to and including its end tag:
     * {@code <pane kind="message|link|text|checkbox|radio|spinner" label="..." param="..."
     * value="..." pattern="..." error="..." input_type="1" one_row="false" checked="false"
     * selected="0" expected="-1" remember="false"><option label="..." value="..."/></pane>}.
     * The kind names the pane class: "message" and "link" show HTML from label, "text" is a text
     * field, "checkbox" a box ("1" when checked; expected="1" requires it), "radio" and "spinner"
     * choose one option (expected is an option index). An unknown kind adds nothing.
     */
    private static void readPane(XmlPullParser parser, PaneDialog.Builder form)
            throws XmlPullParserException, IOException {
        String kind = parser.getAttributeValue(null, "kind");
        String label = parser.getAttributeValue(null, "label");
        String param = parser.getAttributeValue(null, "param");
        String error = parser.getAttributeValue(null, "error");
        // With no attributes, option 0 is selected and no value is required (-1).
        int selected = readInt(parser, "selected", 0);
        int expected = readInt(parser, "expected", -1);
        boolean remember = readBoolean(parser, "remember", false);
        if ("message".equalsIgnoreCase(kind)) {
            form.addText(label);
        } else if ("link".equalsIgnoreCase(kind)) {
            form.addLink(label);
        } else if ("text".equalsIgnoreCase(kind)) {
            form.addTextInput(label, param, parser.getAttributeValue(null, "value"), parser.getAttributeValue(null, "pattern"),
                    error, readInt(parser, "input_type", InputType.TYPE_CLASS_TEXT), remember, readBoolean(parser, "one_row", false));
        } else if ("checkbox".equalsIgnoreCase(kind)) {
            form.addCheckbox(label, param, readBoolean(parser, "checked", false), expected, error, remember);
        }
        // Every child element is read as an option whatever its name, but only radio and spinner
        // use them.
        List<PaneDialog.Option> options = new ArrayList<PaneDialog.Option>();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                options.add(new PaneDialog.Option(parser.getAttributeValue(null, "label"), parser.getAttributeValue(null, "value")));
                skip(parser);
            }
        }
        PaneDialog.Option[] choices = options.toArray(new PaneDialog.Option[options.size()]);
        if ("radio".equalsIgnoreCase(kind)) {
            form.addRadioGroup(param, choices, selected, expected, error, remember);
        } else if ("spinner".equalsIgnoreCase(kind)) {
            form.addSpinner(param, choices, selected, expected, error, remember);
        }
    }

    /** Rebuilds an action from the Bundle its toBundle wrote; null for an unknown type. */
    public static Action fromBundle(Context context, ServiceConfig config, Bundle bundle) {
        // These type strings must match what each action's toBundle writes.
        String type = bundle.getString(KEY + "TYPE");
        if ("http_request".equals(type)) {
            return new HttpAction(context, bundle);
        } else if ("confirm".equals(type)) {
            return new ConfirmAction(context, config, bundle);
        } else if ("dcb_subscription".equals(type)) {
            return new DcbSubscription(context, config, bundle);
        } else if (type != null && bundle.getBundle(KEY + "ACTION") != null) {
            return wakeLock(type, fromBundle(context, config, bundle.getBundle(KEY + "ACTION")));
        }
        return null;
    }

    private static Action wakeLock(String type, Action inner) {
        if ("wakelock_ccb".equals(type)) {
            return new WakeLockCcbAction(inner);
        } else if ("wakelock_dcb".equals(type)) {
            return new WakeLockDcbAction(inner);
        } else if ("wakelock_dcb_step".equals(type)) {
            return new WakeLockDcbStep(inner);
        }
        return null;
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at depth 1 for the start tag the parser stands on and returns after its matching
        // end tag. The end of the document counts as a close, so truncated input does not leave it
        // waiting.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                depth--;
            }
        }
    }

    /** Lowercase hex MD5 of the UTF-8 text; signs requests and stands in the confirm URL. */
    public static String hash(String text) {
        // toString(16) drops leading zeros. A digest whose first byte is 0x0a gives 31 digits,
        // padded back to 32.
        String hex = hashToBigInteger(text).toString(16);
        while (hex.length() < 32) {
            hex = "0" + hex;
        }
        return hex;
    }

    /** The MD5 of the UTF-8 text as a positive number. */
    public static BigInteger hashToBigInteger(String text) {
        try {
            // Signum 1 reads the 16 bytes as positive even when the top bit is set.
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True for null, empty or white-space-only text. */
    public static boolean isBlank(String text) {
        return TextUtils.isEmpty(text) || text.trim().length() == 0;
    }

    /** The product name as it is stored and looked up: URL-encoded, "" for none. */
    public static String encodeProduct(String product) {
        try {
            // Form encoding, so "gold coins" is stored as "gold+coins".
            return product == null ? "" : URLEncoder.encode(product, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a text SMS; the intent, when given, is fired once the SMS has been sent. */
    public static void send(String shortcode, String text, PendingIntent sentIntent) {
        // No delivery report is asked for; only the sent intent can fire.
        SmsManager.getDefault().sendTextMessage(shortcode, null, text, sentIntent, null);
    }
}
