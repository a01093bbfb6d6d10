package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;
import com.e1c.dbeng.jdbc.internal.ddl.command.DdlCommand;

import java.sql.SQLException;

public final class DropTableExecutor extends DdlExecutor {
	
	public DropTableExecutor(DdlCommand command, Dbeng8Connection conn) {
		super(command, conn);
	}
	
	@Override
	protected void prepareActions() throws SQLException {
		// A single final action: the executor runs it after revertable work and never tries to
		// undo it.
		getFinalActions().add(new DropTableAction(connection, command.getTableName()));
	}
	
}
