/*
 * Runs one DDL command on a connection: the static entry picks a subclass from the command code,
 * and the instance first requires auto-commit, then lets the subclass queue actions in
 * prepareActions, then runs them. Actions live in two lazily created lists that subclasses fill
 * through the getters. Revertable actions run first, and if one throws, those already done are
 * reverted in reverse order before the exception is rethrown. Final actions run afterwards in
 * order, with no undo.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;
import com.e1c.dbeng.jdbc.internal.ddl.command.DdlCommand;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

abstract public class DdlExecutor {
	
	// Static API
	
	public static void execute(DdlCommand command, Dbeng8Connection connection) throws SQLException {
		// An unsupported command code fails here with IllegalArgumentException, before the
		// auto-commit check or any action runs.
		DdlExecutor executor = createExecutor(command, connection);
		executor.execute();
	}
	
	// Instance
	
	protected final DdlCommand command;
	protected final Dbeng8Connection connection;
	
	/**
	 * Stays null until a subclass asks for it; the run methods treat null the same as an empty
	 * list.
	 */
	private List<DdlAction> revertableActions;
	private List<DdlAction> finalActions;
	
	protected DdlExecutor(DdlCommand command, Dbeng8Connection connection) {
		this.command = command;
		this.connection = connection;
	}
	
	public void execute() throws SQLException {
		// Checked first, so a connection outside auto-commit neither queues nor runs anything.
		checkConnectionAutoCommitMode();
		prepareActions();
		executeActions();
	}
	
	protected final long getContext() {
		return connection.getContext();
	}
	
	protected final long getDatabase8() {
		return connection.getDatabase8();
	}
	
	protected void prepareActions() throws SQLException {
		// By default do nothing
	}
	
	/**
	 * Because a revertable failure propagates out of the first call, final actions run only after
	 * every revertable action succeeded.
	 */
	protected void executeActions() throws SQLException {
		executeRevertableActions();
		executeFinalActions();
	}
	
	protected List<DdlAction> getRevertableActions() {
		if (revertableActions == null) {
			revertableActions = new ArrayList<>();
		}
		return revertableActions;
	}
	
	protected List<DdlAction> getFinalActions() {
		if (finalActions == null) {
			finalActions = new ArrayList<>();
		}
		return finalActions;
	}
	
	private static DdlExecutor createExecutor(DdlCommand command, Dbeng8Connection conn) {
		switch (command.getCode()) {
		case CREATE_TABLE:
			return new CreateTableExecutor(command, conn);
		case CREATE_INDEX:
			return new CreateIndexExecutor(command, conn);
		case DROP_TABLE:
			return new DropTableExecutor(command, conn);
		case DROP_INDEX:
			return new DropIndexExecutor(command, conn);
		case RENAME_TABLE:
			return new RenameTableExecutor(command, conn);
		case ALTER_TABLE_ADD_COLUMN:
			return new AlterTableAddColumnExecutor(command, conn);
		case ALTER_TABLE_DROP_COLUMN:
			return new AlterTableDropColumnExecutor(command, conn);
		default:
			throw new IllegalArgumentException();
		}
	}
	
	private void checkConnectionAutoCommitMode() throws SQLException {
		if (!connection.getAutoCommit()) {
			throw new SQLException("Can't execute DDL statement while connection is not in auto-commit mode.");
		}
	}
	
	private void executeRevertableActions() throws SQLException {
		if (revertableActions == null || revertableActions.isEmpty()) {
			return;
		}
		
		SQLException e = null;
		int i = 0;
		
		// On failure at index i, only actions 0..i-1 are reverted, newest first: a failure at i =
		// 2 reverts action 1, then action 0.
		for (; i < revertableActions.size(); i++) {
			try {
				revertableActions.get(i).execute();
			} catch (SQLException ex) {
				e = ex;
				// Revert executed
				for (int j = i - 1; j >= 0 ; j--) {
					try {
						revertableActions.get(j).revert();
					} catch (SQLException sqle) {
						// Revert failures are ignored; the original exception is rethrown below
					}
				}
				// Stops the loop so no later action runs after the rollback.
				break;
			}
		}
		
		if (e != null) {
			throw e;
		}
	}
	
	private void executeFinalActions() throws SQLException {
		if (finalActions == null || finalActions.isEmpty()) {
			return;
		}
		
		for (DdlAction action : finalActions) {
			// A throw here skips the remaining final actions, and nothing already done is undone.
			action.execute();
		}
	}
	
}
