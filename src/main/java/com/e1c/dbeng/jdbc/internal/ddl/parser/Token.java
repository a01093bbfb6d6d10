/*
 * Holds one lexer result: its Type and the half-open span [startPos, endPos) in the source string,
 * whose text is cut out on first request and then cached. Type carries two flags per kind that
 * tell a parser whether the token may serve as a name and whether it denotes a literal value.
 */
package com.e1c.dbeng.jdbc.internal.ddl.parser;

public class Token {

	/**
	 * The flags read (validIdentifier, literal): helper keywords, IDENTIFIER and QUOTED may serve
	 * as names, data-type keywords may not, and NULL, TRUE and FALSE count as both.
	 */
	public enum Type {
		// Elementary SQL Tokens
		EOT(false, false),

		// Code helpers words
		CREATE(true, false), ALTER(true, false), ADD(true, false), DROP(true, false),
		RENAME(true, false), TABLE(true, false), INDEX(true, false),
		UNIQUE(true, false), COLUMN(true, false), ON(true, false),
		TO(true, false), NOT(true, false), NULL(true, true),
		TRUE(true, true), FALSE(true, true), NOCASE(true, false), DEFAULT(true, false),

		// Data types
		NUMERIC(false, false), CHAR(false, false), NCHAR(false, false),
		BINARY(false, false), VARCHAR(false, false), NVARCHAR(false, false),
		VARBINARY(false, false), TEXT(false, false), NTEXT(false, false),
		IMAGE(false, false), LOGICAL(false, false), DATE(false, false),
		DATETIME(false, false), ROWVERSION(false, false),

		// User defined elements
		IDENTIFIER(true, false),
		QUOTED(true, false), // Quoted identifier

		// Adjusting characters
		LPAR(false, false), RPAR(false, false), COMMA(false, false),

		// Literal values
		NUMBER_LITERAL(false, true), CHAR_LITERAL(false, true), NCHAR_LITERAL(false, true),
		HEX_LITERAL(false, true), DATE_LITERAL(false, true), TIMESTAMP_LITERAL(false, true),

		// Any characters not in the above list
		UNKNOWN(false, false);
	
		private final boolean validIdentifier;
		
		private final boolean literal;

		private Type(boolean validIdentifier, boolean literal) {
			this.validIdentifier = validIdentifier;
			this.literal = literal;
		}

		public boolean isValidIdentifier() {
			return validIdentifier;
		}

		public boolean isLiteral() {
			return literal;
		}

	}

	private final Type type;

	private final int startPos;

	private final int endPos;

	private final String sql;

	private String text; // Cached resolved original text

	public Token(Type type, int startPos, int endPos, String sql) {
		this.type = type;
		this.startPos = startPos;
		this.endPos = endPos;
		this.sql = sql;
	}

	public Type getType() {
		return type;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	/**
	 * The substring is built on the first call only; an EOT token gives the empty string.
	 */
	public String getText() {
		if (text == null)
			text = sql.substring(startPos, endPos);

		return text;
	}

	/**
	 * For QUOTED tokens the first and last characters are dropped, so "Name" gives Name; other
	 * types, including CHAR_LITERAL, keep their text unchanged.
	 */
	public String getUnquotedText() {
		String txt = getText();
		if (type == Type.QUOTED)
			return txt.substring(1, txt.length() - 1);

		return txt;
	}

	public boolean isValidIdentifier() {
		return type.isValidIdentifier();
	}

	public boolean isLiteral() {
		return type.isLiteral();
	}

}
