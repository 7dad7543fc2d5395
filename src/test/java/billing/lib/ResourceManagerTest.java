/*
 * Checks that a translation published by the server is used after a service fetch. With a German
 * locale, "buy" reads Buy before the fetch and Kaufen once the fetched translation is in place.
 */
package billing.lib;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
    @Rule
    public final BillingFixture env = new BillingFixture();

    @Test
    @Config(qualifiers = "de")
    public void translationAnnouncedByTheServiceIsUsedByGetString() {
        env.addService();
        env.server.addTranslation(140101, "de", Collections.singletonMap("buy", "Kaufen"));
        assertEquals("Buy", ResourceManager.getString(env.app, "buy"));

        env.fetch(BillingFixture.SECRET);

        // The translation can land after fetch returns, so this polls the main looper until it
        // shows.
        BillingFixture.await(() -> ResourceManager.getString(env.app, "buy").equals("Kaufen"));
    }
}
