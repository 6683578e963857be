package com.zoho.db.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.database.model.Table;
import com.zoho.db.scanner.table.DBTableNameResolver;
import com.zoho.db.scanner.table.TableScanner;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;
import com.zoho.postgres.scanner.column.CtrlZScanner;
import com.zoho.postgres.scanner.column.NotNullScanner;
import com.zoho.postgres.scanner.ds.DataSourceHandler;
import com.zoho.postgres.scanner.exception.PostgresExceptionSorter;
import com.zoho.postgres.scanner.primarykey.DuplicateValueHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * Scans real databases, made with broken data, on the PostgreSQL server named by DBSCANNER_TEST_HOST, DBSCANNER_TEST_PORT
 * and DBSCANNER_TEST_USER (a superuser), as environment variables or system properties.
 */
class DBScannerTest {

	private static final String HOST = setting("DBSCANNER_TEST_HOST", "127.0.0.1");
	private static final String PORT = setting("DBSCANNER_TEST_PORT", "5432");
	private static final String USER = setting("DBSCANNER_TEST_USER", "postgres");

	public static class QuotingResolver implements DBTableNameResolver {
		@Override
		public String getTableName(String tableName) {
			return "\"" + tableName + "\"";
		}
	}

	@Test
	void cleanDatabaseGivesEmptyResult() throws Exception {
		createDatabase("dbscanner_clean", "CREATE EXTENSION citext",
				"CREATE TABLE parent (id int PRIMARY KEY, code citext NOT NULL UNIQUE)",
				"CREATE TABLE child (id int PRIMARY KEY, parent_id int REFERENCES parent(id))",
				"INSERT INTO parent VALUES (1, 'a'), (2, 'b'); INSERT INTO child VALUES (1, 1), (2, NULL)");
		assertEquals(Collections.emptyList(), scan("dbscanner_clean", null));
	}

	@Test
	void orphanRowsAreFoundAndDeleted() throws Exception {
		createDatabase("dbscanner_orphan", "CREATE TABLE parent (id int PRIMARY KEY)",
				"CREATE TABLE child (id int PRIMARY KEY, parent_id int REFERENCES parent(id))",
				"INSERT INTO parent VALUES (1), (2), (3); INSERT INTO child VALUES (1, 1), (2, 2), (3, 3), (4, NULL)",
				"SET session_replication_role = replica; DELETE FROM parent WHERE id > 1");
		Metric metric = assertRepaired(scan("dbscanner_orphan", null), "OrphanRowScanner", 2);
		assertEquals("com.zoho.postgres.scanner.foreignkey.OrphanRowHandler", metric.handler);
		assertEquals("1,4", query("dbscanner_orphan", "SELECT string_agg(id::text, ',' ORDER BY id) FROM child"));
	}

	@Test
	void duplicatePrimaryKeyRowsAreFoundAndDeleted() throws Exception {
		createDatabase("dbscanner_pk", "CREATE TABLE orders (region int, num int, PRIMARY KEY (region, num))",
				"CREATE TABLE notes (body text)", "INSERT INTO orders VALUES (1, 1), (1, 2), (2, 1); INSERT INTO notes VALUES ('a'), ('a')",
				"UPDATE pg_index SET indisready = false WHERE indexrelid = 'orders_pkey'::regclass",
				"INSERT INTO orders VALUES (1, 1), (2, 1)", "UPDATE pg_index SET indisready = true WHERE indexrelid = 'orders_pkey'::regclass");
		List<ScanMetrics> result = scan("dbscanner_pk", null);
		assertEquals(1, result.size());
		assertRepaired(result, "primarykey.DuplicateValueScanner", 2);
		assertEquals("3", query("dbscanner_pk", "SELECT count(*) || '' FROM orders"));

		createDatabase("dbscanner_pk_parent", "CREATE TABLE orders (id int PRIMARY KEY)", "CREATE TABLE temp_table (keep text)",
				"CREATE TABLE lines (order_id int REFERENCES orders(id) ON DELETE RESTRICT)", "INSERT INTO orders VALUES (1); INSERT INTO lines VALUES (1)",
				"UPDATE pg_index SET indisready = false WHERE indexrelid = 'orders_pkey'::regclass", "INSERT INTO orders VALUES (1); INSERT INTO temp_table VALUES ('kept')",
				"UPDATE pg_index SET indisready = true WHERE indexrelid = 'orders_pkey'::regclass");
		List<String> messages = new ArrayList<>();
		Logger logger = Logger.getLogger(DuplicateValueHandler.class.getName());
		logger.setFilter(record -> messages.add(record.getMessage()));
		try {
			assertEquals(1, metric(scan("dbscanner_pk_parent", "forceHandle = true"), "primarykey.DuplicateValueScanner").getAfter());
		}
		finally {
			logger.setFilter(null);
		}
		assertTrue(messages.contains("Table :: {0} :: has child tables. Individual tables alone are handled currently"));
		assertEquals("kept", query("dbscanner_pk_parent", "SELECT keep FROM temp_table"));
	}

