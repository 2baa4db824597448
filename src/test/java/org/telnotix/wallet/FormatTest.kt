/*
 * Plain JUnit checks, with no Robolectric, of the text rules behind the screens. They cover
 * amounts in millionth units to and from text, address checks and their messages, and payment
 * requests built and found in free text. One good address is changed in fixed ways to give the
 * failing address cases.
 */
package org.telnotix.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.telnotix.Address

/** The rules the screens rest on — amounts shown and typed, addresses, requests found in text. */
class FormatTest {
    private val good = "plata19qktnsstc2dvux6umkg9aatn8g8r9rnrk87zmmsq87ekr94y32us9nznyh"
    /**
     * The last character becomes "g". The message expected for it is the check message, not the
     * one for a character no address has.
     */
    private val badChecksum = good.dropLast(1) + "g"
    private val wrongPrefix = "plate1" + good.drop(6)
    /**
     * The first 30 characters are upper case and the rest lower. All upper case is valid, but a
     * mix is refused and reported with the check message.
     */
    private val mixedCase = good.take(30).uppercase() + good.drop(30)

    @Test
    fun amountsShownAndTyped() {
        // One PLATA is 1,000,000 units: 1_234_567_890 gives "1,234.567890", with comma groups and
        // six decimals.
        assertEquals("0.000000", formatPhone(0))
        assertEquals("1,234.567890", formatPhone(1_234_567_890))
        assertEquals(1_500_000L, parsePhone("1.5"))
        // A lone comma or dot is the decimal mark, and a space groups thousands. With both marks,
        // the last one is the decimal: "1.000,25" and "1,000.25" both give 1_000_250_000.
        assertEquals(1_500_000L, parsePhone("1,5"))
        assertEquals(10_000_000_000L, parsePhone("10 000"))
        assertEquals(1_000_250_000L, parsePhone("1.000,25"))
        assertEquals(1_000_250_000L, parsePhone("1,000.25"))
        assertNull(parsePhone("1,000"))         // a thousand or one: refused
        // Zero, negatives and amounts below one unit (seven decimals) give null, like text that is
        // not a number.
        assertNull(parsePhone("0"))
        assertNull(parsePhone("0.0000001"))     // less than one unit
        assertNull(parsePhone("-5"))
        assertNull(parsePhone("abc"))
        // plainAmount drops apostrophes and repeated dot groups ("1.000.000" is 1000000). It
        // refuses uneven groups and empty text.
        assertEquals("1000.5", plainAmount("1'000.5"))
        assertEquals("1000000", plainAmount("1.000.000"))
        assertNull(plainAmount("1,00,0"))
        assertNull(plainAmount(""))

        // Empty text has no problem, since nothing is typed yet. decimals defaults to 6 and
        // changes the limit in the message.
        assertNull(amountProblem(""))
        assertNull(amountProblem("12.5"))
        assertEquals("Not an amount.", amountProblem("12x"))
        assertEquals("A thousand or one? Write 1000 or 1.000.", amountProblem("1,000"))
        assertEquals("At most 6 decimals.", amountProblem("1.1234567"))
        assertEquals("At most 2 decimals.", amountProblem("1.123", decimals = 2))
    }

    @Test
    fun addresses() {
        assertTrue(Address.isValid(good))
        assertTrue(Address.isValid(good.uppercase()))
        assertFalse(Address.isValid(badChecksum))
        assertFalse(Address.isValid(wrongPrefix))
        assertFalse(Address.isValid(mixedCase))

        // Whitespace around an address is trimmed, but a space inside gets its own message. Empty
        // text is not a problem.
        assertNull(addressProblem(good))
        assertNull(addressProblem("  $good\n"))
        assertNull(addressProblem(""))
        assertEquals("A character is wrong (the check does not match). Scan or copy it again.", addressProblem(badChecksum))
        assertEquals("An address starts with plata1, not \"plate1\".", addressProblem(wrongPrefix))
        assertEquals("A character is wrong (the check does not match). Scan or copy it again.", addressProblem(mixedCase))
        assertEquals("Contains a space or line break. Copy it again in one piece.", addressProblem(good.take(20) + " " + good.drop(20)))
        assertEquals("Too short: 63 of 64 characters. Copy it again.", addressProblem(good.dropLast(1)))
        // An unknown character is named before the check is tried, and length is counted: 63 of
        // 64.
        assertEquals("Contains \"b\", which no address has.", addressProblem(good.dropLast(1) + "b"))
    }

    @Test
    fun requestsFoundInText() {
        // The amount is written without groups or trailing zeros: 1_000_000_000 units gives
        // "1000".
        assertEquals("plata:$good?amount=1.5", paymentRequest(good, 1_500_000))
        assertEquals("plata:$good?amount=1000", paymentRequest(good, 1_000_000_000))
        assertEquals("plata:$good", paymentRequest(good, null))
        assertEquals(good to "1.5", parsePaymentRequest(paymentRequest(good, 1_500_000)))
        assertEquals(good to null, parsePaymentRequest("plata://$good?amount=abc"))
        assertEquals(good to null, parsePaymentRequest(" $good "))
        // A shared message: the amount in words, the address on its own line.
        assertEquals(good to "2.5", parsePaymentRequest(requestMessage(good, 2_500_000)))
        // In free text the address is found in any case. "1,000 PLATA" gives "1000", two different
        // amounts give none, a query amount wins over one in words, and two addresses give null.
        assertEquals(good to "1000", findPaymentRequest("Send 1,000 PLATA to ${good.uppercase()} please"))
        assertEquals(good to null, findPaymentRequest("pay $good: 1 PLATA or 2 PLATA"))
        assertEquals(good to "3", findPaymentRequest("plata:$good?amount=3 (about 4 PLATA)"))
        assertNull(findPaymentRequest("no address here"))
        assertNull(findPaymentRequest("$good or ${"plata1exx6t8jh4kcfhzph3dgk6amn9yvf3s6fjy7zsunxx5cegmvmh9zqhqwt7u"}"))
    }
}
