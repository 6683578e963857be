package com.zoho.db.scanner.column;

@FunctionalInterface
public interface DBColumnNameResolver {
	String getColumnName(String columnName);
}