	@Test
	void duplicateUniqueKeyRowsAreFoundAndDeleted() throws Exception {
		createDatabase("dbscanner_uk", "CREATE TABLE users (id int PRIMARY KEY, email text UNIQUE)",
				"INSERT INTO users VALUES (1, 'a'), (2, 'b'), (3, NULL), (4, NULL)",
				"UPDATE pg_index SET indisready = false WHERE indexrelid = 'users_email_key'::regclass",
				"INSERT INTO users VALUES (5, 'a')", "UPDATE pg_index SET indisready = true WHERE indexrelid = 'users_email_key'::regclass");
		assertRepaired(scan("dbscanner_uk", null), "uniquekey.DuplicateValueScanner", 1);
		assertEquals("2,3,4,5", query("dbscanner_uk", "SELECT string_agg(id::text, ',' ORDER BY id) FROM users"));
	}

	@Test
	void nullsInNotNullColumnAreReported() throws Exception {
		createDatabase("dbscanner_notnull", "CREATE TABLE people (id int PRIMARY KEY, name text)",
				"INSERT INTO people VALUES (1, NULL), (2, 'b'), (3, NULL)",
				"UPDATE pg_attribute SET attnotnull = true WHERE attrelid = 'people'::regclass AND attname = 'name'");
		Metric metric = metric(scan("dbscanner_notnull", null), "NotNullScanner");
		assertEquals(2, metric.getRecords().get(0).getAsLong(1));
		assertNull(metric.handler);
	}

	@Test
	void ctrlZInCitextColumnIsRemoved() throws Exception {
		createDatabase("dbscanner_ctrlz", "CREATE EXTENSION citext", "CREATE TABLE cities (id int PRIMARY KEY, name citext, note text)",
				"INSERT INTO cities VALUES (1, 'Pune' || chr(26), 'x' || chr(26)), (2, 'Del' || chr(26) || 'hi', 'y'), (3, 'Agra', 'z')");
		List<ScanMetrics> result = scan("dbscanner_ctrlz", null);
		assertEquals(1, allMetrics(result).size());
		assertRepaired(result, "CtrlZScanner", 2);
		assertEquals("Pune,Delhi,Agra", query("dbscanner_ctrlz", "SELECT string_agg(name::text, ',' ORDER BY id) FROM cities"));
	}

	@Test
	void unreadableRowsAreFoundByTupleScanner() throws Exception {
		createDatabase("dbscanner_tuple", "CREATE TYPE mood AS ENUM ('sad', 'ok', 'happy')",
				"CREATE TABLE feelings (id int PRIMARY KEY, m mood)", "CREATE TABLE moods (m mood)",
				"INSERT INTO feelings VALUES (1, 'sad'), (2, 'ok'), (3, 'happy'), (4, 'ok'); INSERT INTO moods VALUES ('ok'), ('sad')",
				"DELETE FROM pg_enum WHERE enumlabel = 'ok'");
		List<ScanMetrics> result = scan("dbscanner_tuple", null);
		assertEquals(2, result.size());
		assertEquals(2, result.get(0).getTableMetrics().get(0).getBefore());
		assertEquals("{2}", result.get(0).getTableMetrics().get(0).getRecords().get(0).getString(2));
		assertEquals(1, result.get(1).getTableMetrics().get(0).getBefore());
		assertEquals("0", query("dbscanner_tuple", "SELECT count(*) || '' FROM pg_proc WHERE proname IN ('tuple_scanner', 'get_corrupted_data')"));
	}

