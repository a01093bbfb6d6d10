/*
 * Mutable description of one column as given in a DDL command, filled through setters and read by
 * the table and index executors. Every field is an object, so null means the clause was not given.
 */
package com.e1c.dbeng.jdbc.internal.ddl.command;

import com.e1c.dbeng.jdbc.internal.DbCollationMode;
import com.e1c.dbeng.jdbc.internal.DbType;

public final class ColumnInfo {
	private String name;
	private DbType type;
	/**
	 * Null is not the same as false: the executors then make the column nullable unless its type
	 * is ROW_VERSION.
	 */
	private Boolean nullable;
	private Integer length;
	private Integer scale;
	private DbCollationMode collationMode;
	private Literal defaultValue;

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void setType(DbType type) {
		this.type = type;
	}
	
	public DbType getType() {
		return type;
	}

	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}
	
	public Boolean getNullable() {
		return nullable;
	}

	public void setLength(Integer length) {
		this.length = length;
	}
	
	public Integer getLength() {
		return length;
	}

	public void setScale(Integer scale) {
		this.scale = scale;
	}
	
	public Integer getScale() {
		return scale;
	}

	public void setCollationMode(DbCollationMode collationMode) {
		this.collationMode = collationMode;
	}
	
	public DbCollationMode getCollationMode() {
		return collationMode;
	}

	public void setDefaultValue(Literal defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public Literal getDefaultValue() {
		return defaultValue;
	}
}
