/*
 * Adds columns to an existing table by rebuilding it. prepareActions validates the new columns and
 * then queues four kinds of step: create a copy table defined as the old one plus the new columns,
 * copy the rows with each new column taking its default literal or null, recreate each existing
 * index on the copy, and finally drop the original and rename the copy to its name. Only the
 * queuing happens here; the actions are run by DdlExecutor.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import static com._1c.dbeng8.gate.Dbeng8Gate.*;

import com.e1c.dbeng.jdbc.internal.DbCollationMode;
import com.e1c.dbeng.jdbc.internal.DbType;
import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;
import com.e1c.dbeng.jdbc.internal.ddl.command.ColumnInfo;
import com.e1c.dbeng.jdbc.internal.ddl.command.DdlCommand;
import com.e1c.dbeng.jdbc.internal.util.CaseInsensitiveString;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AlterTableAddColumnExecutor extends DdlExecutor {

	public AlterTableAddColumnExecutor(DdlCommand command, Dbeng8Connection conn) {
		super(command, conn);
	}

	@Override
	protected void prepareActions() throws SQLException {
		String tableName = command.getTableName();
		long table8 = connection.checkTableExists(tableName);
		checkAddedColumns(table8);
		
		// The table is rebuilt under a temporary name and then replaces the original one
		String newTableName = tableName + "____new";
		getRevertableActions().add(new AddTableAction(connection,
				prepareNewTableInitStr(newTableName, table8)));
		getRevertableActions().add(new CopyTableAction(connection, tableName,
				newTableName, prepareCopyValues(table8)));
		// Index init strings are reused unchanged, since adding columns leaves the indexed ones in
		// place.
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
	 * Each added column must be absent from the table and appear once in the list, compared
	 * case-insensitively, so "Qty" and "QTY" together fail; ExecutorUtil then checks its
	 * definition.
	 */
	private void checkAddedColumns(long table8) throws SQLException {
		Set<CaseInsensitiveString> names = new HashSet<CaseInsensitiveString>();
		for (ColumnInfo column : command.getColumns()) {
			connection.checkColumnNotExists(table8, column.getName());
			if (!names.add(new CaseInsensitiveString(column.getName())))
				throw new SQLException(String.format(
						"Column name '%s' is not uniuqe.", column.getName()
				));
			ExecutorUtil.checkAddedColumn(column, true);
		}
	}

	private String prepareNewTableInitStr(String newTableName, long table8) {
		String initStr = table8_initString(getContext(), table8);
		StringBuilder sb = new StringBuilder(newTableName);
		int fldListStart = initStr.indexOf('(');
		// The new columns are spliced in before the character at fldListEnd, which the tail
		// substring restores: with the closing ')' there, "T(a X)" becomes "T____new(a X,c Y)".
		int fldListEnd = ExecutorUtil.findClosingPar(initStr, fldListStart);
		sb.append(initStr.substring(fldListStart, fldListEnd));
		for (ColumnInfo column : command.getColumns()) {
			sb.append(',');
			appendColumn(sb, column);
		}
		sb.append(initStr.substring(fldListEnd));
		return sb.toString();
	}

	private void appendColumn(StringBuilder sb, ColumnInfo col) {
		sb.append(col.getName());
		sb.append(' ');
		sb.append(col.getType().getTypeName());
		if (col.getLength() != null) {
			sb.append('(');
			sb.append(col.getLength().toString());
			if (col.getScale() != null) {
				sb.append(',');
				sb.append(col.getScale().toString());
			}
			sb.append(')');
		}
		if (col.getCollationMode() == DbCollationMode.CASE_INSENSITIVE) {
			sb.append(' ').append("nocase");
		}
		// TRUE adds "null", FALSE adds nothing, and an unset value adds "null" for every type
		// except ROW_VERSION.
		if (col.getNullable() == Boolean.TRUE
				|| (col.getNullable() == null && col.getType() != DbType.ROW_VERSION)) {
			sb.append(' ').append("null");
		}		
	}

	private String[] prepareCopyValues(long table8) {
		int fldCount = table8_getFieldCount(getContext(), table8);
		List<ColumnInfo> columns = command.getColumns();
		String[] result = new String[fldCount + columns.size()];
		for (int i = 0; i < fldCount; i++) {
			result[i] = "@" + i;
		}
		for (int i = 0; i < columns.size(); ++i) {
			ColumnInfo column = columns.get(i);
			result[fldCount + i] = column.getDefaultValue() != null
								? column.getDefaultValue().getLiteral() : "null";
		}
		return result;
	}
}
