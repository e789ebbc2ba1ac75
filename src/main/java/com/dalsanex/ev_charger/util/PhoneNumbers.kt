package com.dalsanex.ev_charger.util

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/**
 * libphonenumber-backed phone formatter / validator.
 *
 * The caller supplies an ISO country code; the formatter then formats as the
 * user types.
 */
object PhoneNumbers {

    /**
     * The shared instance is fetched on first use.
     */
    private val util by lazy { PhoneNumberUtil.getInstance() }

    /** Format the given raw [digits] for [regionIso], skipping non-digits. */
    fun formatAsYouType(digits: String, regionIso: String): String {
        // A fresh formatter replays all digits on each call, so no typing state carries over
        // between calls.
        val formatter = util.getAsYouTypeFormatter(regionIso.uppercase(Locale.ROOT))
        var output = ""
        for (char in digits) {
            // inputDigit returns the whole formatted text so far, so the last value is the result.
            // With no digits the result is "".
            if (char.isDigit()) output = formatter.inputDigit(char)
        }
        return output
    }

    /** Full validation using the regional plan. */
    fun isValid(digits: String, regionIso: String): Boolean {
        return try {
            // Unparsable input throws and maps to false.
            val parsed = util.parse(digits, regionIso.uppercase(Locale.ROOT))
            util.isValidNumber(parsed)
        } catch (_: NumberParseException) {
            false
        }
    }

    /** True when [digits] is longer than the local plan allows. */
    fun isTooLong(digits: String, regionIso: String): Boolean {
        return try {
            val parsed = util.parse(digits, regionIso.uppercase(Locale.ROOT))
            util.isPossibleNumberWithReason(parsed) ==
                PhoneNumberUtil.ValidationResult.TOO_LONG
        } catch (e: NumberParseException) {
            // parse can itself reject overlong input, so that also counts as too long. Other parse
            // errors give false.
            e.errorType == NumberParseException.ErrorType.TOO_LONG
        }
    }

    /** International display of an E.164 number; returns the input when it can't be parsed. */
    fun formatInternational(e164: String): String {
        return try {
            // With no default region, only numbers with a leading '+' parse. Anything else comes
            // back unchanged.
            val parsed = util.parse(e164, null)
            util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        } catch (_: NumberParseException) {
            e164
        }
    }
}
