/*
 * Queues a single rename as a final action, so the executor runs it once after any revertable work
 * and never calls its revert.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;
import com.e1c.dbeng.jdbc.internal.ddl.command.DdlCommand;

import java.sql.SQLException;

public final class RenameTableExecutor extends DdlExecutor {
	
	public RenameTableExecutor(DdlCommand command, Dbeng8Connection connection) {
		super(command, connection);
	}

	@Override
	protected void prepareActions() throws SQLException {
		getFinalActions().add(new RenameTableAction(connection, command.getTableName(), command.getNewName()));
	}
	
}
