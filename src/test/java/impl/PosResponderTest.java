/*
 * Checks PosResponder.isBlank: null, empty, spaces only and the word NULL count as blank, but text
 * around spaces or longer words starting with null do not.
 */
package impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PosResponderTest {

    @Test
    public void nullSpacesAndTheWordNullAreBlank() {
        assertTrue(PosResponder.isBlank(null));
        assertTrue(PosResponder.isBlank(""));
        assertTrue(PosResponder.isBlank("  "));
        assertTrue(PosResponder.isBlank("NULL"));
        assertFalse(PosResponder.isBlank(" a "));
        assertFalse(PosResponder.isBlank("nullable"));
    }
}
