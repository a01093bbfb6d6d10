/*
 * Drops columns from an existing table by rebuilding it without them. It first checks that every
 * named column exists, that none belongs to an index and that at least one column remains. It then
 * queues, in the same order as for adding columns, creation of a copy table defined from the
 * surviving fields' metadata plus the original table options, a copy of the surviving fields'
 * values, recreation of each index, and finally dropping the original and renaming the copy.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import static com._1c.dbeng8.gate.Dbeng8Gate.*;

import com.e1c.dbeng.jdbc.internal.DbCollationMode;
import com.e1c.dbeng.jdbc.internal.DbType;
import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;
import com.e1c.dbeng.jdbc.internal.ddl.command.ColumnInfo;
import com.e1c.dbeng.jdbc.internal.ddl.command.DdlCommand;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AlterTableDropColumnExecutor extends DdlExecutor {

	public AlterTableDropColumnExecutor(DdlCommand command, Dbeng8Connection conn) {
		super(command, conn);
	}

	@Override
	protected void prepareActions() throws SQLException {
		String tableName = command.getTableName();
		long table8 = connection.checkTableExists(tableName);
		Set<Long> droppedFields8 = checkDroppedColumns(table8);
		
		// The table is rebuilt under a temporary name and then replaces the original one
		String newTableName = tableName + "____new";
		getRevertableActions().add(new AddTableAction(connection,
				prepareNewTableInitStr(newTableName, table8, droppedFields8)));
		getRevertableActions().add(new CopyTableAction(connection, tableName,
				newTableName, prepareCopyValues(table8, droppedFields8)));
		// Each index is recreated from its own init string unchanged, which works because
		// checkColumnNotIndexed rejected any dropped column that an index uses.
		int idxCount = table8_getIndexCount(getContext(), table8);
		for (int i = 0; i < idxCount; ++i) {
			long index8 = table8_getIndex(getContext(), table8, i);
			String idxInitStr = index8_initString(getContext(), index8);
			getRevertableActions().add(new AddIndexAction(connection,
					newTableName, idxInitStr));
		}
		getFinalActions().add(new DropTableAction(connection, tableName));
		getFinalActions().add(new RenameTableAction(connection, newTableName,
				tableName));				
	}

	/**
	 * Field handles go into a set, so naming a column twice drops it once. Example: a 3-field
	 * table with all 3 columns named gives a set of size 3 and is rejected.
	 */
	private Set<Long> checkDroppedColumns(long table8) throws SQLException {
		Set<Long> result = new HashSet<Long>();
		for (ColumnInfo column : command.getColumns()) {
			long field8 = connection.checkColumnExists(table8, column.getName());
			checkColumnNotIndexed(table8, field8, column.getName());
			result.add(field8);
		}
		int fldCount = table8_getFieldCount(getContext(), table8);
		if (fldCount == result.size()) {
			String tableName = table8_getName(getContext(), table8);
			throw new SQLException(String.format("Cannot drop all columns in table '%s'.", tableName));
		}
		return result;
	}

	/**
	 * Walks every field of every index and fails on the first index containing the field,
	 * comparing handles rather than names.
	 */
	private void checkColumnNotIndexed(long table8, long field8, String columnName) throws SQLException {
		int indexCount = table8_getIndexCount(getContext(), table8);
		for (int i = 0; i < indexCount; ++i) {
			long index8 = table8_getIndex(getContext(), table8, i);
			int fieldCount = index8_getFieldCount(getContext(), index8);
			for (int j = 0; j < fieldCount; ++j) {
				long indexedField8 = index8_getField(getContext(), index8, j);
				if (indexedField8 == field8) {
					String indexName = index8_getName(getContext(), index8);
					throw new SQLException(String.format("Column '%s' participates in index '%s'.",
							columnName, indexName
					));
				}
			}
		}
	}

	/**
	 * Unlike the add-column case, field definitions are rebuilt from metadata rather than cut from
	 * the old init string, because the dropped fields must be left out; only the text after the
	 * field list is taken from the old string.
	 */
	private String prepareNewTableInitStr(String newTableName, long table8, Set<Long> droppedFields8) {
		StringBuilder sb = new StringBuilder(newTableName);
		sb.append('(');
		
		int fldCount = table8_getFieldCount(getContext(), table8);
		boolean first = true;
		for (int i = 0; i < fldCount; ++i) {
			long field8 = table8_getField(getContext(), table8, i);
			if (!droppedFields8.contains(field8)) {
				if (first)
					first = false;
				else
					sb.append(',');
				appendFieldInitStr(sb, table8, i);
			}
		}
		sb.append(')');
		sb.append(getOptions(table8));
		return sb.toString();
	}

	private String appendFieldInitStr(StringBuilder sb, long table8, int fldPos) {
		long field8 = table8_getField(getContext(), table8, fldPos);
		sb.append(field8_getName(getContext(), field8));
		sb.append(' ');
		DbType type = DbType.fromValue(field8_getType(getContext(), field8));
		sb.append(type.getTypeName());
		// NUMERIC gets its length and, only when positive, its scale: length 10 with scale 0
		// yields "(10)", and with scale 2 yields "(10,2)".
		if (type == DbType.NUMERIC) {
			sb.append('(');
			int length = field8_getLength(getContext(), field8);
			sb.append(length);
			int scale = field8_getScale(getContext(), field8);
			if (scale > 0) {
				sb.append(',');
				sb.append(scale);
			}
			sb.append(')');
		} else if (type == DbType.CHAR
				|| type == DbType.NCHAR
				|| type == DbType.VARCHAR
				|| type == DbType.NVARCHAR
				|| type == DbType.BINARY
				|| type == DbType.VARBINARY) {
			sb.append('(');
			sb.append(field8_getLength(getContext(), field8));
			sb.append(')');
			// Only the four character types carry a collation; the binary types get just the
			// length.
			if (type == DbType.CHAR
					|| type == DbType.NCHAR
					|| type == DbType.VARCHAR
					|| type == DbType.NVARCHAR) {
				DbCollationMode collationMode = DbCollationMode.fromValue(
							field8_getCollationMode(getContext(), field8));
				if (collationMode == DbCollationMode.CASE_INSENSITIVE) {
					sb.append(" nocase");
				}
			}
		} else if ((type == DbType.TEXT || type == DbType.NTEXT) && DbCollationMode.fromValue(
				field8_getCollationMode(getContext(), field8)) == DbCollationMode.CASE_INSENSITIVE) {
			// TEXT and NTEXT have no length clause but can still be case-insensitive.
			sb.append(" nocase");
		}
		if (field8_isNullable(getContext(), field8)) {
			sb.append(" null");
		}
		return sb.toString();		
	}

	private String[] prepareCopyValues(long table8, Set<Long> droppedFields8) {
		int fldCount = table8_getFieldCount(getContext(), table8);
		List<String> result = new ArrayList<String>(fldCount - 1);
		for (int i = 0; i < fldCount; i++) {
			long field8 = table8_getField(getContext(), table8, i);
			if (!droppedFields8.contains(field8))
				result.add("@" + i);
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Returns the text after the field list's closing parenthesis, or "" when nothing follows it,
	 * as for an init string ending in ")".
	 */
	private String getOptions(long table8) {
		String initStr = table8_initString(getContext(), table8);
		int fldListStart = initStr.indexOf('(');
		int fldListEnd = ExecutorUtil.findClosingPar(initStr, fldListStart);
		if (fldListEnd > 0 && fldListEnd + 1 < initStr.length())
			return initStr.substring(fldListEnd + 1);
		else
			return "";
	}
}
