/*
 * Base for one deferred DDL step bound to a connection: execute does the work, and revert is empty
 * unless a subclass overrides it.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;

import java.sql.SQLException;

public abstract class DdlAction {
	protected final Dbeng8Connection connection;

	protected DdlAction(Dbeng8Connection connection) {
		this.connection = connection;
	}

	public abstract void execute() throws SQLException;
	
	public void revert() throws SQLException {
	}
}
