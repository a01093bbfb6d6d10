/*
 * Static helpers for DDL executors: finding a matching parenthesis, formatting a column type for
 * messages, and validating a column before it is added. checkAddedColumn checks type rules and,
 * when asked, the default value. The default-value checks go in order: rowversion may have no
 * default, a not-null column needs a non-null default, the default's type family must match the
 * column, and the value must fit the column's length or precision.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com.e1c.dbeng.jdbc.internal.DbType;
import com.e1c.dbeng.jdbc.internal.ddl.command.ColumnInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;

public final class ExecutorUtil {
	
	/**
	 * startPos must point at '(' or IllegalArgumentException is thrown; nesting is counted, so for
	 * "f(a(b))" and startPos 1 the result is 6, and -1 means no match.
	 */
	public static int findClosingPar(String initStr, int startPos) {
		if (initStr.charAt(startPos) != '(') {
			throw new IllegalArgumentException();
		}
		
		int level = 1;
		for (int i = startPos + 1; i < initStr.length(); i++) {
			char ch = initStr.charAt(i);
			if (ch == '(') {
				level++;
			} else if (ch == ')' && --level == 0) {
				return i;
			}
		}
		
		return -1;
	}
	
	public static String getPrintableColumnType(ColumnInfo column) {
		switch (column.getType()) {
		case NUMERIC:
		case CHAR:
		case NCHAR:
		case BINARY:
		case VARCHAR:
		case NVARCHAR:
		case VARBINARY:
			// A null length falls through to the default branch and prints the bare type name.
			if (column.getLength() != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(column.getType().getTypeName());
				sb.append('(');
				sb.append(column.getLength());
				// A zero or null scale is omitted, so NUMERIC with length 10 and scale 2 prints
				// with "(10,2)" but with scale 0 prints with "(10)".
				if (column.getType() == DbType.NUMERIC && column.getScale() != null
						&& column.getScale() != 0) {
					sb.append(',');
					sb.append(column.getScale());
				}
				sb.append(')');
				return sb.toString();
			}
		default:
			return column.getType().getTypeName();
		}
	}
	
	public static void checkAddedColumn(ColumnInfo column, boolean checkDefaultValue) throws SQLException {
		checkColumnType(column);
		if (checkDefaultValue) {
			checkColumnDefaultValue(column);
		}
	}
	
	private static void checkColumnType(ColumnInfo column) throws SQLException {
		DbType ctype = column.getType();
		if (ctype == DbType.NUMERIC) {
			// A null scale skips the check; a scale above the length, such as 5 for length 3, is
			// rejected.
			if (column.getScale() != null && column.getScale() > column.getLength()) {
				throw new SQLException(String.format("The scale (%s) for column '%s' must be within the range 0..%s.", column.getScale(), column.getName(), column.getLength()));
			}
		} else if (ctype == DbType.ROW_VERSION) {
			// Only an explicit TRUE is rejected; a null flag passes and is later read as not
			// nullable.
			if (column.getNullable() == Boolean.TRUE) {
				throw new SQLException(String.format("Column '%s' of type 'rowversion' may not be nullable.", column.getName()));
			}
		}
	}
	
	private static void checkColumnDefaultValue(ColumnInfo column) throws SQLException {
		// Rowversion columns get no further default checks after this branch returns.
		if (column.getType() == DbType.ROW_VERSION) {
			if (column.getDefaultValue() != null) {
				throw new SQLException(String.format("Column '%s' of type 'rowversion' may not have default value.", column.getName()));
			}
			return;
		}
		
		if (!isColumnNullable(column)) {
			if (column.getDefaultValue() == null) {
				throw new SQLException(String.format("The not null column '%s' must have a default value.", column.getName()));
			} else if (column.getDefaultValue().getType() == null) {
				throw new SQLException(String.format("The value null can't be assigned to the not null column '%s'.", column.getName()));
			}
		}
		
		// A null literal on a nullable column skips the type and fit checks.
		if (column.getDefaultValue() != null && column.getDefaultValue().getType() != null) {
			if (!isDefaultValueTypeAssignable(column.getType(), column.getDefaultValue().getType())) {
				throw new SQLException(String.format("The value %s of type '%s' can't be assigned to the column '%s' of type '%s'.",
						column.getDefaultValue().getLiteral(), column.getDefaultValue().getType().getTypeName(), column.getName(), column.getType().getTypeName()));
			}
			if (!isDefaultValueCanFit(column)) {
				throw new SQLException(String.format("The value %s can't fit into the column '%s' of type '%s'.",
						column.getDefaultValue().getLiteral(), column.getName(), getPrintableColumnType(column)));
			}
		}
	}
	
	private static boolean isColumnNullable(ColumnInfo column) {
		// An explicit flag wins; otherwise only rowversion counts as not nullable.
		if (column.getNullable() != null) {
			return column.getNullable();
		}
		return (column.getType() != DbType.ROW_VERSION);
	}
	
	/**
	 * Default literals arrive as CHAR, NCHAR or BINARY, so each family accepts only that base
	 * type; any other target type, such as rowversion, accepts nothing.
	 */
	private static boolean isDefaultValueTypeAssignable(DbType targetType, DbType sourceType) {
		// Fixed-length and variable-length (char, binary) types are interchangeable
		switch (targetType) {
		case NUMERIC:
			return sourceType == DbType.NUMERIC;
		case CHAR:
		case VARCHAR:
		case TEXT:
			return sourceType == DbType.CHAR;
		case NCHAR:
		case NVARCHAR:
		case NTEXT:
			return sourceType == DbType.NCHAR;
		case BINARY:
		case VARBINARY:
		case IMAGE:
			return sourceType == DbType.BINARY;
		case LOGICAL:
			return sourceType == DbType.LOGICAL;
		case DATE:
			return sourceType == DbType.DATE;
		case DATE_TIME:
			return sourceType == DbType.DATE_TIME;
		default:
			return false;
		}
	}
	
	private static boolean isDefaultValueCanFit(ColumnInfo column) {
		switch (column.getType()) {
		case NUMERIC:
			int targetScale = (column.getScale() != null) ? column.getScale() : 0;
			int targetIntPart = column.getLength() - targetScale;
			int sourceScale = column.getDefaultValue().getScale();
			int sourceIntPart = column.getDefaultValue().getLength() - sourceScale;
			
			// Fewer integer digits in the column than in the literal can never fit, whatever the
			// scale.
			if (targetIntPart < sourceIntPart) {
				return false;
			}
			if (targetIntPart == sourceIntPart) {
				// Rounding can carry into a new digit: 99.96 into NUMERIC(3,1) rounds HALF_UP to
				// 100.0, whose precision 4 minus scale 1 gives 3 integer digits, more than 2, so
				// it fails.
				if (targetScale < sourceScale) {
					// Precision loss. Need to round and test the precision again
					BigDecimal val = new BigDecimal(column.getDefaultValue().getLiteral());
					val = val.setScale(targetScale, RoundingMode.HALF_UP);
					
					if (val.precision() - val.scale() > targetIntPart) {
						return false;
					}
				}
			}
			return true;
		case CHAR:
		case NCHAR:
		case BINARY:
		case VARCHAR:
		case NVARCHAR:
		case VARBINARY:
			// Fixed and variable types compare the literal's length against the declared length.
			return (column.getLength() >= column.getDefaultValue().getLength());
		case TEXT:
		case NTEXT:
		case IMAGE:
		case LOGICAL:
		case DATE:
		case DATE_TIME:
			// These types have no size limit checked here, so any assignable default fits.
			return true;
		default:
			return false;
		}
	}
	
}
