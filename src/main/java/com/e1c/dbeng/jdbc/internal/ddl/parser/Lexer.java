/*
 * Splits a DDL statement string into tokens on demand. Each next() call skips whitespace,
 * classifies the text at the read position by its first character, and returns a Token that
 * records its span in the source. Brace-delimited date and timestamp literals, hex numbers, quoted
 * strings, quoted identifiers, punctuation and numbers are tried first. Any other word, cut at
 * whitespace, a parenthesis or a comma, is compared case-insensitively with the keyword set and
 * otherwise checked as an identifier. The read position nextPos is the only scanning state, and
 * only match() moves it, so tokens come out strictly left to right.
 */
package com.e1c.dbeng.jdbc.internal.ddl.parser;

import java.util.Objects;

public class Lexer {

	private static final String ADD_KW = "add";

	private static final String ALTER_KW = "alter";

	private static final String BINARY_KW = "binary";

	private static final String CHAR_KW = "char";

	private static final String COLUMN_KW = "column";

	private static final String CREATE_KW = "create";

	private static final String DATE_KW = "date";

	private static final String DATETIME_KW = "datetime";

	private static final String DEFAULT_KW = "default";

	private static final String DROP_KW = "drop";

	private static final String FALSE_KW = "false";

	private static final String IMAGE_KW = "image";

	private static final String INDEX_KW = "index";

	private static final String UNIQUE_KW = "unique";

	private static final String LOGICAL_KW = "logical";

	private static final String NCHAR_KW = "nchar";

	private static final String NOCASE_KW = "nocase";

	private static final String NOT_KW = "not";

	private static final String NULL_KW = "null";

	private static final String NTEXT_KW = "ntext";

	private static final String NUMERIC_KW = "numeric";

	private static final String NVARCHAR_KW = "nvarchar";

	private static final String ON_KW = "on";

	private static final String RENAME_KW = "rename";

	private static final String ROWVERSION_KW = "rowversion";

	private static final String TEXT_KW = "text";

	private static final String TO_KW = "to";

	private static final String TRUE_KW = "true";

	private static final String VARBINARY_KW = "varbinary";

	private static final String VARCHAR_KW = "varchar";

	private static final String TABLE_KW = "table";

	private final String sql;

	/**
	 * Index of the first character not yet consumed; it only grows, from 0 up to sql.length().
	 */
	private int nextPos = 0;

	/**
	 * Last token handed out by next(); null until the first call.
	 */
	private Token current;

	/**
	 * A null statement fails here with NullPointerException, so every later charAt and length call
	 * can rely on a string.
	 */
	public Lexer(String sql) {
		this.sql = Objects.requireNonNull(sql);
	}

	/**
	 * Once EOT has been produced, further calls return that same token without scanning, so a
	 * parser may keep calling next() at the end of input.
	 */
	public Token next() {
		if (current != null && current.getType() == Token.Type.EOT)
			return current;

		current = recognize();
		return current;
	}

	public Token current() {
		return current;
	}

