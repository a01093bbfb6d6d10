/*
 * One parsed DDL statement: the Code selects the operation, and each executor reads only the
 * fields it needs, such as the table and index names, the unique flag and the column list.
 */
package com.e1c.dbeng.jdbc.internal.ddl.command;

import java.util.ArrayList;
import java.util.List;

public class DdlCommand {
	public enum Code {
		CREATE_TABLE,
		CREATE_INDEX,
		DROP_TABLE,
		DROP_INDEX,
		RENAME_TABLE,
		ALTER_TABLE_ADD_COLUMN,
		ALTER_TABLE_DROP_COLUMN
	}
	
	private Code code;
	private String tableName;
	private String indexName;
	private boolean unique;
	private String newName;
	private List<ColumnInfo> columns;
	
	public void setCode(Code code) {
		this.code = code;
	}

	public Code getCode() {
		return code;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public String getTableName() {
		return tableName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	
	public String getIndexName() {
		return indexName;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}
	
	public boolean isUnique() {
		return unique;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}
	
	public String getNewName() {
		return newName;
	}
	
	/**
	 * Created on first call, so it never returns null; the same list is returned each time, so
	 * callers fill the command by adding to it.
	 */
	public List<ColumnInfo> getColumns() {
		if (columns == null)
			columns = new ArrayList<ColumnInfo>();
		return columns;
	}
}
