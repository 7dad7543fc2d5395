/*
 * Checks that GroupedTextFormatter, attached as a text watcher to an EditText, rewrites the text
 * into groups joined by a separator. The tests cover fixed blocks of four, removal of stray
 * separators by the default formatter, and the choice between group patterns by length.
 */
package billing.lib;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupedTextFormatterTest {

    private EditText field(GroupedTextFormatter formatter) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(formatter);
        return field;
    }

    @Test
    public void cardNumberIsGrouped() {
        EditText card = field(new GroupedTextFormatter(' ', new GroupedTextFormatter.Group[] {
                new GroupedTextFormatter.Group(4, 4) }));
        card.setText("4111111111111111");
        // The 16 digits come out as four blocks of four joined by spaces.
        assertEquals("4111 1111 1111 1111", card.getText().toString());
    }

    @Test
    public void misplacedAndDoubledSeparatorsAreDropped() {
        EditText expiry = field(new GroupedTextFormatter());
        expiry.setText("/1//2/3");
        // The leading and doubled slashes are dropped, leaving a single slash after the first two
        // digits.
        assertEquals("12/3", expiry.getText().toString());
    }

    @Test
    public void aNumberTooLongForTheFirstGroupTakesTheNext() {
        GroupedTextFormatter.Group amex = new GroupedTextFormatter.Group(new int[] { 4, 6, 5 });
        EditText card = field(new GroupedTextFormatter(' ', new GroupedTextFormatter.Group[] {
                amex, new GroupedTextFormatter.Group(4, 4) }));
        card.setText("378282246310005");
        // Fifteen digits fill the 4, 6, 5 pattern exactly, so the first group is used.
        assertEquals("3782 822463 10005", card.getText().toString());
        card.setText("4111111111111111");
        // Sixteen digits exceed that pattern's 4 + 6 + 5 = 15, so the second group applies and
        // gives four blocks of four.
        assertEquals("4111 1111 1111 1111", card.getText().toString());
    }
}
