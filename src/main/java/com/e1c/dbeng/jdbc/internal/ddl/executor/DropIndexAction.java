/*
 * Drops one index of a named table through the connection when executed; it defines no revert of
 * its own.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;

import java.sql.SQLException;

public final class DropIndexAction extends DdlAction {

	private final String tableName;
	private final String indexName;
	
	public DropIndexAction(Dbeng8Connection connection, String tableName, String indexName) {
		super(connection);
		this.tableName = tableName;
		this.indexName = indexName;
	}
	
	@Override
	public void execute() throws SQLException {
		connection.dropIndex(tableName, indexName);
	}
	
}
