/*
 * Parses one client cookie header holding a repeated name, an empty value and a bare name, and
 * checks what getValues returns for each.
 */
package sun.server.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CookieTest {

    @Test
    public void valuesOfAClientCookieKeepTheirEqualsSignsAndMayBeEmpty() throws Exception {
	Cookie c = new Cookie("id=YWJjZA==; theme=; flag; id=eA==");
	assertEquals("YWJjZA==,eA==", c.getValues("id"));
	assertEquals(null, c.getValues("theme"));
	assertEquals(null, c.getValues("flag"));
    }
}
