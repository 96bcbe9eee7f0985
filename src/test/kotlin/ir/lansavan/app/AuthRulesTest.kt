package ir.lansavan.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules sign-in and onboarding rest on, outside the screens. */
class AuthRulesTest {
    @Test fun nationalIdsNeedTenDigitsAValidCheckDigitAndNotAllTheSame() {
        assertTrue(isValidIranNationalId("0499370899"))
        assertTrue(isValidIranNationalId("۱۲۳۴۵۶۷۸۹۱")) // remainder 1: the check digit is the remainder
        assertTrue(isValidIranNationalId("9876543210")) // remainder 0
        assertFalse(isValidIranNationalId("0499370898"))
        assertFalse(isValidIranNationalId("1111111111")) // passes the checksum, but one digit repeated
        assertFalse(isValidIranNationalId("499370899"))
    }
}