	/**
	 * Every path ends in match(), and each token other than EOT spans at least one character, so
	 * repeated calls always move forward and finally reach EOT.
	 */
	private Token recognize() {
		skipSpaces();
		// Reached only after skipSpaces, so empty or all-whitespace input also yields EOT, whose
		// span is empty.
		if (nextPos == sql.length())
			return match(Token.Type.EOT, nextPos, nextPos);

		char ch = sql.charAt(nextPos);
		int endPos;
		switch(ch) {
			case '{':
				// The first closing brace bounds the candidate, e.g. {ts'...'} is tried as a date
				// first, which fails at the 't', and then as a timestamp; a brace pair matching
				// neither format is consumed whole as UNKNOWN.
				endPos = sql.indexOf('}', nextPos + 1);
				if (endPos >= 0) {
					if (isDateLiteral(nextPos, endPos + 1))
						return match(Token.Type.DATE_LITERAL, nextPos, endPos + 1);

					if (isTimestampLiteral(nextPos, endPos + 1))
						return match(Token.Type.TIMESTAMP_LITERAL, nextPos, endPos + 1);

					return match(Token.Type.UNKNOWN, nextPos, endPos + 1);
				}
				// No closing brace: process as number, keyword or identifier
				break;

			case '0':
				// A lone 0 at the end of input, or 0 followed by anything but x or X, goes on to
				// the number check below.
				if (nextPos + 1 < sql.length()) {
					char ch2 = sql.charAt(nextPos + 1);
					switch(ch2) {
						case 'x':
						case 'X':
							// The hex word runs to the next delimiter, so 0x1F( yields 0x1F and
							// leaves the parenthesis, while 0x1G becomes one UNKNOWN token.
							endPos = findNextDelimiter();
							if (isHexDigits(nextPos + 2, endPos))
								return match(Token.Type.HEX_LITERAL, nextPos, endPos);

							return match(Token.Type.UNKNOWN, nextPos, endPos);
					}
				}
				// Process as number starter character
				break;

			case 'N':
			case 'n':
				// Process prefixed character string literal ... N'abc'

				if (nextPos + 1 < sql.length() && sql.charAt(nextPos + 1) == '\'') {
					// Scanning starts after the quote; if the literal is never closed, the N is
					// handled as the start of a keyword or identifier instead.
					endPos = findEndOfCharLiteral(nextPos + 2);
					if (endPos >= 0)
						return match(Token.Type.NCHAR_LITERAL, nextPos, endPos);
				}
				// Process as keyword starter
				break;

			case '\'':
				endPos = findEndOfCharLiteral(nextPos + 1);
				if (endPos >= 0)
					return match(Token.Type.CHAR_LITERAL, nextPos, endPos);

				// An unterminated string yields a one-character UNKNOWN for the quote alone, so
				// lexing resumes right after it.
				return match(Token.Type.UNKNOWN, nextPos, nextPos + 1);

			case '"':
				// The first following double quote ends the name, and its content must pass the
				// identifier rules, so "my col" becomes UNKNOWN because of the space.
				endPos = sql.indexOf('"', nextPos + 1);
				if (endPos >= 0) {
					if (isValidIdentifier(nextPos + 1, endPos))
						return match(Token.Type.QUOTED, nextPos, endPos + 1);

					return match(Token.Type.UNKNOWN, nextPos, endPos + 1);
				}

				return match(Token.Type.UNKNOWN, nextPos, nextPos + 1);

			case '(':
				return match(Token.Type.LPAR, nextPos, nextPos + 1);

			case ')':
				return match(Token.Type.RPAR, nextPos, nextPos + 1);

			case ',':
				return match(Token.Type.COMMA, nextPos, nextPos + 1);
		}

		// Only whitespace, parentheses and commas end a word, so varchar(10) gives varchar, while
		// abc'd stays one word and later fails as UNKNOWN.
		endPos = findNextDelimiter();
		// Numbers are tested before keywords, so words such as -1.5 or .5 become NUMBER_LITERAL,
		// while a lone sign or dot does not.
		if (isNumberLiteral(nextPos, endPos))
			return match(Token.Type.NUMBER_LITERAL, nextPos, endPos);

		// Check helper keywords
		switch(ch) {
			// The first character only narrows the candidates; regionMatches needs the whole word
			// to equal the keyword, so ADDED or Alter_ fall through to the identifier check.
			case 'a':
			case 'A':
				if (regionMatches(nextPos, endPos, ADD_KW, true)) // Check ADD
					return match(Token.Type.ADD, nextPos, endPos);

				if (regionMatches(nextPos, endPos, ALTER_KW, true)) // Check ALTER
					return match(Token.Type.ALTER, nextPos, endPos);

				break;

			case 'b':
			case 'B':
				if (regionMatches(nextPos, endPos, BINARY_KW, true)) // Check BINARY
					return match(Token.Type.BINARY, nextPos, endPos);

				break;

			case 'c':
			case 'C':
				if (regionMatches(nextPos, endPos, CHAR_KW, true)) // Check CHAR
					return match(Token.Type.CHAR, nextPos, endPos);

				if (regionMatches(nextPos, endPos, COLUMN_KW, true)) // Check COLUMN
					return match(Token.Type.COLUMN, nextPos, endPos);

				if (regionMatches(nextPos, endPos, CREATE_KW, true)) // Check CREATE
					return match(Token.Type.CREATE, nextPos, endPos);
				break;

			case 'd':
			case 'D':
				if (regionMatches(nextPos, endPos, DATE_KW, true)) // Check DATE
					return match(Token.Type.DATE, nextPos, endPos);

				if (regionMatches(nextPos, endPos, DATETIME_KW, true)) // Check DATETIME
					return match(Token.Type.DATETIME, nextPos, endPos);

				if (regionMatches(nextPos, endPos, DEFAULT_KW, true)) // Check DEFAULT
					return match(Token.Type.DEFAULT, nextPos, endPos);

				if (regionMatches(nextPos, endPos, DROP_KW, true)) // Check DROP
					return match(Token.Type.DROP, nextPos, endPos);

				break;

			case 'f':
			case 'F':
				if (regionMatches(nextPos, endPos, FALSE_KW, true)) // Check FALSE
						return match(Token.Type.FALSE, nextPos, endPos);

				break;

			case 'i':
			case 'I':
				if (regionMatches(nextPos, endPos, IMAGE_KW, true)) // Check IMAGE
					return match(Token.Type.IMAGE, nextPos, endPos);

				if (regionMatches(nextPos, endPos, INDEX_KW, true)) // Check INDEX
					return match(Token.Type.INDEX, nextPos, endPos);

				break;

			case 'l':
			case 'L':
				if (regionMatches(nextPos, endPos, LOGICAL_KW, true)) // Check LOGICAL
					return match(Token.Type.LOGICAL, nextPos, endPos);

				break;

			case 'n':
			case 'N':
				if (regionMatches(nextPos, endPos, NCHAR_KW, true)) // Check NCHAR
					return match(Token.Type.NCHAR, nextPos, endPos);

				if (regionMatches(nextPos, endPos, NOT_KW, true)) // Check NOT
					return match(Token.Type.NOT, nextPos, endPos);

				if (regionMatches(nextPos, endPos, NULL_KW, true)) // Check NULL
					return match(Token.Type.NULL, nextPos, endPos);

				if (regionMatches(nextPos, endPos, NTEXT_KW, true)) // Check NTEXT
					return match(Token.Type.NTEXT, nextPos, endPos);

				if (regionMatches(nextPos, endPos, NUMERIC_KW, true)) // Check NUMERIC
					return match(Token.Type.NUMERIC, nextPos, endPos);

				if (regionMatches(nextPos, endPos, NOCASE_KW, true)) // Check NOCASE
					return match(Token.Type.NOCASE, nextPos, endPos);

				if (regionMatches(nextPos, endPos, NVARCHAR_KW, true)) // Check NVARCHAR
					return match(Token.Type.NVARCHAR, nextPos, endPos);

				break;

			case 'o':
			case 'O':
				if (regionMatches(nextPos, endPos, ON_KW, true)) // Check ON
					return match(Token.Type.ON, nextPos, endPos);

				break;

			case 'r':
			case 'R':
				if (regionMatches(nextPos, endPos, RENAME_KW, true)) // Check RENAME
					return match(Token.Type.RENAME, nextPos, endPos);

				if (regionMatches(nextPos, endPos, ROWVERSION_KW, true)) // Check ROWVERSION
					return match(Token.Type.ROWVERSION, nextPos, endPos);

				break;

			case 't':
			case 'T':
				if (regionMatches(nextPos, endPos, TABLE_KW, true)) // Check TABLE
					return match(Token.Type.TABLE, nextPos, endPos);

				if (regionMatches(nextPos, endPos, TEXT_KW, true)) // Check TEXT
					return match(Token.Type.TEXT, nextPos, endPos);

				if (regionMatches(nextPos, endPos, TO_KW, true)) // Check TO
					return match(Token.Type.TO, nextPos, endPos);

				if (regionMatches(nextPos, endPos, TRUE_KW, true)) // Check TRUE
					return match(Token.Type.TRUE, nextPos, endPos);

				break;

			case 'u':
			case 'U':
				if (regionMatches(nextPos, endPos, UNIQUE_KW, true)) // Check UNIQUE
					return match(Token.Type.UNIQUE, nextPos, endPos);

				break;

			case 'v':
			case 'V':
				if (regionMatches(nextPos, endPos, VARBINARY_KW, true)) // Check VARBINARY
					return match(Token.Type.VARBINARY, nextPos, endPos);

				if (regionMatches(nextPos, endPos, VARCHAR_KW, true)) // Check VARCHAR
					return match(Token.Type.VARCHAR, nextPos, endPos);

				break;
		}

		// Process as identifier
		if (isValidIdentifier(nextPos, endPos))
			return match(Token.Type.IDENTIFIER, nextPos, endPos);

		// Anything left, such as 1abc or a$b, is consumed up to the next delimiter as one UNKNOWN
		// token, so the parser sees one bad token rather than fragments.
		return match(Token.Type.UNKNOWN, nextPos, endPos);
	}

