/*
 * Drives a carrier-billing payment whose start step returns a form action. The tests fill its
 * panes, then check the parameters the confirm step receives and that validation errors hold the
 * form back. PaymentScreen runs MpActivity and waits for its dialogs, and the BillingFixture rule
 * supplies the billing server. A third test checks a PaneDialog prepared against a dialog that
 * another PaneDialog created from the same arguments.
 */
package billing.lib;

import static mp.PaymentScreen.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import java.util.Map;

import mp.MpActivity;
import mp.PaymentScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A form that a carrier-billing step asks the person to fill in, with each kind of pane. */
@RunWith(RobolectricTestRunner.class)
public class PaneDialogTest {
    @Rule
    public final BillingFixture env = new BillingFixture();
    private final PaymentScreen screen = new PaymentScreen(env);

    private Dialog form() {
        // Labels carry HTML escaped inside XML attributes: the message pane shows "phone bill" in
        // bold, and the link pane holds an anchor to fortumo:dialog/terms.
        String form = "<action type=\"confirm\" name=\"details\">"
                + "<pane kind=\"message\" label=\"Pay by &lt;b&gt;phone bill&lt;/b&gt;\"/>"
                + "<pane kind=\"text\" label=\"Phone\" param=\"msisdn\" pattern=\"[0-9]+\" error=\"Digits only\"/>"
                + "<pane kind=\"checkbox\" label=\"I agree\" param=\"terms\" expected=\"1\" error=\"Please agree\"/>"
                + "<pane kind=\"radio\" param=\"plan\"><option label=\"Once\" value=\"once\"/><option label=\"Monthly\" value=\"monthly\"/></pane>"
                + "<pane kind=\"spinner\" param=\"bank\"><option label=\"A\" value=\"a\"/><option label=\"B\" value=\"b\"/></pane>"
                + "<pane kind=\"link\" label=\"&lt;a href=&quot;fortumo:dialog/terms&quot;&gt;Terms&lt;/a&gt;\"/></action>";
        // The confirm action asks for the payment code and each pane's param, so the server
        // records what the form sends.
        String confirm = screen.action("confirm", "<param name=\"payment_code\"/><param name=\"msisdn\"/>"
                + "<param name=\"terms\"/><param name=\"plan\"/><param name=\"bank\"/>");
        // With billing type dcb the payment runs through server steps; the start step replies with
        // the form, which contains the confirm action.
        env.addService().billingType("dcb").dcbXml(screen.action("start", "<param name=\"payment_code\"/>"))
                .step("start", form + confirm);
        screen.start("gold");
        // Clicks view 4 on the dialog holding view 8, which sends the start step its payment code.
        screen.awaitDialogWith(8).findViewById(4).performClick();
        // The form is the first dialog found with a check box.
        return screen.awaitDialog(d -> !views(d, CheckBox.class).isEmpty());
    }

    @Test
    public void formInputGoesToTheNextStep() {
        Dialog form = form();
        // The message pane's HTML label shows as plain text, without its tags.
        assertEquals(View.VISIBLE, shown(form, "Pay by phone bill"));
        assertEquals(1, views(form, WebView.class).size());
        views(form, EditText.class).get(0).setText("5551234");
        views(form, CheckBox.class).get(0).setChecked(true);
        views(form, RadioButton.class).get(1).setChecked(true);
        views(form, Spinner.class).get(0).setSelection(1);
        // Marks the payment the start step received as paid, so confirm ends it with status 2.
        env.server.markPaid(env.server.stepParams("start").get("payment_code"));
        form.findViewById(4).performClick();

        Intent result = screen.result();
        assertEquals(2, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        Map<String, String> sent = env.server.stepParams("confirm");
        // Radio index 1 is Monthly and spinner index 1 is B, so their values are monthly and b;
        // the checked box sends its expected value 1.
        assertEquals("5551234", sent.get("msisdn"));
        assertEquals("1", sent.get("terms"));
        assertEquals("monthly", sent.get("plan"));
        assertEquals("b", sent.get("bank"));
    }

    @Test
    public void formInputErrorsKeepTheForm() {
        Dialog form = form();
        // Submitting the empty form fails both checks: no digits for the pattern and an unchecked
        // box.
        form.findViewById(4).performClick();
        assertEquals(View.VISIBLE, shown(form, "Digits only"));
        assertEquals(View.VISIBLE, shown(form, "Please agree"));

        // Letters still break the [0-9]+ pattern, while the now checked box clears its own error.
        views(form, EditText.class).get(0).setText("12ab");
        views(form, CheckBox.class).get(0).setChecked(true);
        form.findViewById(4).performClick();
        assertEquals(View.VISIBLE, shown(form, "Digits only"));
        assertEquals(View.GONE, shown(form, "Please agree"));
        // While any error remains, nothing reaches the confirm step.
        assertNull(env.server.stepParams("confirm"));

        // Cancelling the form finishes the activity with RESULT_CANCELED.
        form.cancel();
        BillingFixture.await(screen.activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.activity).getResultCode());
    }

    @Test
    public void formPreparedInADialogItDidNotCreateReadsThatDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogFactory factory = new DialogFactory(activity);
        PaneDialog form = new PaneDialog.Builder().addTextInput("Phone", "msisdn", null, "[0-9]+", "Digits only", 3, false, false).build();
        // A second PaneDialog builds the dialog from the first one's arguments.
        Dialog recreated = new PaneDialog(form.getArguments()).createDialog(activity, factory);

        // The first form is prepared against that dialog, so its params come from the views of the
        // dialog it is given.
        form.prepareDialog(activity, recreated, factory);
        views(recreated, EditText.class).get(0).setText("5551234");
        assertEquals("5551234", form.getParams().get("msisdn"));
    }

    /** The visibility of the error text. */
    private static int shown(Dialog dialog, String error) {
        // Returns the visibility of the first TextView whose text equals the given string; fails
        // if there is none.
        for (TextView view : views(dialog, TextView.class)) {
            if (error.equals(view.getText().toString())) return view.getVisibility();
        }
        throw new AssertionError("no " + error);
    }
}
