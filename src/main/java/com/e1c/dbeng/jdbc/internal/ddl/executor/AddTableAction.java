/*
 * Deferred step that creates a table from its init string and, on revert, drops it again.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;

import java.sql.SQLException;

public final class AddTableAction extends DdlAction {
	private final String initStr;
	private String addedTableName = null;

	public AddTableAction(Dbeng8Connection connection, String initStr) {
		super(connection);
		this.initStr = initStr;
	}

	@Override
	public void execute() throws SQLException {
		connection.addTable(initStr);
		// Set only after addTable succeeds, so revert skips a failed create; the name is the
		// trimmed text before the first '('.
		addedTableName = initStr.substring(0, initStr.indexOf('(')).trim();
	}

	@Override
	public void revert() throws SQLException {
		if (addedTableName == null)
			return;
		
		connection.dropTable(addedTableName);
	}
}
