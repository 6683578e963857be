/*
 * Stand-in for Zoho's database-model library (com.zoho.database.model): the schema of a database, read over JDBC
 * from the ordinary tables of the connection's current schema.
 */
package com.zoho.database.model;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class DataBase {

	private static final Logger LOGGER = Logger.getLogger(DataBase.class.getName());

	private static final String UNIQUE_KEYS_SQL = "SELECT tc.table_name, tc.constraint_name, kcu.column_name FROM information_schema.table_constraints tc"
			+ " JOIN information_schema.key_column_usage kcu ON kcu.constraint_schema = tc.constraint_schema AND kcu.constraint_name = tc.constraint_name AND kcu.table_name = tc.table_name"
			+ " WHERE tc.constraint_type = 'UNIQUE' AND tc.table_schema = current_schema() ORDER BY tc.table_name, tc.constraint_name, kcu.ordinal_position";

	private final Map<String, Table> tables = new LinkedHashMap<>();

	public static Builder builder() {
		return new Builder();
	}

	public List<Table> tables() {
		return new ArrayList<>(tables.values());
	}

	public List<String> tableNames() {
		return new ArrayList<>(tables.keySet());
	}

	public Table table(String name) {
		return tables.get(name);
	}

	public static class Builder {

		private DataSource dataSource;
		private List<String> tableNames;

		public Builder dataSource(DataSource dataSource) {
			this.dataSource = dataSource;
			return this;
		}

		public Builder tables(List<String> tableNames) {
			this.tableNames = tableNames;
			return this;
		}

		public DataBase build() throws SQLException {
			DataBase dataBase = new DataBase();
			try (Connection connection = dataSource.getConnection()) {
				DatabaseMetaData metaData = connection.getMetaData();
				String schema = connection.getSchema();
				try (ResultSet resultSet = metaData.getTables(null, schema, null, new String[] {"TABLE"})) {
					while (resultSet.next()) {
						String name = resultSet.getString("TABLE_NAME");
						if (tableNames == null || tableNames.contains(name)) {
							dataBase.tables.put(name, new Table(name));
						}
					}
				}
				try (ResultSet resultSet = metaData.getColumns(null, schema, null, null)) {
					while (resultSet.next()) {
						Table table = dataBase.tables.get(resultSet.getString("TABLE_NAME"));
						if (table != null) {
							String name = resultSet.getString("COLUMN_NAME");
							table.columns.put(name, new Column(name, resultSet.getString("TYPE_NAME"), table.name(), resultSet.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
						}
					}
				}
				// The driver lists key columns in key order
				try (ResultSet resultSet = metaData.getPrimaryKeys(null, schema, null)) {
					while (resultSet.next()) {
						Table table = dataBase.tables.get(resultSet.getString("TABLE_NAME"));
						if (table != null) {
							if (table.primaryKey.name() == null) {
								table.primaryKey = new PrimaryKey(resultSet.getString("PK_NAME"), table.name());
							}
							table.primaryKey.pkColumnNames.add(resultSet.getString("COLUMN_NAME"));
						}
					}
				}
				try (ResultSet resultSet = metaData.getImportedKeys(null, schema, null)) {
					while (resultSet.next()) {
						Table table = dataBase.tables.get(resultSet.getString("FKTABLE_NAME"));
						if (table != null) {
							String parentTableName = resultSet.getString("PKTABLE_NAME");
							ForeignKey foreignKey = table.foreignKeys.computeIfAbsent(resultSet.getString("FK_NAME"), name -> new ForeignKey(name, table.name(), parentTableName));
							foreignKey.fkColumns.add(new ForeignKey.ForeignKeyColumn(resultSet.getString("FKCOLUMN_NAME"), resultSet.getString("PKCOLUMN_NAME")));
						}
					}
				}
				try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(UNIQUE_KEYS_SQL)) {
					while (resultSet.next()) {
						Table table = dataBase.tables.get(resultSet.getString(1));
						if (table != null) {
							table.uniqueKeys.computeIfAbsent(resultSet.getString(2), name -> new UniqueKey(name, table.name())).ukColumnNames.add(resultSet.getString(3));
						}
					}
				}
			}
			LOGGER.log(Level.INFO, "Loaded the schema of {0} tables", dataBase.tables.size());
			return dataBase;
		}
	}
}
