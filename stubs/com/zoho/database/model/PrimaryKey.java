/*
 * Stand-in for Zoho's database-model library (com.zoho.database.model): the primary key of a table,
 * with no columns when the table has none.
 */
package com.zoho.database.model;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKey {

	private final String name;
	private final String tableName;
	final List<String> pkColumnNames = new ArrayList<>();

	PrimaryKey(String name, String tableName) {
		this.name = name;
		this.tableName = tableName;
	}

	public String name() {
		return name;
	}

	public String tableName() {
		return tableName;
	}

	public List<String> pkColumnNames() {
		return pkColumnNames;
	}
}