	@Test
	void configurationFileChoosesScannersTablesAndSettings() throws Exception {
		createDatabase("dbscanner_file", "CREATE TABLE a (id int PRIMARY KEY)", "CREATE TABLE b (id int NOT NULL)",
				"CREATE TABLE c (id int)", "CREATE TABLE d (id int)", "INSERT INTO a VALUES (1), (2), (3)");
		File file = configFile("tableNames = [a, b, c]\nskipTables = [c]\nonlyInconsistencies = false\n"
				+ "postgres {\n scanners = [com.zoho.postgres.scanner.table.RowCountScanner, com.zoho.postgres.scanner.column.NotNullScanner]\n"
				+ " configurations { statement_timeout = \"5min\" }\n}\n");
		TableScanner settingScanner = (table, connection) -> Records.sql("SELECT current_setting('statement_timeout')").connection(connection).stream()
				.collect(RecordCollectors.toReadOnlyList());
		DBCheckConfig config = DBCheckConfig.builder(dataSource("dbscanner_file", new Properties())).fromFile(file).registerDefaultScanners()
				.registerDefaultHandlers().registerScanner(settingScanner).build();
		List<ScanMetrics> result = new DBScanner(config).scan();

		assertEquals("a,b", result.stream().map(metrics -> metrics.getTable().name()).collect(Collectors.joining(",")));
		assertEquals(3, result.get(0).getTableMetrics().get(0).getRecords().get(0).getAsLong(2));
		assertEquals("5min", result.get(0).getTableMetrics().get(1).getRecords().get(0).getString(1));
		assertEquals(0, metric(result.subList(1, 2), "NotNullScanner").getBefore());
		assertThrows(FileNotFoundException.class, () -> DBCheckConfig.builder(null).fromFile(new File("no-such-file.conf")));
		assertEquals(2, result.get(0).toString().split("\nTable ").length - 1);
		assertEquals(0, DBCheckConfig.builder(null, DBCheckConfig.DBType.mysql).registerDefaultScanners().build().getScannersCount());
		DBCheckConfig prioritized = DBCheckConfig.builder(null).registerScanner(200, new NotNullScanner()).registerScanner(50, new CtrlZScanner()).build();
		assertTrue(prioritized.getAllScanners().iterator().next().scanner instanceof CtrlZScanner);
	}

