/*
 * Runs a card payment through MpActivity with encryption enabled. The service's start step asks
 * for a new card, and the test fills the card screen. It then decrypts the fields the confirm step
 * received, using the private key of a freshly generated RSA pair. A second test checks that field
 * validation keeps the card screen open and sends nothing.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

import billing.lib.BillingFixture;
import billing.lib.ResourceManager;
import mp.lib.model.PaymentMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardBillingTest {
    @Rule
    public final BillingFixture env = new BillingFixture();
    private final PaymentScreen screen = new PaymentScreen(env);
    private KeyPair keys;

    /** A card service whose first step asks for a new card; gives the card screen. */
    private Dialog cardScreen() throws Exception {
        // Each test gets a new key pair. The public key goes into the service's encryption element
        // as Base64 of its encoded form, so only this test's private key can read the fields.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // The confirm action requires card_holder_name and limits it to letters and spaces; the
        // other card params carry no rule here.
        String confirm = screen.action("confirm", "<param name=\"payment_code\"/><param name=\"sig\"/>"
                + "<param name=\"card_holder_name\" required=\"true\" pattern=\"[A-Za-z ]+\"/><param name=\"card_number\"/>"
                + "<param name=\"card_expiration_date\"/><param name=\"card_cvv\"/>");
        env.addService().ccbXml("<encryption enabled=\"true\"><key>" + key + "</key></encryption>"
                        + screen.action("start", "<param name=\"sig\"/>"))
                .step("start", "<action type=\"confirm\" name=\"card\" dialog=\"add_credit_card\">" + confirm + "</action>")
                .step("confirm", "<text>Thank you</text>");
        screen.start("gold");
        // The card screen is the dialog holding view 1002, the card number field.
        return screen.awaitDialogWith(1002);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * Decrypts a sent field: Base64 decode, then RSA with PKCS#1 v1.5 padding, read as UTF-8.
     */
    private String decrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    @Test
    public void cardPaymentRunsThroughTheCardScreens() throws Exception {
        Dialog card = cardScreen();
        // This payment is the only one on the server; marking it paid before submitting lets
        // confirm end with status 2.
        String code = env.server.payments().get(0).getRequestId();
        env.server.markPaid(code);
        // Views 1001 to 1004 take the holder name, card number, expiry and CVV.
        type(card, 1001, "Jane Doe");
        type(card, 1002, "4111111111111111");
        type(card, 1003, "12/30");
        type(card, 1004, "123");
        card.findViewById(4).performClick();

        // The next dialog holds views 1000 and 1; view 1 shows the confirm step's text.
        Dialog done = screen.awaitDialogWith(1000, 1);
        assertEquals("Thank you", ((TextView) done.findViewById(1)).getText().toString());
        done.findViewById(4).performClick();
        Intent result = screen.result();
        assertEquals(2, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals(code, result.getStringExtra(MpActivity.RESULT_PAYMENT_CODE));
        // The stored message with the returned id reads status 2 as well.
        assertEquals(2, PaymentMessage.findById(env.db(), result.getLongExtra(MpActivity.RESULT_MESSAGEID, -1)).getBillingStatus());
        Map<String, String> sent = env.server.stepParams("confirm");
        // The fields reach the server encrypted, and decrypting gives the typed values back.
        assertEquals("Jane Doe", decrypt(sent.get("card_holder_name")));
        assertEquals("4111111111111111", decrypt(sent.get("card_number")));
        assertEquals("12/30", decrypt(sent.get("card_expiration_date")));
    }

    @Test
    public void cardFieldErrorsKeepTheCardScreen() throws Exception {
        Dialog card = cardScreen();
        // An empty name and a four-digit number give the required error on the name field and the
        // length error on the number field.
        type(card, 1002, "4111");
        type(card, 1003, "12/30");
        type(card, 1004, "123");
        card.findViewById(4).performClick();
        assertEquals(ResourceManager.getString(env.app, "cc_error_required"), error(card, 1001));
        assertEquals(ResourceManager.getString(env.app, "cc_error_card_length"), error(card, 1002));

        // A digit in the name breaks the letters-and-spaces pattern, while the full 16-digit
        // number clears its error.
        type(card, 1001, "J4ne");
        type(card, 1002, "4111111111111111");
        card.findViewById(4).performClick();
        assertEquals(ResourceManager.getString(env.app, "cc_error_regex_format"), error(card, 1001));
        assertNull(error(card, 1002));
        // While any field is in error, no confirm request is sent.
        assertNull(env.server.stepParams("confirm"));
    }

    private static String error(Dialog dialog, int id) {
        // The field's error text, or null when it has none.
        CharSequence error = ((TextView) dialog.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
