/*
 * Holds the settings for a database scan and is assembled by the nested Builder. The Builder
 * starts from the classpath resource default_scanner.conf with a "dbType" entry laid on top, lets
 * fromFile lay a user file over that, and copies the values into its fields through
 * loadConfigDetails. Scanners are kept in a sorted set and handlers in a map keyed by scanner
 * class. registerDefaultScanners and registerDefaultHandlers create objects from class names
 * listed in the section for the current database type, and handlers are only bound to scanners
 * that are already registered, so scanners must be registered first. The built object reads every
 * value live from its Builder.
 */
package com.zoho.db.scanner;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.zoho.db.scanner.column.ColumnScanner;
import com.zoho.db.scanner.column.DBColumnNameResolver;
import com.zoho.db.scanner.foreignkey.ForeignKeyScanner;
import com.zoho.db.scanner.primarykey.PrimaryKeyScanner;
import com.zoho.db.scanner.table.DBTableNameResolver;
import com.zoho.db.scanner.table.TableScanner;
import com.zoho.db.scanner.uniquekey.UniqueKeyScanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class DBCheckConfig {

	private static final Logger LOGGER = Logger.getLogger(DBCheckConfig.class.getName());

	/**
	 * Every getter reads through this reference rather than a copy, so changes made to the Builder
	 * after build() still show.
	 */
	private Builder builder;

	/**
	 * The constant names serve both as the "dbType" config value, parsed case-sensitively by
	 * valueOf, and as the top-level section key, for example "mysql.scanners".
	 */
	public enum DBType {
		postgres, mysql, mssql
	}

	public DBCheckConfig(Builder builder) {
		this.builder = builder;
	}

	public DataSource getDataSource() {
		return builder.dataSource;
	}

	public int getScannersCount() {
		return builder.scanners.size();
	}

	/**
	 * Keeps every registered scanner that is an instance of clazz, so a scanner implementing two
	 * scanner interfaces appears in both groups; the result is a new TreeSet in the same ordering
	 * as the registry.
	 */
	private <T> Set<ScanRegister> getScanners(Class<T> clazz) {
		return builder.scanners.stream().filter(scanner -> clazz.isInstance(scanner.scanner)).collect(Collectors.toCollection(DBCheckConfig::scanRegisterCollection));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <T> DataHandler getHandler(Scanner<T> scanner) {
		// Matches on the exact runtime class name, so a handler registered under a superclass or
		// interface of the scanner is not found; no match gives null, and two entries with the
		// same name throw IllegalStateException.
		return builder.handlers.entrySet().stream().filter(k -> scanner.getClass().getName().equals(k.getKey().getName())).map(Map.Entry::getValue).reduce((a, b) -> {
			throw new IllegalStateException("Multiple handlers: " + a + ", " + b);
		}).orElse(null);
	}

	public Map<String, String> getConfigurations() {
		return builder.configurations;
	}

	public boolean isParallel() {
		return builder.parallel;
	}

	public boolean isTransactional() {
		return builder.transactional;
	}

	public int getTransactionTimeOut() {
		return builder.transactionTimeOut;
	}

	public List<String> getTableNames() {
		return builder.tableNames;
	}

	public Set<String> getSkipTables() {
		return builder.skipTables;
	}

	public Set<ScanRegister> getTableScanners() {
		return getScanners(TableScanner.class);
	}

	public Set<ScanRegister> getColumnScanners() {
		return getScanners(ColumnScanner.class);
	}

	public Set<ScanRegister> getPrimaryKeyScanners() {
		return getScanners(PrimaryKeyScanner.class);
	}

	public Set<ScanRegister> getForeignKeyScanners() {
		return getScanners(ForeignKeyScanner.class);
	}

	public Set<ScanRegister> getUniqueKeyScanners() {
		return getScanners(UniqueKeyScanner.class);
	}

	/**
	 * An unmodifiable view of the live set, not a snapshot.
	 */
	public Set<ScanRegister> getAllScanners() {
		return Collections.unmodifiableSet(builder.scanners);
	}

	public boolean forceHandle() {
		return builder.forceHandle;
	}

	public boolean onlyInconsistencies() {
		return builder.onlyInconsistencies;
	}

	public static Builder builder(DataSource dataSource) {
		// With no type given, postgres is used, which selects the "postgres" section of the
		// config.
		return new Builder(dataSource, DBType.postgres);
	}

	public static Builder builder(DataSource dataSource, DBType type) {
		return new Builder(dataSource, type);
	}

	public DBColumnNameResolver getColumnNameResolver() {
		return builder.columnNameResolver;
	}

	public DBTableNameResolver getTableNameResolver() {
		return builder.tableNameResolver;
	}

	public static class Builder {
		private final DataSource dataSource;
		private Set<ScanRegister> scanners;
		@SuppressWarnings("rawtypes")
		private Map<Class<?>, DataHandler> handlers;
		private Map<String, String> configurations;
		private boolean parallel;
		private List<String> tableNames;
		private Set<String> skipTables;
		private boolean transactional;
		private int transactionTimeOut;
		private boolean onlyInconsistencies;
		private DBType dbType;
		private Config config;
		/**
		 * Both resolvers default to identity, returning names unchanged unless the config or a
		 * setter replaces them.
		 */
		private DBColumnNameResolver columnNameResolver = (columnName) -> columnName;
		private DBTableNameResolver tableNameResolver = (tableName) -> tableName;

		/**
		 * Filled by loadConfigDetails from "<dbType>.scanners" (class names) and
		 * "<dbType>.handlers" (scanner class name to handler class name).
		 */
		private List<String> defaultScanners = new ArrayList<>();
		private Map<String, String> defaultScannersVsHandlers = new HashMap<>();

		/**
		 * Priority given by the one-argument registerScanner.
		 */
		private static final int DEFAULT_PRIORITY = 100;
		private boolean forceHandle= false;



		@SuppressWarnings("rawtypes")
		public <T> Builder registerHandler(Class<T> scanner, DataHandler handler) {
			// A second handler for the same class replaces the first.
			handlers.put(scanner, handler);
			return this;
		}

		public <T> Builder registerScanner(Scanner<T> scanner) {
			return registerScanner(DEFAULT_PRIORITY, scanner);
		}

		/**
		 * A scanner whose runtime class is already registered is ignored, keeping the first
		 * instance and its priority; the TreeSet also drops a new entry that its ordering finds
		 * equal to an existing one.
		 */
		public <T> Builder registerScanner(int priority, Scanner<T> scanner) {
			for (ScanRegister scanRegister : scanners) {
				if(scanRegister.scanner.getClass().equals(scanner.getClass())) {
					return this;
				}
			}
			scanners.add(new ScanRegister(priority, scanner));
			return this;
		}

		public Builder setConfigurations(Map<String, String> configurations) {
			this.configurations = configurations;
			return this;
		}

		public Builder setColumnNameResolver(DBColumnNameResolver columnNameResolver) {
			this.columnNameResolver = columnNameResolver;
			return this;
		}

		public Builder setTableNameResolver(DBTableNameResolver tableNameResolver) {
			this.tableNameResolver = tableNameResolver;
			return this;
		}

		public Builder setParallel(boolean parallel) {
			this.parallel = parallel;
			return this;
		}

		public Builder setTableNames(List<String> tableNames) {
			this.tableNames = tableNames;
			return this;
		}

		public Builder setDBType(DBType dbType) {
			this.dbType = dbType;
			return this;
		}

		public Builder skipTables(Set<String> tableNames) {
			this.skipTables = tableNames;
			return this;
		}

		public Builder setTransactional(boolean transactional) {
			this.transactional = transactional;
			return this;
		}

		public Builder forceHandle(boolean forceHandle) {
			this.forceHandle= forceHandle;
			return this;
		}

		public Builder setTransactionTimeOut(int transactionTimeOut) {
			this.transactionTimeOut = transactionTimeOut;
			return this;
		}

		/**
		 * Only ever sets the flag to true; loadConfigDetails is what resets it to false.
		 */
		public Builder collectOnlyInconsistencies() {
			this.onlyInconsistencies = true;
			return this;
		}

		public Builder registerDefaultScanners() {
			// Each call creates new instances, but registerScanner drops classes already present,
			// so repeated calls do not duplicate scanners.
			for (String scanner : defaultScanners) {
				registerScanner(getScanner(scanner));
			}
			return this;
		}

		public Builder registerDefaultHandlers() {
			defaultScannersVsHandlers.forEach((scanner, handler) -> {
				// A handler is bound only if a scanner with exactly that class name is already
				// registered, so registerDefaultScanners must run first or the entry is skipped
				// silently.
				Optional<ScanRegister> scanRegister = scanners.stream().filter(scanRegisterClass -> scanRegisterClass.scanner.getClass().getName().equals(scanner)).findFirst();
				if(!scanRegister.isPresent()) {
					return;
				}
				DataHandler dataHandler;
				try {
					// Loaded through the thread context class loader and built with its
					// no-argument constructor; any load or construction failure aborts the whole
					// build with a RuntimeException.
					dataHandler = (DataHandler) Thread.currentThread().getContextClassLoader().loadClass(defaultScannersVsHandlers.get(scanner)).newInstance();
					registerHandler(scanRegister.get().scanner.getClass(), dataHandler);
				}
				catch(InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					throw new RuntimeException("Exception occurred while initializing handler", e);
				}
			});
			return this;
		}

		public Builder fromFile(File configFileName) throws IOException {
			String customConfigFileContent = "";
			// A null file is allowed and parses as empty, leaving the current config unchanged; a
			// non-null file that does not exist throws.
			if (configFileName != null && !configFileName.exists()) {
				throw new FileNotFoundException("Provided configuration file not found: " + configFileName.getAbsolutePath());
			}
			if (configFileName != null && configFileName.exists()) {
				LOGGER.log(Level.INFO, "Going to load custom configurations from file {0}", configFileName.getName());
				customConfigFileContent = new String(Files.readAllBytes(configFileName.toPath()));
			}
			// The file's values override the current config and anything it omits falls back to
			// it, including dbType. The reload that follows overwrites earlier calls to
			// setTransactional, setTransactionTimeOut, forceHandle and setDBType, so call those
			// after fromFile.
			config = ConfigFactory.parseString(customConfigFileContent).withFallback(this.config);
			loadConfigDetails();
			return this;
		}

		public DBCheckConfig build() {
			return new DBCheckConfig(this);
		}

		@SuppressWarnings("rawtypes")
		private Builder(DataSource dataSource, DBType dbType) {
			this.dataSource = dataSource;
			this.dbType = dbType;
			this.scanners = scanRegisterCollection();
			this.handlers = new HashMap<>();
			String defaultConfigFile ="default_scanner.conf";
			// The default resource must be on the classpath; the parsing below depends on its
			// content.
			InputStream inputStream = getClass().getClassLoader().getResourceAsStream(defaultConfigFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String defaultContent = reader.lines().collect(StringBuilder::new, (sb, line) -> sb.append(line).append(System.lineSeparator()), StringBuilder::append).toString();
			// The "dbType = <type>" string is put in front so it overrides any dbType in the
			// default file.
			this.config = ConfigFactory.parseString("dbType = " + dbType).withFallback(ConfigFactory.parseString(defaultContent));
			loadConfigDetails();
		}

		@SuppressWarnings("unchecked")
		private <T> Scanner<T> getScanner(String scannerClass) {
			try {
				return (Scanner<T>) Thread.currentThread().getContextClassLoader().loadClass(scannerClass).newInstance();
			}
			catch(InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				throw new RuntimeException("Exception occurred while initializing scanner", e);
			}
		}

		@SuppressWarnings("unchecked")
		private void loadConfigDetails() {
			// Set first because every section lookup below builds its path from dbType. The
			// dbType, transactional, transactionTimeOut, forceHandle and onlyInconsistencies keys
			// are read unconditionally, so the merged config must contain them.
			setDBType(DBType.valueOf(config.getString("dbType")));
			setTransactional(config.getBoolean("transactional"));
			setTransactionTimeOut(config.getInt("transactionTimeOut"));
			forceHandle(config.getBoolean("forceHandle"));
			if (config.getBoolean("onlyInconsistencies")) {
				collectOnlyInconsistencies();
			}
			else {
				this.onlyInconsistencies = false;
			}
			// getAnyRef unwraps the object into a plain Map; these entries are later applied to
			// each connection.
			if (config.hasPath(dbType + ".configurations")) {
				setConfigurations((Map<String, String>) config.getAnyRef(dbType + ".configurations"));
			}
			// Only a top-level key named after the type enables scanners, handlers and resolvers;
			// otherwise the earlier lists and resolvers are kept.
			if (config.root().containsKey(dbType.toString())) {
				if (config.hasPath(dbType + ".scanners")) {
					defaultScanners = (List<String>) config.getAnyRefList(dbType + ".scanners");
				}
				if (config.hasPath(dbType + ".handlers")) {
					defaultScannersVsHandlers = (Map<String, String>) config.getAnyRef(dbType + ".handlers");
				}
				try {
					if (config.hasPath(dbType + ".tableNameResolver")) {
						setTableNameResolver((DBTableNameResolver) Thread.currentThread().getContextClassLoader().loadClass(config.getString(dbType + ".tableNameResolver")).newInstance());
					}
					if (config.hasPath(dbType + ".columnNameResolver")) {
						setColumnNameResolver((DBColumnNameResolver) Thread.currentThread().getContextClassLoader().loadClass(config.getString(dbType + ".columnNameResolver")).newInstance());
					}
				}
				catch(InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					throw new RuntimeException("Exception occurred while initializing resolver", e);
				}
			}
			if (config.root().containsKey("skipTables")) {
				// Copied into a HashSet so duplicate names collapse.
				skipTables = new HashSet<>((List<String>) config.getAnyRefList("skipTables"));
			}
			// Unlike skipTables, the list is kept as-is, including duplicates and order.
			if (config.root().containsKey("tableNames")) {
				tableNames = (List<String>) config.getAnyRefList("tableNames");
			}
		}
	}

	/**
	 * A TreeSet without a comparator sorts by ScanRegister's natural ordering and relies on it for
	 * duplicate detection as well.
	 */
	private static TreeSet<ScanRegister> scanRegisterCollection() {
		return new TreeSet<>();
	}
}