	@Test
	void transactionalScanCommitsHandlersAndRollsBackAFailedScan() throws Exception {
		createDatabase("dbscanner_tx", "CREATE TABLE parent (id int PRIMARY KEY)", "CREATE TABLE child (id int REFERENCES parent(id))",
				"CREATE TABLE audit (id int)", "INSERT INTO parent VALUES (1), (2); INSERT INTO child VALUES (1), (2), (2); INSERT INTO audit VALUES (1), (2)",
				"SET session_replication_role = replica; DELETE FROM parent WHERE id = 2");
		assertRepaired(scan("dbscanner_tx", "transactional = true"), "OrphanRowScanner", 2);
		assertEquals("1", query("dbscanner_tx", "SELECT count(*) || '' FROM child"));

		TableScanner failsWhenEmpty = (table, connection) -> {
			List<Record> rows = Records.sql("SELECT id FROM " + table.name()).connection(connection).stream().collect(RecordCollectors.toReadOnlyList());
			if (rows.isEmpty()) {
				throw new SQLException("table emptied");
			}
			return rows;
		};
		DataHandler<Table> emptiesTable = new DataHandler<Table>() {
			@Override
			public boolean isApplicable(Table table) {
				return true;
			}

			@Override
			public void handle(Table table, List<Record> records, Connection connection) {
				try (Statement statement = connection.createStatement()) {
					statement.execute("DELETE FROM " + table.name());
				}
				catch(SQLException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		DBCheckConfig config = DBCheckConfig.builder(dataSource("dbscanner_tx", new Properties())).setTableNames(Collections.singletonList("audit"))
				.setTransactional(true).registerScanner(failsWhenEmpty).registerHandler(failsWhenEmpty.getClass(), emptiesTable).build();
		assertThrows(SQLException.class, () -> new DBScanner(config).scan());
		assertEquals("2", query("dbscanner_tx", "SELECT count(*) || '' FROM audit"));
	}

	@Test
	void tableNameResolverFromConfigurationIsUsed() throws Exception {
		createDatabase("dbscanner_resolver", "CREATE TABLE \"Dept\" (id int PRIMARY KEY)",
				"CREATE TABLE \"Staff\" (id int PRIMARY KEY, dept int REFERENCES \"Dept\"(id))",
				"INSERT INTO \"Dept\" VALUES (1), (2); INSERT INTO \"Staff\" VALUES (1, 1), (2, 2), (3, 2)",
				"SET session_replication_role = replica; DELETE FROM \"Dept\" WHERE id = 2");
		assertRepaired(scan("dbscanner_resolver", "postgres.tableNameResolver = \"" + QuotingResolver.class.getName() + "\""), "OrphanRowScanner", 2);
	}

	@Test
	void exceptionSorterCallsOnlyConnectionErrorsWithoutCodeFatal() {
		PostgresExceptionSorter sorter = new PostgresExceptionSorter();
		assertTrue(sorter.isExceptionFatal(new SQLException("I/O error", "08006", 0)));
		assertTrue(sorter.isExceptionFatal(new SQLException("terminated", "57p01", 0)));
		assertFalse(sorter.isExceptionFatal(new SQLException("duplicate key", "23505", 0)));
		assertFalse(sorter.isExceptionFatal(new SQLException("I/O error", "08006", 1)));
		assertFalse(sorter.isExceptionFatal(new SQLException("no state")));
	}

	@Test
	void dataSourceKeepsToMaxSizeAndReplacesAConnectionTheServerEnded() throws Exception {
		createDatabase("dbscanner_pool");
		Properties properties = new Properties();
		properties.put("maxsize", 1);
		properties.put("blockingtimeout", "1");
		DataSource dataSource = dataSource("dbscanner_pool", properties);
		try (Connection connection = dataSource.getConnection()) {
			assertThrows(SQLException.class, dataSource::getConnection);
			query("dbscanner_pool", "SELECT pg_terminate_backend(pid) || '' FROM pg_stat_activity WHERE datname = 'dbscanner_pool' AND pid <> pg_backend_pid()");
			assertThrows(SQLException.class, () -> connection.createStatement().execute("SELECT 1"));
		}
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			assertTrue(statement.execute("SELECT 1"));
		}
	}

	private static String setting(String name, String fallback) {
		String value = System.getProperty(name, System.getenv(name));
		return value != null ? value : fallback;
	}

	private static String url(String database) {
		return "jdbc:postgresql://" + HOST + ":" + PORT + "/" + database + "?charSet=UTF-8";
	}

	private static void createDatabase(String database, String... sqls) throws SQLException {
		try (Connection connection = DriverManager.getConnection(url("postgres"), USER, ""); Statement statement = connection.createStatement()) {
			statement.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
			statement.execute("CREATE DATABASE " + database);
		}
		try (Connection connection = DriverManager.getConnection(url(database), USER, ""); Statement statement = connection.createStatement()) {
			for (String sql : sqls) {
				statement.execute(sql);
			}
		}
	}

	private static String query(String database, String sql) throws SQLException {
		try (Connection connection = DriverManager.getConnection(url(database), USER, ""); Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(sql)) {
			return resultSet.next() ? resultSet.getString(1) : null;
		}
	}

	/** The DataSource as ScanDB makes it, started without a password. */
	private static DataSource dataSource(String database, Properties properties) throws Exception {
		properties.put("url", url(database));
		properties.put("user", USER);
		properties.put("username", USER);
		properties.put("drivername", "org.postgresql.Driver");
		properties.put("exceptionsorterclassname", "com.zoho.postgres.scanner.exception.PostgresExceptionSorter");
		properties.put("minsize", "1");
		properties.putIfAbsent("maxsize", 15);
		return DataSourceHandler.createDataSource(properties);
	}

	private static File configFile(String content) throws Exception {
		File file = File.createTempFile("dbscanner", ".conf");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	/** Scans as ScanDB does, with the given -f file content, if any. */
	private static List<ScanMetrics> scan(String database, String configuration) throws Exception {
		DBCheckConfig config = DBCheckConfig.builder(dataSource(database, new Properties())).fromFile(configuration == null ? null : configFile(configuration))
				.registerDefaultScanners().registerDefaultHandlers().build();
		return new DBScanner(config).scan();
	}

	private static List<Metric> allMetrics(List<ScanMetrics> result) {
		List<Metric> metrics = new ArrayList<>();
		for (ScanMetrics scanMetrics : result) {
			metrics.addAll(scanMetrics.getTableMetrics());
			metrics.addAll(scanMetrics.getPrimaryKeyMetrics());
			scanMetrics.getColumnMetrics().values().forEach(metrics::addAll);
			scanMetrics.getForeignKeyMetrics().values().forEach(metrics::addAll);
			scanMetrics.getUniqueKeyMetrics().values().forEach(metrics::addAll);
		}
		return metrics;
	}

	/** The one run of the scanner, which found that many records and left none after its handler. */
	private static Metric assertRepaired(List<ScanMetrics> result, String scanner, int before) {
		Metric metric = metric(result, scanner);
		assertEquals(before, metric.getBefore());
		assertEquals(0, metric.getAfter());
		return metric;
	}

	private static Metric metric(List<ScanMetrics> result, String scanner) {
		List<Metric> found = allMetrics(result).stream().filter(metric -> metric.scanner.endsWith(scanner)).collect(Collectors.toList());
		assertEquals(1, found.size(), "runs of " + scanner);
		return found.get(0);
	}
}
