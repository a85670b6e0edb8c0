/*
 * Checks that addCommas puts no comma between a minus sign and the digits.
 */
package sunw.server.util.awt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CustomUtilTest {
    @Test
    public void aNegativeNumberHasNoCommaAfterItsSign() {
	assertEquals("-123,456.0", CustomUtil.addCommas(-123456f));
    }
}
