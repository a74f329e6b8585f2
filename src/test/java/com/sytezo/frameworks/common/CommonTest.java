/*
 * Checks two helpers from the common package: TimeSpan, built either from a calendar's time of day
 * or from hours and minutes, and a buffered stream whose close() rewinds it to the start so it can
 * be read again, while only forceClose() ends it.
 */
package com.sytezo.frameworks.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CommonTest {

    @Test
    public void timeSpanTakesTheTimeOfDay() {
        TimeSpan span = new TimeSpan(new GregorianCalendar(2024, Calendar.MARCH, 9, 13, 5, 0));
        // 13:05 gives 13 × 3,600,000 + 5 × 60,000 = 47,100,000 ms, so the calendar's date adds
        // nothing.
        assertEquals(47100000, span.getTotalMilliseconds());
        assertEquals(13, span.getHours());
        assertEquals(5, span.getMinutes());
        // 7 h 30 min is 25,200 + 1,800 = 27,000 s, compared with a zero delta.
        assertEquals(27000, new TimeSpan(7, 30).getTotalSeconds(), 0);
        // totals keep their fractions
        assertEquals(1.5, new TimeSpan(1, 30).getTotalHours(), 0);
        // past a day the hours wrap
        assertEquals(2, new TimeSpan(26, 0).getHours());
    }

    @Test
    public void unclosableStreamRewindsUntilForceClosed() throws IOException {
        UnclosableBufferedInputStream in = new UnclosableBufferedInputStream(new ByteArrayInputStream("abc".getBytes()));
        assertEquals('a', in.read());
        assertEquals('b', in.read());
        in.close();
        assertEquals('a', in.read());
        in.forceClose();
        assertThrows(IOException.class, in::read);
    }
}
