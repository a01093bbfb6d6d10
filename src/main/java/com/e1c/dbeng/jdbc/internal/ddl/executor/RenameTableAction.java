/*
 * Renames a table and can rename it back. oldName is set only after renameTable returns, so revert
 * does nothing unless the forward rename succeeded.
 */
package com.e1c.dbeng.jdbc.internal.ddl.executor;

import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;

import java.sql.SQLException;

public final class RenameTableAction extends DdlAction {

	private final String tableName;
	private final String newName;
	
	private String oldName;
	
	public RenameTableAction(Dbeng8Connection connection, String tableName, String newName) {
		super(connection);
		this.tableName = tableName;
		this.newName = newName;
	}
	
	@Override
	public void execute() throws SQLException {
		connection.renameTable(tableName, newName);
		this.oldName = tableName;
	}
	
	@Override
	public void revert() throws SQLException {
		if (oldName == null) {
			return;
		}
		// Swaps the arguments of the forward call to restore the original name.
		connection.renameTable(newName, oldName);
	}
	
}
