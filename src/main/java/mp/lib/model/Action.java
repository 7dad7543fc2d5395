package mp.lib.model;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;

import billing.lib.FetchException;

/**
 * One step of a service's payment flow, read from the service XML or from a Bundle by
 * ActionFactory and run by the runners.
 */
public interface Action {

    String getName();

    String getType();

    void addParam(ActionParam param);

    Bundle toBundle();

    /**
     * MpService passes a thrown FetchException to onError, and the payment is then not saved.
     */
    void execute(ServiceConfig config, PaymentMessage message, Map extraParams,
                 PaymentEventHandler.HandlerCallback callback) throws FetchException;

    /**
     * A named request value. An empty value is filled from the payment before the request, and
     * a pattern, when given, is what the person's input must match.
     */
    final class ActionParam implements Serializable {
        private final String name;
        /**
         * Not final, so an empty value can be filled through setValue.
         */
        private String value;
        private final boolean required;
        /**
         * May be null; the input is then not checked against a pattern.
         */
        private final Pattern pattern;

        public ActionParam(String name, String value, boolean required, Pattern pattern) {
            this.name = name;
            this.value = value;
            this.required = required;
            this.pattern = pattern;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isRequired() {
            return required;
        }

        public Pattern getPattern() {
            return pattern;
        }
    }
}
