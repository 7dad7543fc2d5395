package billing.lib;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Lets digits and one separator character into a field, such as ' ' in a card number or '/' in
 * an expiry date.
 */
public final class CharKeyListener extends NumberKeyListener {
    private final char[] accepted;

    public CharKeyListener(char separator) {
        // Ten digits plus the separator; '/' gives "0123456789/".
        accepted = ("0123456789" + separator).toCharArray();
    }

    @Override
    protected char[] getAcceptedChars() {
        return accepted;
    }

    @Override
    public int getInputType() {
        // Phone input asks for a phone keypad rather than a full keyboard.
        return InputType.TYPE_CLASS_PHONE;
    }
}
