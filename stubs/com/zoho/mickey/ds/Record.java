/*
 * Stand-in for Zoho's Mickey library (com.zoho.mickey.ds): one row of a result, its columns counted from 1 as in JDBC.
 */
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.List;

public class Record {

	private final List<Meta> metas;
	private final List<String> columnNames;
	private final List<?> values;

	private Record(List<Meta> metas, List<String> columnNames, List<?> values) {
		this.metas = metas;
		this.columnNames = columnNames;
		this.values = new ArrayList<>(values);
	}

	public static Record from(List<Meta> metas, List<String> columnNames, List<?> values) {
		return new Record(metas, columnNames, values);
	}

	public String getString(int index) {
		Object value = values.get(index - 1);
		return value == null ? null : value.toString();
	}

	public long getAsLong(int index) {
		Object value = values.get(index - 1);
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public String getColumnName(int index) {
		return columnNames.get(index - 1);
	}
}