	/**
	 * Uses Character.isWhitespace, so tabs and line breaks separate tokens just like spaces.
	 */
	private void skipSpaces() {
		char ch;
		while (nextPos < sql.length()) {
			ch = sql.charAt(nextPos);
			if (!Character.isWhitespace(ch))
				break;

			nextPos++;
		}
	}

	/**
	 * Starts one past nextPos, so the current character always belongs to the word; returns
	 * sql.length() when the word runs to the end.
	 */
	private int findNextDelimiter() {
		if (nextPos == sql.length())
			return nextPos;

		int pos = nextPos + 1;
		while (pos < sql.length()) {
			if (isDelimiter(sql.charAt(pos)))
				break;

			pos++;
		}

		return pos;
	}

	/**
	 * Returns the index just past the closing quote, or -1 if there is none. A doubled quote
	 * counts as an escaped quote, so for 'it''s' the scan passes the inner pair and stops after
	 * the final quote; the token text keeps the doubled quotes as written.
	 */
	private int findEndOfCharLiteral(int startPos) {
		int pos = startPos;
		while (pos < sql.length()) {
			char ch = sql.charAt(pos);
			if (ch == '\'') { // End of literal?
				if (pos + 1 < sql.length() && sql.charAt(pos + 1) == '\'') {
					// Escaped single quote
					pos += 2;
					continue;
				}

				// Individual single quote -> Literal end
				return pos + 1;
			}

			pos++;
		}

		// No literal end found
		return -1;
	}

