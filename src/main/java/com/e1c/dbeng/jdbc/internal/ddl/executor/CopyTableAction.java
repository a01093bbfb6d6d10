/*
 * Deferred step that copies rows from one table into another through table8_copyTo, passing the
 * given value list; revert does nothing.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com._1c.dbeng8.gate.Dbeng8Gate;
import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;

import java.sql.SQLException;

public final class CopyTableAction extends DdlAction {
	private final String tableName;
	private final String dstTableName;
	private final String[] values;
	
	public CopyTableAction(Dbeng8Connection connection, String tableName, String dstTableName,
			String[] values) {
		super(connection);
		this.tableName = tableName;
		this.dstTableName = dstTableName;
		this.values = values;
	}

	@Override
	public void execute() throws SQLException {
		// Both names are resolved when the step runs, not when it is built, because the executors
		// queue the destination's AddTableAction just before it.
		long table8 = connection.checkTableExists(tableName);
		long dstTable8 = connection.checkTableExists(dstTableName);
		Dbeng8Gate.table8_copyTo(connection.getContext(), table8, dstTable8, values);
	}
}
