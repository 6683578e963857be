/*
 * Command-line entry point that reads options with picocli, builds a PostgreSQL JDBC URL and
 * connection properties, and checks that one connection can be opened. It then sets up file
 * logging, creates a data source from the same properties, loads the scanner configuration and
 * runs the scan, printing each result. main fills the option fields before calling run, and run
 * relies on them being set. Every path out of run ends the JVM, either through System.exit or
 * through an exception that main turns into exit status 1.
 */
package com.zoho.db.scanner;

import com.zoho.postgres.scanner.ds.DataSourceHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.sql.DataSource;

import picocli.CommandLine;

@CommandLine.Command(name = "DBScanner", description = "DBScanner application")
public class ScanDB implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(ScanDB.class.getName());
	
	private final String logLevelDetails = "FINEST, FINER, FINE, INFO, WARNING, SEVERE";
	
	@CommandLine.Option(names = {"-U", "--username"}, required = true, description = "User name")
	private String userName;
	
	@CommandLine.Option(names = {"-P", "--password"}, description = "Password" , hidden = true )
	private String password;
	
	@CommandLine.Option(names = {"-h", "--hostname"}, required = true ,description = "Host name")
	private String hostName;
	
	@CommandLine.Option(names = {"-d", "--database"}, required = true ,description = "Database name")
	private String databaseName;
	
	@CommandLine.Option(names = {"-c","--connections"}, defaultValue = "15" ,description = "Max connections (default: ${DEFAULT-VALUE})")
	private int maxConnections;
	
	@CommandLine.Option(names = {"-p","--port"}, required = true ,description = "Port")
	private int port;
	
	@CommandLine.Option(names = {"-l","--loglevel"}, defaultValue = "INFO", description = "FINEST, FINER, FINE, INFO, WARNING, SEVERE")
	private String logLevel;

    @CommandLine.Option(names = {"-f","--file"},  description = "Configuration file path to overwrite default configurations")
    private File inputFile;

	/**
	 * Defaults to postgres when the option is absent; run rejects any other value.
	 */
	@CommandLine.Option(names = {"-db","--dbtype"},  description = "Database type :: postgres, mysql or mssql")
	private DBCheckConfig.DBType dbType = DBCheckConfig.DBType.postgres;

	
	public void help() {
		CommandLine.usage(this, System.out);
	}

	@Override
	public void run() {
        // Any type other than postgres prints a message and exits with status 1 before any
        // connection is attempted.
        if(! dbType.equals(DBCheckConfig.DBType.postgres)) {
			System.out.println("Currently only PostgreSQL is supported.");
			System.exit(1);
        }

		String connectionUrl = "jdbc:postgresql://{host}:{port}/{databaseName}?charSet=UTF-8";
		connectionUrl = connectionUrl.replace("{host}",hostName).replace("{port}", String.valueOf(port))
				.replace("{databaseName}", databaseName);

		Properties dbParams = new Properties();
		dbParams.put("url", connectionUrl);
		// The JDBC driver reads the user key; username carries the same value because the whole
		// Properties object is also handed to the data source factory.
		dbParams.put("user", userName);
		dbParams.put("username", userName);
		// When no password option is given, the key is left out entirely rather than set to an
		// empty value.
		if (password != null) {
			dbParams.put("password", password);
		}
		dbParams.put("drivername", "org.postgresql.Driver");
		dbParams.put("exceptionsorterclassname","com.zoho.postgres.scanner.exception.PostgresExceptionSorter");
		dbParams.put("minsize", "1");
		// The pool bounds are the starting size of 1 and the -c value, which defaults to 15.
		dbParams.put("maxsize", maxConnections);

		System.out.println("Checking if connection can be made to database using provided configurations...");
		// One connection is opened and closed at once as a reachability and credentials check, so
		// a bad host or login exits with status 1 here rather than failing later inside the data
		// source.
		try(Connection connection = DriverManager.getConnection(connectionUrl,dbParams)) {
			System.out.println("Connection to database established successfully.");
		} catch(SQLException e) {
			System.out.println("Exception occurred while connecting to database :: " + e.getMessage());
			System.exit(1);
		}

		// This runs only after the connection check, so a failed check exits without creating the
		// logs directory.
		initializeLogger();

		DataSource dataSource;
		try {
			dataSource = DataSourceHandler.createDataSource(dbParams);
		}catch (Exception e){
			// Checked failures are wrapped so that main's Throwable handler logs them and exits
			// with status 1.
			throw new RuntimeException("Exception occurred while creating data source :: ",e);
		}

		DBCheckConfig scannerConfig;
		try {
			// Order matters here: settings come from the optional file first, then default
			// scanners and handlers are registered. inputFile is null when -f is absent and is
			// passed on as is.
			scannerConfig = DBCheckConfig.builder(dataSource)
					.fromFile(inputFile)
					.registerDefaultScanners()
					.registerDefaultHandlers()
					.build();
		}catch (IOException e){
			throw new RuntimeException("Exception occurred while loading configurations :: ",e);
		}

		try{
			System.out.println("Preparing to load database schema...");
			// The surrounding messages mark the constructor as the schema-loading step; scan()
			// then returns the metrics, and an empty list means nothing was reported.
			DBScanner pgScanner = new DBScanner(scannerConfig);
			System.out.println("The schema loading has been successfully completed, and we are now proceeding with the database scanning process.");
			List<ScanMetrics> scanMetricsList = pgScanner.scan();
			System.out.println("Scanning completed!!");
			if(scanMetricsList.isEmpty()) {
				System.out.println("No issues identified during the database scan.");
			} else {
				System.out.println("The following are the issues identified during the database scan :: ");
				scanMetricsList.forEach(metric -> {
					System.out.println(metric.toString());
				});
			}
		}catch (SQLException e){
			throw new RuntimeException(e);
		}

		System.exit(0);
	}

	public static void main(String[] args){
		ScanDB scanDB = new ScanDB();
		CommandLine cmd = new CommandLine(scanDB);

		try {
			// parseArgs fills the annotated fields. A missing required option or a bad value
			// prints the error and usage, then exits with status 0.
			cmd.parseArgs(args);
		} catch (CommandLine.ParameterException ex){
			System.out.println(ex.getMessage());
			scanDB.help();
			System.exit(0);
		}

		try{
			scanDB.run();
		}catch (Throwable e){
			// This prints the cause of the exception, which for the RuntimeExceptions thrown in
			// run is the wrapped failure; the full stack trace goes to the log.
			System.out.println("Database scanning failed ::  " + e.getCause());
			LOGGER.log(Level.SEVERE, "Database scanning failed ", e);
			System.exit(1);
		}
	}

	/**
	 * Builds java.util.logging settings in memory and loads them into the global LogManager, which
	 * replaces its existing configuration. Files go to logs beside the working directory: run from
	 * /opt/app/bin, the path is /opt/app/bin/../logs, that is /opt/app/logs.
	 */
	private void initializeLogger() {
		String logFilePath = Paths.get(".").toAbsolutePath().normalize() + File.separator + ".." + File.separator + "logs";
		new File(logFilePath).mkdirs();

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		// FileHandler replaces %g with the generation number, so a day's first file ends in _0.txt
		// and rotated files take _1 and up.
		String fileName = "db_scanner_" + dateFormat.format(date) + "_%g.txt";
		String logFile = logFilePath + File.separator + fileName;
		String formatter = "java.util.logging.SimpleFormatter";

		try {
			// The optional formatter class is used only when it can be loaded; otherwise
			// SimpleFormatter stays in place.
			Class.forName("com.adventnet.mfw.logging.DefaultFormatter");
			formatter = "com.adventnet.mfw.logging.DefaultFormatter";
		} catch (ClassNotFoundException e) {
			LOGGER.log(Level.FINEST, "DefaultFormatter not found, hence using java simple log formatter");
		}

		Properties props = getProperties(formatter, logFile);

		try {
			// readConfiguration accepts a stream, so the Properties object is first written out to
			// bytes with store and then read back.
			ByteArrayOutputStream out = new ByteArrayOutputStream(512);
			props.store(out, "Logger for DB Scanner");
			LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(out.toByteArray()));
		} catch (Exception e) {
			// A failure here is only logged, and scanning goes on with whatever logging
			// configuration remains.
			LOGGER.log(Level.SEVERE, "Exception while initializing logger", e);
		}
	}

	/**
	 * Configures a rotating file handler that keeps up to 10 files of about 10,000,000 bytes each.
	 * The chosen level is applied to the three scanner and model logger trees only; no root level
	 * is set here.
	 */
	private Properties getProperties(String formatter, String logFile){
		Properties props = new Properties();
		props.setProperty("handlers","java.util.logging.FileHandler");
		props.setProperty("java.util.logging.FileHandler.limit","10000000");
		props.setProperty("java.util.logging.FileHandler.count","10");
		props.setProperty("java.util.logging.FileHandler.formatter",formatter);

		props.setProperty("com.zoho.db.scanner.level",logLevel);
		props.setProperty("com.zoho.postgres.scanner.level",logLevel);
		props.setProperty("com.zoho.database.model.level",logLevel);

		props.setProperty(".handler","java.util.logging.FileHandler");
		props.setProperty("java.util.logging.FileHandler.pattern",logFile);

		return props;
	}
}
