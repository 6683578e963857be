package com.zoho.db.scanner.table;

@FunctionalInterface
public interface DBTableNameResolver {
	String getTableName(String tableName);
}
