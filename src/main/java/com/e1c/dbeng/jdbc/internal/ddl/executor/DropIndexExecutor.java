package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;
import com.e1c.dbeng.jdbc.internal.ddl.command.DdlCommand;

import java.sql.SQLException;

public final class DropIndexExecutor extends DdlExecutor {
	
	public DropIndexExecutor(DdlCommand command, Dbeng8Connection connection) {
		super(command, connection);
	}
	
	@Override
	protected void prepareActions() throws SQLException {
		// Queued as a final action, so the drop runs once, after any revertable work, and is never
		// undone by the executor.
		getFinalActions().add(new DropIndexAction(connection, command.getTableName(), command.getIndexName()));
	}
	
}
