/*
 * Stand-in for Zoho's connection-pool library (com.zoho.cp): makes new physical connections from the properties
 * url, user, password, drivername and exceptionsorterclassname.
 */
package com.zoho.cp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class ConnectionCreator {

	private Properties properties;
	private ExceptionSorter exceptionSorter;

	public void initialize(Properties properties) throws Exception {
		this.properties = properties;
		Class.forName(properties.getProperty("drivername"));
		String sorterClassName = properties.getProperty("exceptionsorterclassname");
		if (sorterClassName != null) {
			exceptionSorter = (ExceptionSorter) Class.forName(sorterClassName).newInstance();
		}
	}

	Connection createConnection() throws SQLException {
		return DriverManager.getConnection(properties.getProperty("url"), properties);
	}

	boolean isExceptionFatal(SQLException e) {
		return exceptionSorter != null && exceptionSorter.isExceptionFatal(e);
	}
}
