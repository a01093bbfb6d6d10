/*
 * Turns one DDL statement into a DdlCommand by recursive descent over a Lexer token stream. Each
 * boolean production checks the current token and returns false without consuming anything if the
 * statement does not start there; otherwise it commits, advances the lexer and throws SQLException
 * on any mismatch. All productions write into the single shared command, setting its code and
 * names and appending ColumnInfo entries. The entry point primes the lexer, tries the top-level
 * alternatives and then demands end of text, while static helpers validate DEFAULT literals and
 * derive their type, precision and scale.
 */
package com.e1c.dbeng.jdbc.internal.ddl.parser;

import com.e1c.dbeng.jdbc.internal.DbCollationMode;
import com.e1c.dbeng.jdbc.internal.DbType;
import com.e1c.dbeng.jdbc.internal.ddl.command.ColumnInfo;
import com.e1c.dbeng.jdbc.internal.ddl.command.DdlCommand;
import com.e1c.dbeng.jdbc.internal.ddl.command.Literal;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Objects;

/**
 * Recursive-descent parser that turns a DDL statement (CREATE, DROP, ALTER,
 * RENAME) into a {@link DdlCommand}.
 */
public class DdlParser {
	/**
	 * Looks only at the first token, so "DROP foo" returns true even though parse would reject it;
	 * null or empty input returns false without creating a lexer.
	 */
	public static final boolean isDdl(String sql) {
		if (sql == null || sql.isEmpty()) {
			return false;
		}

		Lexer lexer = new Lexer(sql);
		Token tok = lexer.next();
		
		switch (tok.getType()) {
			case CREATE:
			case DROP:
			case ALTER:
			case RENAME:
				return true;

			default:
				return false;
		}
	}

	/**
	 * A new parser is built per call because the command object accumulates state during parsing
	 * and must not be shared between statements.
	 */
	public static DdlCommand parse(String sql) throws SQLException {
		return new DdlParser(new Lexer(sql)).parse();
	}

	private final Lexer lexer;
	private final DdlCommand command;

	private DdlParser(Lexer lexer) {
		this.lexer = Objects.requireNonNull(lexer);
		this.command = new DdlCommand();
	}

	private DdlCommand parse() throws SQLException {
		// Primes current() with the first token; every production reads current() and expects it
		// to already be loaded.
		lexer.next();

		if (!ddlCommand()) {
			throwSyntaxError();
		}
		// Rejects trailing input after a complete statement, e.g. "DROP TABLE t x" fails here on
		// x.
		if (lexer.current().getType() != Token.Type.EOT) {
			throwSyntaxError();
		}

		return command;
	}

	private boolean ddlCommand() throws SQLException {
		// Each alternative is recognised by a distinct leading keyword, so the order does not
		// change which one succeeds; ALTER's own DROP COLUMN branch is only reached after ALTER
		// TABLE name.
		return	create() ||
				drop() ||
				renameTable() ||
				alterTable();
	}
	
	private boolean create() throws SQLException {
		if (lexer.current().getType() != Token.Type.CREATE) {
			return false;
		}
		lexer.next();
		
		// TABLE and UNIQUE/INDEX cannot both start here, so at most one branch consumes tokens; if
		// neither matches, CREATE is followed by something unsupported.
		if (!createTableRest() && !createIndexRest()) {
			throwSyntaxError();
		}
		
		return true;
	}
	
	private boolean createTableRest() throws SQLException {
		if (lexer.current().getType() != Token.Type.TABLE) {
			return false;
		}
		
		command.setCode(DdlCommand.Code.CREATE_TABLE);
		
		lexer.next();
		if (!lexer.current().isValidIdentifier()) {
			throwSyntaxError();
		}
		command.setTableName(lexer.current().getUnquotedText());
		
		lexer.next();
		if (lexer.current().getType() != Token.Type.LPAR) {
			throwSyntaxError();
		}
		lexer.next();
		
		// Requires at least one column: "CREATE TABLE t ()" fails because columnDefinition returns
		// false on RPAR, and a trailing comma fails the same way.
		while (true) {
			// Passing false means a DEFAULT clause is not recognised here; its token then falls to
			// the else branch below and raises a syntax error.
			if (!columnDefinition(false)) {
				throwSyntaxError();
			}
			if (lexer.current().getType() == Token.Type.RPAR) {
				lexer.next();
				break;
			} else if (lexer.current().getType() == Token.Type.COMMA) {
				lexer.next();
			} else {
				throwSyntaxError();
			}
		}
		
		return true;
	}
	
