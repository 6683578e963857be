/*
 * Stand-in for Zoho's database-model library (com.zoho.database.model): a UNIQUE constraint of a table.
 */
package com.zoho.database.model;

import java.util.ArrayList;
import java.util.List;

public class UniqueKey {

	private final String name;
	private final String tableName;
	final List<String> ukColumnNames = new ArrayList<>();

	UniqueKey(String name, String tableName) {
		this.name = name;
		this.tableName = tableName;
	}

	public String name() {
		return name;
	}

	public String tableName() {
		return tableName;
	}

	public List<String> ukColumnNames() {
		return ukColumnNames;
	}
}
