/*
 * Checks RangeFilter's answers to edits: null keeps an edit and an empty string rejects it, judged
 * by the text the field would hold afterwards.
 */
package pl.pw.btool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.pw.btool.TestConnection;

@RunWith(RobolectricTestRunner.class)
public class RangeFilterTest {

    @After
    public void tearDown() throws Exception {
        TestConnection.reset();
    }

    @Test
    public void keepsEditsWithinTheRangeOnly() {
        // The arguments follow InputFilter.filter: source with its start and end, then the current
        // text and the span being replaced. Appending 1 to 9 would give 91, above the maximum of
        // 9.
        RangeFilter f = new RangeFilter(0.0, 9.0);
        assertNull(f.filter("5", 0, 1, new SpannedString(""), 0, 0));
        assertNull(f.filter("", 0, 0, new SpannedString("7"), 0, 1)); // cleared field
        assertEquals("", f.filter("1", 0, 1, new SpannedString("9"), 1, 1)); // 91
        assertEquals("", f.filter("x", 0, 1, new SpannedString("3"), 1, 1));
        assertNull(f.filter("2", 0, 1, new SpannedString("8"), 0, 1)); // 8 replaced by 2
    }
}