	private boolean createIndexRest() throws SQLException {
		// UNIQUE must be directly followed by INDEX, and setUnique is only reached on that path.
		if (lexer.current().getType() == Token.Type.UNIQUE) {
			if (lexer.next().getType() != Token.Type.INDEX) {
				throwSyntaxError();
			}
			
			command.setUnique(true);
		} else if (lexer.current().getType() != Token.Type.INDEX) {
			return false;
		}
		
		command.setCode(DdlCommand.Code.CREATE_INDEX);
		
		if (!lexer.next().isValidIdentifier()) {
			throwSyntaxError();
		}
		command.setIndexName(lexer.current().getUnquotedText());
		
		if (lexer.next().getType() != Token.Type.ON) {
			throwSyntaxError();
		}
		if (!lexer.next().isValidIdentifier()) {
			throwSyntaxError();
		}
		command.setTableName(lexer.current().getUnquotedText());
		
		if (lexer.next().getType() != Token.Type.LPAR) {
			throwSyntaxError();
		}
		lexer.next();
		
		while (true) {
			if (!indexedColumn()) {
				throwSyntaxError();
			}
			if (lexer.current().getType() == Token.Type.RPAR) {
				lexer.next();
				break;
			} else if (lexer.current().getType() == Token.Type.COMMA) {
				lexer.next();
			} else {
				throwSyntaxError();
			}
		}
		
		return true;
	}
	
	/**
	 * Each type branch leaves the lexer on the first token after the type specification, so the
	 * nullability and DEFAULT checks below see the right token. Lengths are read with
	 * Integer.valueOf, which throws NumberFormatException rather than SQLException for digit
	 * strings beyond int range.
	 */
	private boolean columnDefinition(boolean withDefault) throws SQLException {
		if (!lexer.current().isValidIdentifier()) {
			return false;
		}
		
		ColumnInfo col = new ColumnInfo();
		
		col.setName(lexer.current().getUnquotedText());
		lexer.next();
		
		Token.Type ttype = lexer.current().getType();
		if (ttype == Token.Type.NUMERIC) {
			col.setType(DbType.NUMERIC);
			
			if (lexer.next().getType() != Token.Type.LPAR) {
				throwSyntaxError();
			}
			if (!isUnsignedInt(lexer.next())) {
				throwSyntaxError();
			}
			col.setLength(Integer.valueOf(lexer.current().getText()));
			
			lexer.next();
			// Scale is optional: NUMERIC(10) sets length 10 and leaves scale unset, NUMERIC(10,2)
			// sets both.
			if (lexer.current().getType() == Token.Type.COMMA) {
				if (!isUnsignedInt(lexer.next())) {
					throwSyntaxError();
				}
				col.setScale(Integer.valueOf(lexer.current().getText()));
				lexer.next();
			}
			if (lexer.current().getType() != Token.Type.RPAR) {
				throwSyntaxError();
			}
			lexer.next();
		} else if (	ttype == Token.Type.CHAR ||
					ttype == Token.Type.VARCHAR ||
					ttype == Token.Type.NCHAR ||
					ttype == Token.Type.NVARCHAR) {
			col.setType(toDbType(ttype));
			
			if (lexer.next().getType() != Token.Type.LPAR) {
				throwSyntaxError();
			}
			if (!isUnsignedInt(lexer.next())) {
				throwSyntaxError();
			}
			col.setLength(Integer.valueOf(lexer.current().getText()));
			
			if (lexer.next().getType() != Token.Type.RPAR) {
				throwSyntaxError();
			}
			
			// NOCASE is accepted only after the closing parenthesis, as in VARCHAR(50) NOCASE.
			if (lexer.next().getType() == Token.Type.NOCASE) {
				col.setCollationMode(DbCollationMode.CASE_INSENSITIVE);
				lexer.next();
			}
		} else if (ttype == Token.Type.BINARY || ttype == Token.Type.VARBINARY) {
			col.setType(toDbType(ttype));
			
			if (lexer.next().getType() != Token.Type.LPAR) {
				throwSyntaxError();
			}
			if (!isUnsignedInt(lexer.next())) {
				throwSyntaxError();
			}
			col.setLength(Integer.valueOf(lexer.current().getText()));
			
			if (lexer.next().getType() != Token.Type.RPAR) {
				throwSyntaxError();
			}
			
			lexer.next();
		} else if (ttype == Token.Type.TEXT || ttype == Token.Type.NTEXT) {
			col.setType(toDbType(ttype));
			
			if (lexer.next().getType() == Token.Type.NOCASE) {
				col.setCollationMode(DbCollationMode.CASE_INSENSITIVE);
				lexer.next();
			}
		} else if (	ttype == Token.Type.IMAGE ||
					ttype == Token.Type.LOGICAL ||
					ttype == Token.Type.DATE ||
					ttype == Token.Type.DATETIME) {
			col.setType(toDbType(ttype));
			
			lexer.next();
		} else if (ttype == Token.Type.ROWVERSION) {
			col.setType(DbType.ROW_VERSION);
			lexer.next();
		} else {
			throwSyntaxError();
		}
		
		// NOT NULL sets nullable false and a bare NULL sets it true; with neither, the ColumnInfo
		// default is left as it is.
		if (lexer.current().getType() == Token.Type.NOT) {
			if (lexer.next().getType() != Token.Type.NULL) {
				throwSyntaxError();
			}
			col.setNullable(false);
			lexer.next();
		} else if (lexer.current().getType() == Token.Type.NULL) {
			col.setNullable(true);
			lexer.next();
		}
		
		// DEFAULT is only parsed when called from ADD COLUMN, and its value must be a single
		// literal token.
		if (withDefault && lexer.current().getType() == Token.Type.DEFAULT) {
			if (!lexer.next().isLiteral()) {
				throwSyntaxError();
			}
			col.setDefaultValue(createLiteral(lexer.current()));
			lexer.next();
		}
		
		// The column is appended only after its whole definition parsed; any earlier error throws,
		// and the command is then never returned.
		command.getColumns().add(col);
		return true;
	}
	