	/**
	 * Compares sql[startPos, endPos) with the whole keyword; unequal lengths fail at once, so a
	 * mere prefix never matches.
	 */
	private boolean regionMatches(int startPos, int endPos, String matchingString, boolean ignoreCase) {
		int len = endPos - startPos;
		if (len != matchingString.length())
			return false;

		// Check case sensitive
		if (!ignoreCase)
			return sql.substring(startPos, endPos).equals(matchingString);

		// Check case insensitive
		for (int i = 0; i < len; i++) {
			// Each character pair is tried exactly, then upper-cased, then lower-cased; since the
			// keyword constants are lower-case, Alter and ALTER both match alter.
			char chSql = sql.charAt(startPos + i);
			char chPtr = matchingString.charAt(i);

			// Case sensitive check
			if (chSql == chPtr)
				continue;

			// Case insensitive check
			chSql = Character.toUpperCase(chSql);
			chPtr = Character.toUpperCase(chPtr);
			if (chSql == chPtr)
				continue;

			// Now check in lower case
			chSql = Character.toLowerCase(chSql);
			chPtr = Character.toLowerCase(chPtr);
			if (chSql == chPtr)
				continue;

			// No hit!
			return false;
		}

		// Exact match
		return true;
	}

	/**
	 * The returned token covers [startPos, endPos), and scanning resumes at endPos.
	 */
	private Token match(Token.Type type, int startPos, int endPos) {
		nextPos = endPos;
		return new Token(type, startPos, endPos, sql);
	}

	/**
	 * Defines the characters that end an unquoted word; everything else, including quotes, braces,
	 * dots and signs, stays inside it.
	 */
	private static boolean isDelimiter(char ch) {
		if (Character.isWhitespace(ch))
			return true;

		switch(ch) {
			case '(':
			case ')':
			case ',':
				return true;
		}
		return false;
	}

	/**
	 * Checks if the substring starting with the character at startPos till the character
	 * before endPos is a valid identifier.
	 *
	 * @param startPos The starting position within the SQL string to consider
	 * @param endPos The end position within the SQL string to consider (not included)
	 * @return Returns {@code true} if a valid identifier, or
	 *     {@code false} otherwise.
	 */
	private boolean isValidIdentifier(int startPos, int endPos) {
		// An empty range, as for "" with nothing between the quotes, is not an identifier.
		if (endPos <= startPos)
			return false;

		// Character.isLetter accepts letters of any script, so accented or Cyrillic names pass,
		// while digits are limited to ASCII 0-9 by isDecimalDigit.
		char ch = sql.charAt(startPos);

		// Allow letters + '_'
		if (ch != '_' && !Character.isLetter(ch))
			return false;

		for (int pos = startPos + 1; pos < endPos; pos++) {
			ch = sql.charAt(pos);

			// Allow letters + '_' + decimal digits
			if (ch != '_' && !Character.isLetter(ch) && !isDecimalDigit(ch))
				return false;
		}

		return true;
	}

