/*
 * Decides from its SQLState whether a SQLException counts as fatal for the connection pool.
 */
package com.zoho.postgres.scanner.exception;

import com.zoho.cp.ExceptionSorter;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * PostgresExceptionSorter -- Class to check whether the given sql exception is fatal.
 *
 */

public class PostgresExceptionSorter implements ExceptionSorter {

	private static Logger logger = Logger.getLogger(PostgresExceptionSorter.class.getName());
	
	private static HashSet<String> sqlStates = new HashSet<>();
	
	static {
		// Class 08 states are SQL connection exceptions; 57P01 and 57P02 are PostgreSQL's
		// admin-shutdown and crash-shutdown codes.
		sqlStates.add("08S01");
		sqlStates.add("08000");
		sqlStates.add("08001");
		sqlStates.add("08002");
		sqlStates.add("08003");
		sqlStates.add("08004");
		sqlStates.add("08006");
		sqlStates.add("08007");
		sqlStates.add("08900");
		sqlStates.add("57P01");
		sqlStates.add("57P02");
	}

	@Override
	public boolean isExceptionFatal(SQLException e) {
		int eCode = e.getErrorCode();
		String eState = e.getSQLState();
		
		// After the double negation, an exception is fatal only if its error code is 0, its state
		// is non-null and that state is in the set. For example, code 0 with state 08006 gives
		// true, while any non-zero code gives false.
		boolean returnValue = true;
		if(0 == eCode && eState != null) {
			returnValue = !  sqlStates.contains( eState.toUpperCase(Locale.US) );
		}
		
		returnValue = ! returnValue;
		return returnValue;
	}

	@Override
	public void checkAndSetFatality(SQLException e) {
		
	}
	
}
