/*
 * Builds a pooled, transaction-aware DataSource from connection properties. A ConnectionCreator is
 * initialised, wrapped in a ConnectionPool sized from the properties, and the pool is then wrapped
 * in a TxDataSource. As a side effect, the TxDataSource's transaction manager is installed
 * globally on DataAccess, so every call sets it again.
 */
package com.zoho.postgres.scanner.ds;

import com.adventnet.persistence.DataAccess;
import com.zoho.cp.ConnectionCreator;
import com.zoho.cp.ConnectionPool;
import com.zoho.cp.TxDataSource;

import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * DataSourceHandler -- This class creates data source and connection pool for database.
 * 
 *
 */

public class DataSourceHandler {

	private static final Logger LOGGER = Logger.getLogger(DataSourceHandler.class.getName());
	
	public static DataSource createDataSource(Properties dbProps) throws Exception {
		return getDataSource(dbProps);	
	}
	
	private static DataSource getDataSource(Properties props) throws Exception {
		ConnectionCreator creator = new ConnectionCreator();
		creator.initialize(props);
		ConnectionPool connPool = createConnectionPool(props, creator);
		TxDataSource dataSource = new TxDataSource(connPool);
		DataAccess.setTransactionManager(dataSource.getTxManager());
		return dataSource;
	}
	
	private static ConnectionPool createConnectionPool(Properties props, ConnectionCreator creator) throws Exception {
		
		// Timeouts default to 30 and 1800 when absent. Whitespace is trimmed, and a non-numeric
		// value throws NumberFormatException.
		int blockingTimeout = Integer.parseInt(props.getProperty("blockingtimeout", "30").trim());
		int idleTimeout = Integer.parseInt(props.getProperty("idletimeout", "1800").trim());
		// maxsize has no default, so a missing entry fails with NullPointerException; tracing
		// defaults to false.
		return new ConnectionPool(Integer.parseInt(props.get("maxsize").toString()), creator, blockingTimeout, idleTimeout, Boolean.parseBoolean(props.getProperty("trace.connections", "false")), props.getProperty("traceinfometadata"));
	}

}
