package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Job 16: times, text and numbers.
 */
class TextTest {

    @Test
    void timerMeasuresElapsedTimeAndComparesDates() throws Exception {
        ElapsedTimer timer = new ElapsedTimer(new Date(1_000_000L), Locale.ENGLISH);
        Thread.sleep(30);
        assertTrue(timer.elapsedMillis() >= 30);
        assertTrue(timer.elapsedIn(TimeUnit.SECONDS) < timer.elapsedIn(TimeUnit.MILLISECONDS));
        assertTrue(timer.isAfterNow());
        assertFalse(timer.isAfterMillis(999_999L));
        assertEquals("1970-01-01", ElapsedTimer.formatWithPattern(new Date(3_600_000L), "yyyy-MM-dd"));
        // Relative times first rewrite the digits with two hidden strings (slots 2 and 3).
        assertThrows(NullPointerException.class, () -> ElapsedTimer.formatMillis(System.currentTimeMillis() - 60_000L, true, true));
    }

    @Test
    void barsAndJoinsKeepTheirShape() {
        String bar = StringDecoder.progressBar(3, 10);
        String empty = StringDecoder.progressBar(0, 10);
        String full = StringDecoder.progressBar(10, 10);
        assertEquals(empty.length(), bar.length());
        assertEquals(empty.length(), full.length());
        assertFalse(bar.equals(empty) || bar.equals(full));
        String joined = StringDecoder.join(Arrays.asList("Alice", "Bob", "Cid"), "");
        assertTrue(joined.indexOf("Alice") < joined.indexOf("Bob") && joined.indexOf("Bob") < joined.indexOf("Cid"), joined);
        assertFalse(StringDecoder.choose(true, false).equals(StringDecoder.choose(false, false)));
        assertEquals("Report", StringDecoder.capitalize("report"));
        assertEquals("ababab", StringDecoder.repeatString("ab", 3));
        assertEquals(25.0, StringDecoder.percentOf(1, 4));
        assertThrows(NullPointerException.class, () -> StringDecoder.repeatString(null, 1));
        // The decimal pattern is a hidden string.
        assertThrows(NullPointerException.class, () -> StringDecoder.formatDecimal(1.5));
    }

    @Test
    void colourMarkersStopAtTheirHiddenPattern() {
        assertThrows(LinkageError.class, () -> EncodedStringDecoder.stripMatches("\u00a7aBob"));
    }

    @Test
    void numbersFallBackToTheirDefaults() {
        assertEquals(42, NumberParser.parseIntDefault("42"));
        assertEquals(-1, NumberParser.parseIntDefault("forty"));
        assertEquals(7, NumberParser.parseIntOr(null, 7));
        assertEquals(-1L, NumberParser.parseLongDefault("9x"));
        assertEquals(1L << 40, NumberParser.parseLongOr(String.valueOf(1L << 40), 0));
        assertEquals(2.5, NumberParser.parseDoubleOr("2.5", 0));
        assertEquals(-1.0, NumberParser.parseDoubleDefault(""));
    }
}
