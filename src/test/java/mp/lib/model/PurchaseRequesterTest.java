/*
 * Tests the fixture's fetch of a service bundle, which returns an object: either the parsed
 * ServiceConfig or the error it hit. A good fetch is parsed into info text and prices and also
 * written under the app's files dir, and that stored copy answers once the server stops. A file
 * sitting where the service folder belongs makes the fetch return an IOException until it is
 * removed. A wrong secret yields a FetchException with code 1.
 */
package mp.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import billing.lib.BillingFixture;
import billing.lib.FetchException;
import billing.server.Price;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseRequesterTest {
    @Rule
    public final BillingFixture env = new BillingFixture();

    @Test
    public void serviceBundleIsFetchedStoredAndParsed() {
        // Adds a price with credits and an opt-in step to the service's gold price, hence a count
        // of two.
        env.addService().info("Tere", "Hello").price(new Price("1300", "COINS", "3.00", "EUR")
                .credits("100", "coins").optIn("1301", "YES", "Reply YES", "YES", false));

        ServiceConfig sc = (ServiceConfig) env.fetch(BillingFixture.SECRET);

        assertEquals(BillingFixture.SERVICE, sc.getServiceId());
        assertEquals("Hello", sc.getInfoEnglish());
        assertEquals(2, sc.getPriceCount());
        ProductInfo gold = sc.getPrice(0);
        assertEquals("1.50 EUR 1234 GOLD gold", gold.getPrice() + " " + gold.getCurrency() + " "
                + gold.getShortCode() + " " + gold.getKeyword() + " " + gold.getPricePoint());
        ProductInfo coins = sc.getPrice(1);
        // The second price carries the credit amount and name plus the opt-in shortcode, keyword
        // and message pattern.
        assertEquals("100 coins 1301 YES Reply YES", coins.getBaseAmountFormatted() + " " + coins.getCreditName()
                + " " + coins.getOptinShortcode() + " " + coins.getOptinKeyword() + " " + coins.getOptinMtPattern());
        // A successful fetch also stores the bundle file under the service's folder.
        assertTrue(new File(env.app.getFilesDir(), "svc1/240/1/FortumoService.xml").isFile());

        // With the server gone, the stored bundle stands in
        env.server.stop();
        assertEquals("Hello", ((ServiceConfig) env.fetch(BillingFixture.SECRET)).getInfoEnglish());
    }

    @Test
    public void bundleThatCouldNotBeStoredIsFetchedAgain() throws Exception {
        env.addService();
        // A plain file at the folder's path keeps the bundle from being stored.
        File blocker = new File(env.app.getFilesDir(), BillingFixture.SERVICE); // where the service's folder goes
        assertTrue(blocker.createNewFile());
        assertTrue(env.fetch(BillingFixture.SECRET) instanceof IOException);

        assertTrue(blocker.delete());
        // Once the file is deleted, the next fetch stores and parses normally.
        assertTrue(env.fetch(BillingFixture.SECRET) instanceof ServiceConfig);
    }

    @Test
    public void wrongSecretIsRefused() {
        env.addService();

        FetchException e = (FetchException) env.fetch("wrong");

        assertEquals(1, e.getCode());
    }
}
