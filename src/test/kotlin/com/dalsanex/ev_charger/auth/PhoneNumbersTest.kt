package com.dalsanex.ev_charger.auth

import com.dalsanex.ev_charger.util.PhoneNumbers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.dalsanex.ev_charger.support.*

/** The phone number rules of the phone sign-in: grouping, validity, length cap and display. */
class PhoneNumbersTest {
    @Test
    fun phoneNumberRules() {
        // Grouped by the region's plan, non-digits skipped, region case ignored.
        assertEquals("555 12 34 56", PhoneNumbers.formatAsYouType("555-12 3456", "ge"))
        assertEquals("(201) 555-0123", PhoneNumbers.formatAsYouType("2015550123", "US"))
        assertEquals("", PhoneNumbers.formatAsYouType("+ -", "GE"))
        // Valid only for the region whose plan it fits; unparsable is invalid, not an error.
        assertTrue(PhoneNumbers.isValid("555123456", "GE"))
        assertFalse(PhoneNumbers.isValid("55512345", "GE"))
        assertFalse(PhoneNumbers.isValid("555123456", "US"))
        assertFalse(PhoneNumbers.isValid("", "GE"))
        // Too long past the plan, or past what can be parsed at all; short or empty is not.
        assertTrue(PhoneNumbers.isTooLong("5551234567", "GE"))
        assertTrue(PhoneNumbers.isTooLong("1".repeat(20), "GE"))
        assertFalse(PhoneNumbers.isTooLong("555123456", "GE"))
        assertFalse(PhoneNumbers.isTooLong("12", "GE"))
        assertFalse(PhoneNumbers.isTooLong("", "GE"))
        // E.164 shown internationally; anything else unchanged.
        assertEquals("+995 555 12 34 56", PhoneNumbers.formatInternational("+995555123456"))
        assertEquals("555123456", PhoneNumbers.formatInternational("555123456"))
    }
}
