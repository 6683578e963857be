/*
 * Stand-in for Zoho's database-model library (com.zoho.database.model): a foreign key from a child table to its parent.
 */
package com.zoho.database.model;

import java.util.ArrayList;
import java.util.List;

public class ForeignKey {

	private final String name;
	private final String tableName;
	private final String parentTableName;
	final List<ForeignKeyColumn> fkColumns = new ArrayList<>();

	ForeignKey(String name, String tableName, String parentTableName) {
		this.name = name;
		this.tableName = tableName;
		this.parentTableName = parentTableName;
	}

	public String name() {
		return name;
	}

	public String tableName() {
		return tableName;
	}

	public String parentTableName() {
		return parentTableName;
	}

	public List<ForeignKeyColumn> fkColumns() {
		return fkColumns;
	}

	public static class ForeignKeyColumn {

		private final String columnName;
		private final String parentColumnName;

		ForeignKeyColumn(String columnName, String parentColumnName) {
			this.columnName = columnName;
			this.parentColumnName = parentColumnName;
		}

		public String columnName() {
			return columnName;
		}

		public String parentColumnName() {
			return parentColumnName;
		}
	}
}
