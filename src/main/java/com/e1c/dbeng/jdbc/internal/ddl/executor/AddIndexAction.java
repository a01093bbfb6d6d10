/*
 * Deferred step that adds an index, described by an init string such as "ix(a,b) UNIQUE", to the
 * named table; it keeps DdlAction's empty revert.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;

import java.sql.SQLException;

public final class AddIndexAction extends DdlAction {
	private final String tableName;
	private final String initStr;

	public AddIndexAction(Dbeng8Connection connection, String tableName, String initStr) {
		super(connection);
		this.tableName = tableName;
		this.initStr = initStr;
	}

	@Override
	public void execute() throws SQLException {
		connection.addIndex(tableName, initStr);
	}
}
