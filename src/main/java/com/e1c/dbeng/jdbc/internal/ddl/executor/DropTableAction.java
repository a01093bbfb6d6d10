/*
 * Drops the named table through the connection when executed; it defines no revert of its own.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;

import java.sql.SQLException;

public final class DropTableAction extends DdlAction {

	private final String tableName;
	
	public DropTableAction(Dbeng8Connection connection, String tableName) {
		super(connection);
		this.tableName = tableName;
	}
	
	@Override
	public void execute() throws SQLException {
		connection.dropTable(tableName);
	}
	
}
