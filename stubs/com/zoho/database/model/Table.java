/*
 * Stand-in for Zoho's database-model library (com.zoho.database.model): a table with its columns and keys.
 */
package com.zoho.database.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Table {

	private final String name;
	final Map<String, Column> columns = new LinkedHashMap<>();
	PrimaryKey primaryKey;
	final Map<String, ForeignKey> foreignKeys = new LinkedHashMap<>();
	final Map<String, UniqueKey> uniqueKeys = new LinkedHashMap<>();

	Table(String name) {
		this.name = name;
		this.primaryKey = new PrimaryKey(null, name);
	}

	public String name() {
		return name;
	}

	public List<Column> columns() {
		return new ArrayList<>(columns.values());
	}

	public Column column(String name) {
		return columns.get(name);
	}

	public PrimaryKey primaryKey() {
		return primaryKey;
	}

	public List<ForeignKey> foreignKeys() {
		return new ArrayList<>(foreignKeys.values());
	}

	public List<UniqueKey> uniqueKeys() {
		return new ArrayList<>(uniqueKeys.values());
	}
}