	/**
	 * Index columns are a name with an optional prefix length, e.g. name(10); no type is recorded.
	 */
	private boolean indexedColumn() throws SQLException {
		if (!lexer.current().isValidIdentifier()) {
			return false;
		}
		
		ColumnInfo col = new ColumnInfo();
		col.setName(lexer.current().getUnquotedText());
		
		if (lexer.next().getType() == Token.Type.LPAR) {
			if (!isUnsignedInt(lexer.next())) {
				throwSyntaxError();
			}
			col.setLength(Integer.parseInt(lexer.current().getText()));
			if (lexer.next().getType() != Token.Type.RPAR) {
				throwSyntaxError();
			}
			lexer.next();
		}
		
		command.getColumns().add(col);
		return true;
	}

	private boolean drop() throws SQLException {
		if (lexer.current().getType() != Token.Type.DROP) {
			return false;
		}
		lexer.next();
		
		if (!dropTableRest() && !dropIndexRest()) {
			throwSyntaxError();
		}
		
		return true;
	}
	
	private boolean dropTableRest() throws SQLException {
		if (lexer.current().getType() != Token.Type.TABLE) {
			return false;
		}
		
		command.setCode(DdlCommand.Code.DROP_TABLE);
		
		if (!lexer.next().isValidIdentifier()) {
			throwSyntaxError();
		}
		command.setTableName(lexer.current().getUnquotedText());
		
		lexer.next();
		return true;
	}
	
	private boolean dropIndexRest() throws SQLException {
		if (lexer.current().getType() != Token.Type.INDEX) {
			return false;
		}
		
		command.setCode(DdlCommand.Code.DROP_INDEX);
		
		if (!lexer.next().isValidIdentifier()) {
			throwSyntaxError();
		}
		command.setIndexName(lexer.current().getUnquotedText());
		
		if (lexer.next().getType() != Token.Type.ON) {
			throwSyntaxError();
		}
		if (!lexer.next().isValidIdentifier()) {
			throwSyntaxError();
		}
		command.setTableName(lexer.current().getUnquotedText());
		
		lexer.next();
		
		return true;
	}
	
