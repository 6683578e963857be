/*
 * Stand-in for Zoho's database-model library (com.zoho.database.model): a column of a table.
 */
package com.zoho.database.model;

public class Column {

	private final String name;
	private final String type;
	private final String tableName;
	private final boolean nullable;

	Column(String name, String type, String tableName, boolean nullable) {
		this.name = name;
		this.type = type;
		this.tableName = tableName;
		this.nullable = nullable;
	}

	public String name() {
		return name;
	}

	public String type() {
		return type;
	}

	public String tableName() {
		return tableName;
	}

	public boolean isNullable() {
		return nullable;
	}
}
