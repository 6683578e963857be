/*
 * Stand-in for Zoho's connection-pool library (com.zoho.cp): tells which SQL errors end a connection.
 */
package com.zoho.cp;

import java.sql.SQLException;

public interface ExceptionSorter {

	boolean isExceptionFatal(SQLException e);

	void checkAndSetFatality(SQLException e);
}
