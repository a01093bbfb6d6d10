/*
 * Creates one index. It checks that the table exists, that the index name is free and that every
 * listed column is valid, then queues a single AddIndexAction whose init string is built from the
 * command. Nothing is queued as revertable, so the index add is the only step.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import static com._1c.dbeng8.gate.Dbeng8Gate.*;

import com.e1c.dbeng.jdbc.internal.DbType;
import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;
import com.e1c.dbeng.jdbc.internal.ddl.command.ColumnInfo;
import com.e1c.dbeng.jdbc.internal.ddl.command.DdlCommand;
import com.e1c.dbeng.jdbc.internal.util.CaseInsensitiveString;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class CreateIndexExecutor extends DdlExecutor {
	public CreateIndexExecutor(DdlCommand command, Dbeng8Connection connection) {
		super(command, connection);
	}

	@Override
	protected void prepareActions() throws SQLException {
		long table8 = connection.checkTableExists(command.getTableName());
		connection.checkIndexNotExists(table8, command.getIndexName());
		checkIndexedColumns(table8);
		getFinalActions().add(new AddIndexAction(connection,
				command.getTableName(), prepareInitStr()));
	}
	
	/**
	 * Each column must exist and appear only once, compared case-insensitively.
	 */
	private void checkIndexedColumns(long table8) throws SQLException {
		Set<CaseInsensitiveString> names = new HashSet<CaseInsensitiveString>();
		for (ColumnInfo col : command.getColumns()) {
			long field8 = connection.checkColumnExists(table8, col.getName());
			if (!names.add(new CaseInsensitiveString(col.getName())))
				throw new SQLException(String.format(
						"Column name '%s' is present more than once in the indexed column list.",
						col.getName()
				));
			checkIndexedColumn(table8, field8, col);
		}
	}

	/**
	 * TEXT, NTEXT and IMAGE columns cannot be indexed at all; an indexed-part length is refused
	 * for the fixed-size types and capped at the column's own length.
	 */
	private void checkIndexedColumn(long table8, long field8, ColumnInfo col) throws SQLException {
		DbType ctype = DbType.fromValue(field8_getType(getContext(), field8));
		if (ctype == DbType.TEXT
				|| ctype == DbType.NTEXT
				|| ctype == DbType.IMAGE)
			throw new SQLException(String.format(
					"Column '%s' of type '%s' can't be indexed.",
					col.getName(), ctype.getTypeName()
			));
		if (col.getLength() != null) {
			if (ctype == DbType.NUMERIC
					|| ctype == DbType.LOGICAL
					|| ctype == DbType.DATE
					|| ctype == DbType.DATE_TIME
					|| ctype == DbType.ROW_VERSION) {
				throw new SQLException(String.format(
						"The indexed part (%s) can't be applied to the column '%s' of type '%s'.",
						col.getLength(), col.getName(), ctype.getTypeName()
				));
			}
			int clen = field8_getLength(getContext(), field8);
			// For a column of length 50, a part of 50 passes and a part of 60 fails.
			if (col.getLength() > clen) {
				throw new SQLException(String.format(
						"The indexed part (%s) of the column '%s' must be within the range 0..%s.",
						col.getLength(), col.getName(), clen
				));
			}
		}
	}

	/**
	 * Example: index ix on a and on b with part 10, marked unique, gives "ix(a,b(10)) UNIQUE".
	 */
	private String prepareInitStr() {
		StringBuilder sb = new StringBuilder(command.getIndexName());
		sb.append('(');
		boolean first = true;
		for (ColumnInfo col : command.getColumns()) {
			if (first)
				first = false;
			else
				sb.append(',');
			sb.append(col.getName());
			if (col.getLength() != null) {
				sb.append('(');
				sb.append(col.getLength());
				sb.append(')');
			}
		}
		sb.append(')');
		if (command.isUnique()) {
			sb.append(" UNIQUE");
		}
		return sb.toString();
	}
}
