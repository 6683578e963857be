/*
 * Runs the configured scanners over a metadata model of the database and gathers per-table
 * metrics. The constructor stores the config in a static field and builds the DataBase model. That
 * static state is shared with DataHandler's default methods, so constructing another scanner
 * replaces it for all of them. scan() prepares every scanner, then passes each table, column,
 * primary key, foreign key and unique key through the matching scanner group. For each scanner
 * that finds records, the applicable handler is applied and the data is scanned again; finally
 * every scanner is aborted.
 */
package com.zoho.db.scanner;

import com.zoho.database.model.Column;
import com.zoho.database.model.DataBase;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Table;
import com.zoho.database.model.UniqueKey;
import com.zoho.mickey.api.CodeBlock;
import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DBScanner {

	/**
	 * Static and overwritten by each constructor; resolveColumnName, resolveTableName and
	 * getConfig read it on behalf of handlers.
	 */
	private static DBCheckConfig config;

	private static DataBase dataBase;

	private static final Logger LOGGER = Logger.getLogger(DBScanner.class.getName());

	public DBScanner(DBCheckConfig config) throws SQLException {
		DBScanner.config = config;
		prepare();
		LOGGER.log(Level.INFO, "Initialized scanners :: {0}", DBScanner.config.getScannersCount());
		LOGGER.log(Level.INFO, "Tables to be scanned :: {0}", dataBase.tables().size());
	}

	private void prepare() throws SQLException {
		DataBase.Builder builder = DataBase.builder().dataSource(config.getDataSource());
		try {
			// Only a non-empty table list restricts the model, and skipTables is subtracted only
			// from that list; with no list every table is loaded.
			if (config.getTableNames() != null && !config.getTableNames().isEmpty()) {
				List<String> tables = new ArrayList<>(config.getTableNames());
				if (config.getSkipTables() != null) {
					tables.removeAll(config.getSkipTables());
				}
				builder.tables(tables);
			}
			dataBase = builder.build();
		}
		catch(Exception e) {
			// Any failure while building the model surfaces as a SQLException wrapping the cause.
			throw new SQLException(e);
		}
	}

	/**
	 * Returns null until a DBScanner has been constructed.
	 */
	public static Table getTable(String tableName) {
		if (dataBase == null) {
			return null;
		}
		return dataBase.table(tableName);
	}

	protected static String resolveColumnName(String columnName) {
		return config.getColumnNameResolver().getColumnName(columnName);
	}

	protected static String resolveTableName(String tableName) {
		return config.getTableNameResolver().getTableName(tableName);
	}

	public List<ScanMetrics> scan() throws SQLException {
		long startTime = System.currentTimeMillis(), endTime = startTime;
		List<ScanMetrics> scanMetrics = new ArrayList<>(dataBase.tableNames().size());
		try(Connection connection = _getConnection()) {
			// Every scanner is prepared in parallel on one shared connection, which is closed
			// before the table loop starts.
			config.getAllScanners().parallelStream().forEach(scanRegister -> scanRegister.scanner.prepare(connection));
		}
		try {
			LOGGER.log(Level.INFO, "Scanners :: {0}", config.getAllScanners().stream().map(scanRegister -> scanRegister.scanner.getClass().getName()).collect(Collectors.joining(",")));
			for (Table table : dataBase.tables()) {
				LOGGER.log(Level.INFO, "Scanning Table :: {0}", table.name());
				ScanMetrics scanMetric = new ScanMetrics(table);

				// Groups run in a fixed order per table: table, columns, primary key, foreign
				// keys, unique keys.
				scanMetric.addTableMetrics(scanData(table, config.getTableScanners()));

				for (Column column : table.columns()) {
					scanMetric.addColumnMetrics(column, scanData(column, config.getColumnScanners()));
				}

				scanMetric.addPrimaryKeyMetrics(scanData(table.primaryKey(), config.getPrimaryKeyScanners()));

				for (ForeignKey foreignKey : table.foreignKeys()) {
					scanMetric.addForeignKeyMetrics(foreignKey, scanData(foreignKey, config.getForeignKeyScanners()));
				}

				for (UniqueKey uniqueKey : table.uniqueKeys()) {
					scanMetric.addUniqueKeyMetrics(uniqueKey, scanData(uniqueKey, config.getUniqueKeyScanners()));
				}
				_addScanMetric(scanMetrics, scanMetric);
			}
			return scanMetrics;
		}
		finally {
			// Runs even when scanning throws, aborting every scanner on a fresh connection; the
			// elapsed time is truncated to whole seconds, so 2500 ms logs as 2.
			try(Connection connection = _getConnection()) {
				config.getAllScanners().parallelStream().forEach(scanRegister -> scanRegister.scanner.abort(connection));
				endTime = System.currentTimeMillis();
				LOGGER.log(Level.INFO, "Total Time Taken :: {0} seconds", (endTime - startTime) / 1000);
			}
		}
	}

	private void _addScanMetric(List<ScanMetrics> scanMetrics, ScanMetrics scanMetric) {
		// Tables that produced no metric in any group are left out of the result.
		if (scanMetric.tableMetrics.isEmpty() && scanMetric.columnMetrics.isEmpty() && scanMetric.primaryKeyMetrics.isEmpty() && scanMetric.foreignKeyMetrics.isEmpty() && scanMetric.uniqueKeyMetrics.isEmpty()) {
			return;
		}
		scanMetrics.add(scanMetric);
	}

	private void _addMetric(List<Metric> metrics, Metric metric) {
		if (config.onlyInconsistencies()) {
			// With onlyInconsistencies, a metric is kept only if records were found before or
			// remain after handling.
			if (metric.before != 0 || metric.after != 0) {
				metrics.add(metric);
			}
		}
		else {
			metrics.add(metric);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Metric> scanData(Object data, Set<ScanRegister> scanners) throws SQLException {
		List<Metric> metrics = new ArrayList<>(scanners.size());
		for (ScanRegister scanRegister : scanners) {
			Scanner scanner = scanRegister.scanner;
			if (!scanner.isApplicable(data)) {
				continue;
			}
			if (config.isTransactional()) {
				try {
					// Each scanner run gets its own new transaction with the configured timeout.
					// Any throwable is rethrown as SQLException, which stops the remaining
					// scanners for this object.
					CodeBlock cb = CodeBlock.newBlock().timeout(config.getTransactionTimeOut()).withNewTransaction();
					cb.execute(() -> {
						_addMetric(metrics, _scanData(data, scanner));
					});
				}
				catch(Throwable throwable) {
					throw new SQLException(throwable.getMessage(), throwable);
				}
			}
			else {
				_addMetric(metrics, _scanData(data, scanner));
			}
		}
		return metrics;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Metric _scanData(Object data, Scanner scanner) throws SQLException {
		LOGGER.log(Level.FINE, "Scanning Data :: {0} with scanner :: {1}", new Object[] {
				data.getClass().getName(),
				scanner.getClass().getName()
		});
		Metric metric = new Metric(scanner.getClass().getName());
		try(Connection connection = _getConnection()) {
			List<Record> records = scanner.scan(data, connection);
			DataHandler dataHandler = config.getHandler(scanner);
			if (Objects.nonNull(dataHandler)) {
				// The handler name is recorded even when nothing is found, so it still appears in
				// the output.
				metric.handler = dataHandler.getClass().getName();
			}
			if (Objects.isNull(records) || records.isEmpty()) {
				return metric;
			}
			metric.before = records.size();
			// Example: 5 records found gives before = after = 5. If the handler applies and the
			// rescan finds 2, after becomes 2 and those 2 are kept. If the rescan finds none,
			// after becomes 0 and no records are stored. Without an applicable handler, after
			// stays equal to before.
			metric.after = records.size();
			if (Objects.nonNull(dataHandler) && dataHandler.isApplicable(data)) {
				dataHandler.handle(data, records, connection);
				LOGGER.log(Level.INFO, "Scanning again after handler :: {0} :: has been applied", dataHandler.getClass().getName());
				records = scanner.scan(data, connection);
				if (!Objects.isNull(records) && !records.isEmpty()) {
					metric.after = records.size();
				}
				if (Objects.isNull(records) || records.isEmpty()) {
					metric.after = 0;
					return metric;
				}
			}
			if (Objects.nonNull(records) && !records.isEmpty()) {
				metric.records = records;
			}
		}
		return metric;
	}

	@SuppressWarnings("unused")
	private void handleData(List<Metric> metrics) {

	}

	private Connection _getConnection() throws SQLException {
		Connection connection = config.getDataSource().getConnection();
		// Every connection from here runs SET key='value' for each configured entry before it is
		// used.
		if (Objects.nonNull(config.getConfigurations()) && !config.getConfigurations().isEmpty()) {
			try(Statement statement = connection.createStatement()) {
				for (Map.Entry<String, String> entry : config.getConfigurations().entrySet()) {
					statement.execute("SET " + entry.getKey() + "='" + entry.getValue() + "'");
				}
			}
		}
		return connection;
	}

	protected static DBCheckConfig getConfig() {
		return config;
	}
}
