/*
 * Reads a payment status reply, updates the given payment, and records actions, subscriptions and
 * messages from it. parse walks the document. For each payment element, it applies the mapped
 * status to the payment when the element is marked final. It then reads the element's action,
 * text, error and events children and sends non-confirm actions and subscriptions into the
 * ServiceConfig. The code, confirm action, text and error stay in fields for the getters, so those
 * are read after parse returns.
 */
package billing.lib;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import mp.lib.model.Action;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceConfig;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * This class is for parsing the payment status response returned from the billing
 * server.
 */
public final class PaymentStatusParser {
    private Context context;
    private PaymentMessage payment;
    private ServiceConfig config;
    /**
     * These start null. Each payment element resets code from its attribute, while action, text
     * and error change only when a matching child is read, so values from an earlier parse call on
     * this instance can remain.
     */
    private String code = null;
    private Action action = null;
    private String text = null;
    private String error = null;

    public PaymentStatusParser(Context pContext, ServiceConfig pConfig, PaymentMessage pPayment) {
        context = pContext;
        config = pConfig;
        payment = pPayment;
    }

    public final String getCode() {
        return code;
    }

    public final Action getAction() {
        return action;
    }

    public final String getText() {
        return text;
    }

    public final String getError() {
        return error;
    }

    /** Parses the payment status response. */
    public final void parse(InputStream inputStream) {
        try {
            int eventType;

            // Creates the underlying parser.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream,null);

            // Reads the statuses
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // If it is an opening tag.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("payment")) {
                        // Reads the status and other optional attributes.
                        final String status = parser.getAttributeValue(null,"status");
                        final boolean isFinal = ActionFactory.readBoolean(parser,"final",false);
                        code = parser.getAttributeValue(null,"code");

                        // The status is applied only when the final flag reads true; otherwise the
                        // payment is left unchanged and only the children are read.
                        if (isFinal) {
                            payment.applyStatusReply(mapStatus(status));
                        }

                        // Read child elements
                        for (int eventType2 = parser.getEventType();
                             eventType2 != XmlPullParser.END_DOCUMENT
                                && eventType2 != XmlPullParser.END_TAG;
                             eventType2 = parser.next()) {
                            // If action tag
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                // Do nothing
                            } else if (parser.getName().equalsIgnoreCase("action")) {
                                // Create action from the tag
                                Action a = parseAction(parser);
                                // The child loop starts on the payment start tag itself and stops
                                // at the first END_TAG. A ConfirmAction is kept for getAction, and
                                // an action of type cancel, in any case, becomes the config's
                                // cancel action. Every other action is added as a DCB action, and
                                // null results are ignored.
                                if (a != null) {
                                    if (a instanceof ConfirmAction) {
                                        action = a;
                                    } else if ("cancel".equalsIgnoreCase(a.getType())) {
                                        config.setCancelAction(a);
                                    } else {
                                        config.addDcbAction(a);
                                    }
                                }
                            } else if (parser.getName().equalsIgnoreCase("text")) {
                                // nextText leaves the parser on the text end tag; the loop
                                // update's next() moves past it, so the child loop keeps going.
                                text = parser.nextText();
                            } else if (parser.getName().equalsIgnoreCase("error")) {
                                // The error message comes from the text attribute, not from the
                                // element body.
                                error = parser.getAttributeValue(null,"text");
                            } else if (parser.getName().equalsIgnoreCase("events")) {
                                for (int eventType3 = parser.getEventType();
                                     eventType3 != XmlPullParser.END_DOCUMENT
                                        && eventType3 != XmlPullParser.END_TAG;
                                     eventType3 = parser.next()) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        // Do nothing
                                    } else if (parser.getName().equalsIgnoreCase("event")) {
                                        // Read event attributes
                                        int eventType4 = parser.getEventType();
                                        // Each event becomes a DcbSubscription from its type and
                                        // pattern attributes. Nested actions are collected until
                                        // the first END_TAG, and the subscription is added to the
                                        // config even when it has no actions.
                                        String subscriptionType = parser.getAttributeValue(null,"type");
                                        String eventPattern = parser.getAttributeValue(null,"pattern");
                                        DcbSubscription s = new DcbSubscription(subscriptionType, eventPattern);

                                        for (;
                                             eventType4 != XmlPullParser.END_DOCUMENT
                                                && eventType4 != XmlPullParser.END_TAG;
                                             eventType4 = parser.next()) {
                                            // If action tag
                                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                                // Do nothing
                                            } else if (parser.getName().equalsIgnoreCase("action")) {
                                                // Create action from the tag
                                                Action a = parseAction(parser);

                                                if (a != null) {
                                                    s.addAction(a);
                                                }
                                            }
                                        }

                                        config.addDcbAction(s);
                                    }
                                }
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // The trace is printed first. Then IOException passes through unchanged, and any other
            // exception is wrapped in a FetchException with -5 and the original message.
            e.printStackTrace();
            if (e instanceof IOException) {
                throw sneakyThrow(e);
            } else {
                throw sneakyThrow(new FetchException(false,-5, "reason: " + e.getMessage()));
            }
        }
    }

    /** Reads an action element. */
    private Action parseAction(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Every action goes through ActionFactory.create with this parser's context and config and
        // the value 1; callers drop a null result.
        return ActionFactory.create(context, config, parser, 1);
    }

    public static String mapStatus(String status) {
        // Converts the reply status into the payment's status value. "ok" gives CONFIRMED and
        // "failed" gives BILLFAIL, both ignoring case, so "OK" gives CONFIRMED. Null or any other
        // value gives NOTCONFIRMED.
        if (status == null) {
            return "NOTCONFIRMED";
        } else if (status.equalsIgnoreCase("ok")) {
            return "CONFIRMED";
        } else  if (status.equalsIgnoreCase("failed")) {
            return "BILLFAIL";
        } else {
            return "NOTCONFIRMED";
        }
    }

    /** Rethrows the given exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Unchecked rethrow: the cast to the inferred T lets checked exceptions leave parse
        // without being declared.
        throw (T) thrown;
    }
}
