/*
 * Checks that NumberFormatImpl.parseDouble reads "1.5" with a US-locale format, and that for text
 * with no number it returns 0 and sets the ParsePosition error index to 0.
 */
package com.e1c.dbeng.jdbc.internal.android;

import static org.junit.jupiter.api.Assertions.*;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class NumberFormatImplTest {

    @Test
    void parseDoubleReportsUnparsableTextThroughThePosition() {
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        ParsePosition pos = new ParsePosition(0);
        assertEquals(1.5, NumberFormatImpl.parseDouble(format, "1.5", pos), 0);
        // A fresh position is needed because the first parse moved the index past "1.5".
        pos = new ParsePosition(0);
        assertEquals(0, NumberFormatImpl.parseDouble(format, "abc", pos), 0);
        assertEquals(0, pos.getErrorIndex());
    }
}