	/**
	 * Sets no command code itself; addColumn or dropColumn sets it once the action keyword is
	 * seen.
	 */
	private boolean alterTable() throws SQLException {
		if (lexer.current().getType() != Token.Type.ALTER) {
			return false;
		}
		
		if (lexer.next().getType() != Token.Type.TABLE) {
			throwSyntaxError();
		}
		if (!lexer.next().isValidIdentifier()) {
			throwSyntaxError();
		}
		command.setTableName(lexer.current().getUnquotedText());
		
		lexer.next();
		// ADD and DROP are distinct tokens, so at most one branch applies; anything else after the
		// table name is a syntax error.
		if (!addColumn() && !dropColumn()) {
			throwSyntaxError();
		}
		
		return true;
	}

	private boolean renameTable() throws SQLException {
		if (lexer.current().getType() != Token.Type.RENAME) {
			return false;
		}
		
		if (lexer.next().getType() != Token.Type.TABLE) {
			throwSyntaxError();
		}

		command.setCode(DdlCommand.Code.RENAME_TABLE);

		if (!lexer.next().isValidIdentifier()) {
			throwSyntaxError();
		}
		command.setTableName(lexer.current().getUnquotedText());

		if (lexer.next().getType() != Token.Type.TO) {
			throwSyntaxError();
		}
		if (!lexer.next().isValidIdentifier()) {
			throwSyntaxError();
		}
		command.setNewName(lexer.current().getUnquotedText());

		lexer.next();

		return true;
	}
	
	private boolean addColumn() throws SQLException {
		if (lexer.current().getType() != Token.Type.ADD) {
			return false;
		}
		
		if (lexer.next().getType() != Token.Type.COLUMN) {
			throwSyntaxError();
		}
		
		command.setCode(DdlCommand.Code.ALTER_TABLE_ADD_COLUMN);
		
		lexer.next();
		
		// The list ends at the first token that is not a comma; whether that token is end of text
		// is checked back in parse.
		while (true) {
			if (!columnDefinition(true)) {
				throwSyntaxError();
			}
			if (lexer.current().getType() == Token.Type.COMMA) {
				lexer.next();
			} else {
				break;
			}
		}
		
		return true;
	}
	
	private boolean dropColumn() throws SQLException {
		if (lexer.current().getType() != Token.Type.DROP) {
			return false;
		}
		
		if (lexer.next().getType() != Token.Type.COLUMN) {
			throwSyntaxError();
		}
		
		command.setCode(DdlCommand.Code.ALTER_TABLE_DROP_COLUMN);
		
		// next() at the top of each pass skips COLUMN on the first pass and the comma on later
		// ones, so "DROP COLUMN a, b" adds a then b.
		while (true) {
			if (!lexer.next().isValidIdentifier()) {
				throwSyntaxError();
			}
			
			ColumnInfo column = new ColumnInfo();
			column.setName(lexer.current().getUnquotedText());
			command.getColumns().add(column);
			
			if (lexer.next().getType() != Token.Type.COMMA) {
				break;
			}
		}
		
		return true;
	}

	/**
	 * Always throws; the message quotes the current token's text so the failing position is
	 * visible.
	 */
	private void throwSyntaxError() throws SQLException {
		throw new SQLException(String.format("Wrong syntax at '%s'", lexer.current().getText()));
	}

	/**
	 * Only called with the type tokens tested in columnDefinition, so the default branch is not
	 * reached from this class.
	 */
	private static DbType toDbType(Token.Type ttype) {
		switch (ttype) {
			case NUMERIC:
				return DbType.NUMERIC;

			case CHAR:
				return DbType.CHAR;

			case NCHAR:
				return DbType.NCHAR;
				
			case BINARY:
				return DbType.BINARY;

			case VARCHAR:
				return DbType.VARCHAR;

			case NVARCHAR:
				return DbType.NVARCHAR;

			case VARBINARY:
				return DbType.VARBINARY;

			case TEXT:
				return DbType.TEXT;

			case NTEXT:
				return DbType.NTEXT;

			case IMAGE:
				return DbType.IMAGE;

			case LOGICAL:
				return DbType.LOGICAL;

			case DATE:
				return DbType.DATE;

			case DATETIME:
				return DbType.DATE_TIME;

			case ROWVERSION:
				return DbType.ROW_VERSION;

			default:
				throw new IllegalArgumentException();
		}
	}

