/*
 * Creates a table: it checks that the name is free, checks each column definition, and queues one
 * AddTableAction with an init string built from the command's columns.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com.e1c.dbeng.jdbc.internal.DbCollationMode;
import com.e1c.dbeng.jdbc.internal.DbType;
import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;
import com.e1c.dbeng.jdbc.internal.ddl.command.ColumnInfo;
import com.e1c.dbeng.jdbc.internal.ddl.command.DdlCommand;
import com.e1c.dbeng.jdbc.internal.util.CaseInsensitiveString;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public final class CreateTableExecutor extends DdlExecutor {
	public CreateTableExecutor(DdlCommand command, Dbeng8Connection connection) {
		super(command, connection);
	}

	@Override
	protected void prepareActions() throws SQLException {
		connection.checkTableNotExists(command.getTableName());
		checkAddedColumns();
		getFinalActions().add(new AddTableAction(connection, prepareInitStr()));		
	}

	/**
	 * Names are compared case-insensitively, so "Id" and "ID" together fail; the false flag passed
	 * to checkAddedColumn differs from the true passed when columns are added to an existing
	 * table.
	 */
	private void checkAddedColumns() throws SQLException {
		Set<CaseInsensitiveString> names = new HashSet<CaseInsensitiveString>();
		for (ColumnInfo column : command.getColumns()) {
			if (!names.add(new CaseInsensitiveString(column.getName())))
				throw new SQLException(String.format(
						"Column name '%s' is not uniuqe.", column.getName()
				));
			ExecutorUtil.checkAddedColumn(column, false);
		}
	}

	/**
	 * Columns are joined with ", " inside one pair of parentheses after the table name, as in "T(a
	 * <def>, b <def>)".
	 */
	private String prepareInitStr() {
		StringBuilder sb = new StringBuilder(command.getTableName());
		sb.append('(');
		boolean first = true;
		for (ColumnInfo col : command.getColumns()) {
			if (first)
				first = false;
			else
				sb.append(", ");
			appendColumn(sb, col);
		}
		sb.append(')');
		return sb.toString();
	}
	
	private void appendColumn(StringBuilder sb, ColumnInfo col) {
		sb.append(col.getName());
		sb.append(' ');
		sb.append(col.getType().getTypeName());
		// Scale is written only together with a length, so length 10 and scale 2 give "(10,2)",
		// while a scale without a length is dropped.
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
		// Unset nullability means nullable except for ROW_VERSION columns; an explicit FALSE
		// writes nothing.
		if (col.getNullable() == Boolean.TRUE
				|| (col.getNullable() == null && col.getType() != DbType.ROW_VERSION)) {
			sb.append(' ').append("null");
		}
	}
}
