/*
 * Robolectric tests of TimeUtils' minutes:seconds text and its seconds-to-milliseconds conversion,
 * and of StringUtils.isEmail, which also takes a StringBuilder.
 */
package com.obtenor.selene.util

import com.obtenor.androidcommons.util.AVTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TextAndTimeUtilsTest
{
    @Test
    fun formatsMinutesAndSecondsTruncated()
    {
        // Zero prints as 0:00, with one minute digit and two second digits.
        assertEquals("0:00", TimeUtils.getFormattedMinutesSeconds(AVTime(0, 600)))
        assertEquals("1:05", TimeUtils.getFormattedMinutesSeconds(AVTime(659, 10)))
        // 61:01 shows that minutes are not carried over into hours.
        assertEquals("61:01", TimeUtils.getFormattedMinutesSeconds(AVTime(3661, 1)))
        assertEquals(1500L, TimeUtils.secondsToMillis(1.5f).toLong())
    }

    @Test
    fun recognisesEmailAddresses()
    {
        assertTrue(StringUtils.isEmail("someone@example.com"))
        assertTrue(StringUtils.isEmail(StringBuilder("a.b+c@mail.example.org")))
        assertFalse(StringUtils.isEmail("someone@"))
        // A leading space fails, so the input is not trimmed before the check.
        assertFalse(StringUtils.isEmail(" someone@example.com"))
        assertFalse(StringUtils.isEmail(""))
    }
}