	private static boolean isUnsignedInt(Token tok) {
		if (tok.getType() != Token.Type.NUMBER_LITERAL) {
			return false;
		}
		return isUnsignedInt(tok.getText());
	}

	/**
	 * Checks ASCII digits only, so a sign or decimal point fails; an empty string passes because
	 * the loop never runs.
	 */
	private static boolean isUnsignedInt(String str) {
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch < '0' || ch > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Derives precision and scale for numeric literals: "-12.345" gives sign 1 and dot 3, so
	 * precision 7-1-1=5 and scale 7-3-1=3; "42" gives precision 2, scale 0. NULL yields a literal
	 * with no type.
	 */
	private static Literal createLiteral(Token token) throws SQLException {
		switch (token.getType()) {
			case NUMBER_LITERAL: {
				String literal = token.getText();
				int sign = literal.charAt(0) == '-' || literal.charAt(0) == '+' ? 1 : 0;
				int dot = literal.indexOf('.', sign);
				
				if (dot < 0) {
					return new Literal(literal, DbType.NUMERIC, literal.length() - sign, 0);
				} else {
					return new Literal(literal, DbType.NUMERIC, literal.length() - sign - 1, literal.length() - dot - 1);
				}
			}
				
			case CHAR_LITERAL:
				return new Literal(token.getText(), DbType.CHAR, getCharLiteralLength(token.getText(), 0), 0);

			case NCHAR_LITERAL:
				return new Literal(token.getText(), DbType.NCHAR, getCharLiteralLength(token.getText(), 1), 0);

			case HEX_LITERAL:
				return new Literal(token.getText(), DbType.BINARY, getHexLiteralLength(token.getText()), 0);

			case TRUE:
			case FALSE:
				return new Literal(token.getText(), DbType.LOGICAL, 0, 0);

			case DATE_LITERAL:
				return new Literal(checkDateLiteral(token.getText()), DbType.DATE, 0, 0);

			case TIMESTAMP_LITERAL:
				return new Literal(checkTimestampLiteral(token.getText()), DbType.DATE_TIME, 0, 0);

			case NULL:
				return new Literal(token.getText(), null, 0, 0);

			default:
				throw new AssertionError();
		}
	}

	/**
	 * startIdx is 0 for '...' and 1 for N'...'. Fast path: if the first quote after the opening
	 * one is the last character, there are no escapes, so 'abc' gives 5-2-0=3. Otherwise doubled
	 * quotes count as one character: 'it''s' gives 4.
	 */
	private static int getCharLiteralLength(String literal, int startIdx) {
		if (literal.indexOf('\'', startIdx + 1) == literal.length() - 1) {
			return literal.length() - 2 - startIdx;
		}
		
		int i = startIdx + 1, end = literal.length() - 1, len = 0;
		while (i < end) {
			char ch = literal.charAt(i);
			if (ch == '\'') {
				if (i + 1 >= end || literal.charAt(i + 1) != '\'') {
					throw new AssertionError();
				}
				i += 2;
				len++;
			} else {
				i++;
				len++;
			}
		}
		
		return len;
	}

	/**
	 * Treats two characters of the token as non-digit framing and every two remaining characters
	 * as one byte, so a ten-character token gives 4.
	 */
	private static int getHexLiteralLength(String literal) {
		return (literal.length() - 2) / 2;
	}

	/**
	 * Strips three leading and two trailing characters before parsing; non-lenient mode rejects
	 * out-of-range fields such as month 13, and the unchanged literal is returned on success.
	 */
	private static String checkDateLiteral(String literal) throws SQLException {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-M-d");
		fmt.setLenient(false);

		try {
			fmt.parse(literal.substring(3, literal.length() - 2));
		} catch (ParseException e) {
			throw new SQLException(String.format("Invalid date literal %s.", literal));
		}

		return literal;
	}

	/**
	 * Same check as for dates but strips four leading characters and also requires a 24-hour time
	 * with seconds.
	 */
	private static String checkTimestampLiteral(String literal) throws SQLException {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
		fmt.setLenient(false);

		try {
			fmt.parse(literal.substring(4, literal.length() - 2));
		} catch (ParseException e) {
			throw new SQLException(String.format("Invalid timestamp literal %s.", literal));
		}

		return literal;
	}

}
