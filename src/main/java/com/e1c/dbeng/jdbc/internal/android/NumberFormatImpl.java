/*
 * Helpers over java.text.NumberFormat for a locale given as a string: they create a format, read
 * and change its decimal and grouping separators, and format or parse doubles and decimal strings.
 * The separator helpers, formatDecimal and parseDecimal act only on DecimalFormat instances and
 * fall back to 0 or null for other formats. Both format methods reuse one static StringBuffer and
 * FieldPosition, resetting them before each call.
 */
package com.e1c.dbeng.jdbc.internal.android;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public final class NumberFormatImpl {
	/**
	 * Shared by formatDouble and formatDecimal; each result is copied out with toString before the
	 * buffer is reused.
	 */
	private static StringBuffer sStringBuffer = new StringBuffer();
	private static FieldPosition sFieldPos    = new FieldPosition(
		NumberFormat.INTEGER_FIELD
	);
	
	static NumberFormat create(String aLocale) {
		return NumberFormat.getInstance(
			Utils.localeByString(aLocale)
		);
	}
	
	static void setDecimalSeparator(NumberFormat aFormat, char aSeparator) {
		if (aFormat instanceof DecimalFormat) {
			DecimalFormat fmt = (DecimalFormat) aFormat;
			DecimalFormatSymbols symbols = fmt.getDecimalFormatSymbols();
			// getDecimalFormatSymbols returns a copy, so the change takes effect only when the
			// symbols are set back.
			symbols.setDecimalSeparator(aSeparator);
			fmt.setDecimalFormatSymbols(symbols);
		}
	}
	
	/**
	 * Returns the char 0 when aFormat is not a DecimalFormat; getGroupingSeparator does the same.
	 */
	static char getDecimalSeparator(NumberFormat aFormat) {
		if (aFormat instanceof DecimalFormat) {
			DecimalFormat fmt = (DecimalFormat) aFormat;
			DecimalFormatSymbols symbols = fmt.getDecimalFormatSymbols();
			return symbols.getDecimalSeparator();
		}
		else
			return 0;
	}

	static void setGroupingSeparator(NumberFormat aFormat, char aSeparator) {
		if (aFormat instanceof DecimalFormat) {
			DecimalFormat fmt = (DecimalFormat) aFormat;
			DecimalFormatSymbols symbols = fmt.getDecimalFormatSymbols();
			symbols.setGroupingSeparator(aSeparator);
			fmt.setDecimalFormatSymbols(symbols);
		}
	}
	
	static char getGroupingSeparator(NumberFormat aFormat) {
		if (aFormat instanceof DecimalFormat) {
			DecimalFormat fmt = (DecimalFormat) aFormat;
			DecimalFormatSymbols symbols = fmt.getDecimalFormatSymbols();
			return symbols.getGroupingSeparator();
		}
		else
			return 0;
	}
	
	static String formatDouble(NumberFormat aFormat, double aNum) {
		sStringBuffer.setLength(0);
		sFieldPos.setBeginIndex(0);
		sFieldPos.setEndIndex(0);		
		// Casts without checking, so a NumberFormat that is not a DecimalFormat makes this throw
		// ClassCastException.
		return ((DecimalFormat)aFormat).format(aNum, sStringBuffer, sFieldPos).toString();		
	}

	static double parseDouble(NumberFormat aFormat, String aNum, ParsePosition pos){
		Number num = ((DecimalFormat)aFormat).parse(aNum, pos);
		// Null when nothing could be parsed at pos; pos then holds the error index.
		return num != null ? num.doubleValue() : 0;
	}

	/**
	 * new BigDecimal throws NumberFormatException when aNumber is not a decimal literal; a string
	 * such as "1234.5" is formatted by the locale's pattern.
	 */
	static String formatDecimal(NumberFormat aFormat, String aNumber) {
		if (aFormat instanceof DecimalFormat) {
			sStringBuffer.setLength(0);
			sFieldPos.setBeginIndex(0);
			sFieldPos.setEndIndex(0);	
			((DecimalFormat)aFormat).format(new BigDecimal(aNumber), sStringBuffer, sFieldPos);
			return sStringBuffer.toString();
		}
		else
			return null;
	}
	
	static String parseDecimal(NumberFormat aFormat, String aStr, ParsePosition pos) {
		if (aFormat instanceof DecimalFormat) {
			DecimalFormat fmt = (DecimalFormat) aFormat;
			// Changes the passed format for good, so later parse calls on it, parseDouble
			// included, also get BigDecimal values.
			fmt.setParseBigDecimal(true);

			BigDecimal num = (BigDecimal) fmt.parse(aStr, pos);
			if (num != null) {
				// Returns the BigDecimal's toString; null when nothing parsed at pos or the format
				// is not a DecimalFormat.
				return num.toString();
			}
		}
		return null;
	}
}
