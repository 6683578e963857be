/*
 * Stand-in for Zoho's Mickey library (com.zoho.mickey.ds): a query run on a given connection, its rows read as records.
 * The SQL is never rewritten, so every execution is plain.
 */
package com.zoho.mickey.ds;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class Records {

	private final String sql;
	private final Object[] params;
	private Connection connection;

	private Records(String sql, Object[] params) {
		this.sql = sql;
		this.params = params;
	}

	public static Records sql(String sql, Object... params) {
		return new Records(sql, params);
	}

	public Records connection(Connection connection) {
		this.connection = connection;
		return this;
	}

	public Records forcePlainExecution(boolean forcePlainExecution) {
		return this;
	}

	public Stream<Record> stream() throws SQLException {
		List<Record> records = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				ResultSetMetaData metaData = resultSet.getMetaData();
				List<Meta> metas = new ArrayList<>();
				List<String> columnNames = new ArrayList<>();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					metas.add(Meta.of(metaData.getColumnTypeName(i), metaData.getPrecision(i)));
					columnNames.add(metaData.getColumnLabel(i));
				}
				while (resultSet.next()) {
					List<Object> values = new ArrayList<>();
					for (int i = 1; i <= columnNames.size(); i++) {
						values.add(resultSet.getObject(i));
					}
					records.add(Record.from(metas, columnNames, values));
				}
			}
		}
		return records.stream();
	}
}
