/*
 * Immutable default-value literal: its text together with a type, length and scale. When columns
 * are added to a table, only the text is passed on as the copy value for existing rows.
 */
package com.e1c.dbeng.jdbc.internal.ddl.command;

import com.e1c.dbeng.jdbc.internal.DbType;

public final class Literal {
	private final String literal;
	private final DbType type;
	private final int length;
	private final int scale;

	public Literal(String literal, DbType type, int length, int scale) {
		this.literal = literal;
		this.type = type;
		this.length = length;
		this.scale = scale;
	}
	
	public String getLiteral() {
		return literal;
	}
	
	public DbType getType() {
		return type;
	}
	
	public int getLength() {
		return length;
	}
	
	public int getScale() {
		return scale;
	}
}
