/*
 * Feeds hand-built XML to the service, payment status and history parsers. It checks the
 * FetchException code each one raises, or the billing status it leaves on a payment.
 */
package billing.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParserErrorPathsTest {
    private static final String TEXTS = "<info_text><english>i</english></info_text><legal_text><english>l</english></legal_text>";

    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps the given version, status element, service id and texts in a service response. Returns
     * 0 when parsing succeeds and the FetchException code when it fails; any other exception fails
     * the test.
     */
    private static int serviceCode(String version, String status, String id, String texts) {
        String doc = "<mobile_inapp_response version=\"" + version + "\">" + status
                + "<service id=\"" + id + "\">" + texts + "</service></mobile_inapp_response>";
        try {
            new ServiceResponseParser(RuntimeEnvironment.getApplication(), "svc1", "secret1").parseResponse(xml(doc));
            return 0;
        } catch (FetchException e) {
            return e.getCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void serviceResponseErrors() {
        assertEquals(0, serviceCode("9.0", "<status code=\"0\"/>", "svc1", TEXTS));
        // Version 9.0 with status 0 and both texts passes. Version 10.0 gives -6, and a non-zero
        // status code is passed through as 31. A service id other than the requested svc1 gives
        // -3, and a missing legal text gives -4.
        assertEquals(-6, serviceCode("10.0", "<status code=\"0\"/>", "svc1", TEXTS));
        assertEquals(31, serviceCode("9.0", "<status code=\"31\" message=\"blocked\"/>", "svc1", TEXTS));
        assertEquals(-3, serviceCode("9.0", "", "other", TEXTS));
        assertEquals(-4, serviceCode("9.0", "", "svc1", "<info_text><english>i</english></info_text>"));
    }

    @Test
    public void paymentStatusIsAppliedOnlyWhenFinal() {
        // A newly built payment starts at status 0.
        PaymentMessage payment = new PaymentMessage.PaymentMessageBuilder("svc1", "secret1", 1L).build();
        ServiceConfig config = new ServiceConfig("svc1", "secret1");

        new PaymentStatusParser(RuntimeEnvironment.getApplication(), config, payment)
                .parse(xml("<response><payment status=\"ok\"/></response>"));
        // Without final="true" the ok status is not applied and the payment stays at 0; with it,
        // the payment becomes 2.
        assertEquals(0, payment.getBillingStatus());

        new PaymentStatusParser(RuntimeEnvironment.getApplication(), config, payment)
                .parse(xml("<response><payment status=\"ok\" final=\"true\"/></response>"));
        assertEquals(2, payment.getBillingStatus());
    }

    @Test
    public void historyWithoutTimestampIsRefused() {
        try {
            // The payment element has no timestamp attribute, so parsing must throw FetchException
            // with code -5; any other exception type fails the cast below.
            PaymentHistoryParser.parse(xml("<history><payment service_id=\"svc1\" status=\"CONFIRMED\" payment_code=\"1a1\"/></history>"));
            fail();
        } catch (Exception e) {
            assertEquals(-5, ((FetchException) e).getCode());
        }
    }
}
