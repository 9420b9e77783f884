/*
 * Checks that normalize strips separators (spaces, brackets, slashes, dots, dashes, tabs), turns a
 * leading 00 into +, and throws NullPointerException on null.
 */
package unnamed;

import com.melnozo.mymobilesecurity.FreshAppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(FreshAppRunner.class)
public class PhoneNumberNormalizerTest {

    @Test
    public void separatorsGoAndInternationalPrefixBecomesPlus() {
        assertEquals("+436601234567", PhoneNumberNormalizer.normalize("0043 (660) 123-45.67"));
        assertEquals("+436601234567", PhoneNumberNormalizer.normalize("+43/660/[123]\t4567"));
        // A single leading 0 stays; only the double 00 becomes +, as with 0043 above.
        assertEquals("06601234567", PhoneNumberNormalizer.normalize("0660 1234567"));
        // Codes made of * and # keep those characters.
        assertEquals("*#06#", PhoneNumberNormalizer.normalize("*#06#"));
        assertThrows(NullPointerException.class, () -> PhoneNumberNormalizer.normalize(null));
    }
}
