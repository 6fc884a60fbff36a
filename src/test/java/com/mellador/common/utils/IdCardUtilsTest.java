/*
 * Checks IdCardUtils on 18-character IDs: isValid needs 17 digits, a birthday that exists and the
 * matching check character, which may be a digit or x in either case, and is false for null.
 * getBirthday returns the eight digits after the six-digit area.
 */
package com.mellador.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ID rules the real-name check and the age rest on. */
public class IdCardUtilsTest {

    @Test
    public void validIdsHave18DigitsARealBirthdayAndTheirCheckCharacter() {
        assertTrue(IdCardUtils.isValid("110101199003071233"));
        assertTrue(IdCardUtils.isValid("11010119900307002x"));
        assertTrue(IdCardUtils.isValid("11010119900307002X"));
        assertFalse("check character", IdCardUtils.isValid("110101199003071234"));
        assertFalse("17 digits", IdCardUtils.isValid("11010119900307123"));
        assertFalse("letters", IdCardUtils.isValid("1101011990030712AX"));
        // February 30 is rejected even though every character is a digit, so the date itself is
        // checked.
        assertFalse("no 30 February", IdCardUtils.isValid("110101199002301236"));
        assertFalse(IdCardUtils.isValid(null));
    }

    @Test
    public void theBirthdayIsTheEightDigitsAfterTheArea() {
        assertEquals("20120815", IdCardUtils.getBirthday("110101201208154569"));
    }
}
