/*
 * Checks that SimpleCrypto's encrypt and decrypt round-trip non-ASCII text for both an ASCII and a
 * non-ASCII password, and that the same password with one extra character does not give the text
 * back.
 */
package com.priralor.android.outlooksyncm.crypto;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class SimpleCryptoTest {
    @Test
    public void anyPasswordRoundTripsAndAWrongOneDoesNot() throws Exception {
        String text = "{\"notes\":[\"Köln ✓\"]}";
        for (String password : new String[] {"secret", "€uro-pässword"}) {
            String sealed = SimpleCrypto.encrypt(password, text);
            assertEquals(text, SimpleCrypto.decrypt(password, sealed));
            assertNotEquals(text, SimpleCrypto.decrypt(password + "x", sealed));
        }
    }
}