	/**
	 * Accepts an optional leading sign, ASCII digits and at most one dot, and needs at least one
	 * digit: 12, -3.5, 7. and .5 pass; +, ., 1.2.3 and 1e5 fail.
	 */
	private boolean isNumberLiteral(int startPos, int endPos) {
		int pos = startPos;

		char ch = sql.charAt(pos);
		if (ch == '-' || ch == '+')
			pos++;

		boolean decimalDigitFound = false;
		boolean decimalDotFound = false;
		while (pos < endPos) {
			ch = sql.charAt(pos);
			if (isDecimalDigit(ch)) {
				decimalDigitFound = true;
				pos++;
				continue;
			}

			if (ch == '.') {
				if (decimalDotFound)
					return false; // Only one decimal dot allowed

				decimalDotFound = true;
				pos++;
				continue;
			}

			return false;
		}

		return decimalDigitFound;

	}

	private boolean isHexDigits(int startPos, int endPos) {
		int pos = startPos;
		while (pos < endPos) {
			if (!isHexDigit(sql.charAt(pos)))
				return false;

			pos++;
		}

		return true;
	}

	/**
	 * Reads never pass the closing brace: the candidate ends at the first '}', and every check
	 * before the final one rejects that character, so the method returns false at or before it.
	 */
	private boolean isDateLiteral(int startPos, int endPos) { // Format {d'xxxx-xx-xx'}
		// Simplified literal check based on format constraints
		// - no check for valid number ranges (1..12, etc.)
		// - month and day may have one or two digits, the year needs four

		int i = startPos;
		if (sql.charAt(i) != '{')
			return false;

		// The prefix is case-sensitive, so {D'...'} is not a date literal and ends up UNKNOWN.
		if (sql.charAt(++i) != 'd')
			return false;

		if (sql.charAt(++i) != '\'')
			return false;

		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		if (!isDecimalDigit(sql.charAt(++i)))
			return false;

		if (sql.charAt(++i) != '-')
			return false;

		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		// When the second month digit is missing, stepping back makes the next ++i re-read the
		// same character as the dash, so both one- and two-digit months pass.
		if (!isDecimalDigit(sql.charAt(++i))) // Month
			i--; // Allow omitted zero

		if (sql.charAt(++i) != '-')
			return false;

		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		if (!isDecimalDigit(sql.charAt(++i))) // Day
			i--; // Allow omitted zero

		if (sql.charAt(++i) != '\'')
			return false;

		if (sql.charAt(++i) != '}')
			return false;

		return true;
	}

	/**
	 * Follows the scheme of isDateLiteral with a lower-case ts prefix, exactly one space between
	 * date and time, and two-digit hour, minute and second; fractional seconds are not accepted,
	 * so such a literal becomes UNKNOWN.
	 */
	private boolean isTimestampLiteral(int startPos, int endPos) { // Format {ts'xxxx-xx-xx xx:xx:xx'}
		// Simplified literal check based on format constraints
		// - no check for valid number ranges (1..12, etc.)
		// - month and day may have one or two digits, all other parts need their full width

		int i = startPos;
		if (sql.charAt(i) != '{')
			return false;

		if (sql.charAt(++i) != 't')
			return false;

		if (sql.charAt(++i) != 's')
			return false;

		if (sql.charAt(++i) != '\'')
			return false;

		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		if (!isDecimalDigit(sql.charAt(++i)))
			return false;

		if (sql.charAt(++i) != '-')
			return false;

		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		if (!isDecimalDigit(sql.charAt(++i))) // Month
			i--; // Allow omitted zero

		if (sql.charAt(++i) != '-')
			return false;

		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		if (!isDecimalDigit(sql.charAt(++i))) // Day
			i--; // Allow omitted zero

		if (sql.charAt(++i) != ' ')
			return false;

		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		if (!isDecimalDigit(sql.charAt(++i))) // Hour
			return false;

		if (sql.charAt(++i) != ':')
			return false;

		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		if (!isDecimalDigit(sql.charAt(++i))) // Minute
			return false;

		if (sql.charAt(++i) != ':')
			return false;

		if (!isDecimalDigit(sql.charAt(++i)))
			return false;
		if (!isDecimalDigit(sql.charAt(++i))) // Second
			return false;

		if (sql.charAt(++i) != '\'')
			return false;

		if (sql.charAt(++i) != '}')
			return false;

		return true;
	}

	/**
	 * ASCII digits only; unlike Character.isDigit, this rejects digits of other scripts.
	 */
	private static boolean isDecimalDigit(char ch) {
		return ch >= '0' && ch <= '9';
	}

	private static boolean isHexDigit(char ch) {
		return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
	}

}
