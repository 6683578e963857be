/*
 * Defines the contract for objects that act on records a scanner found. DBScanner calls
 * isApplicable and then handle on the scan's own connection, and scans again afterwards. The
 * default methods read DBScanner's static state, so they work only once a DBScanner has been
 * constructed.
 */
package com.zoho.db.scanner;

import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface DataHandler<T> {
	Logger LOGGER = Logger.getLogger(DataHandler.class.getName());

	boolean isApplicable(T data);

	void handle(T data, List<Record> records, Connection connection);

	default String resolveColumnName(String columnName) {
		return DBScanner.resolveColumnName(columnName);
	}

	default String resolveTableName(String tableName) {
		return DBScanner.resolveTableName(tableName);
	}

	default DBCheckConfig getConfig() {
		return DBScanner.getConfig();
	}

	default boolean datavalidToHandle(List<Record> data) {
		if (data == null || data.isEmpty()) {
			return false;
		}
		// A lone record whose first column is named EXCEPTION, in any case, marks a failed scan;
		// its value is logged and handling is refused.
		if (data.size() == 1 && data.get(0).getColumnName(1).equalsIgnoreCase("EXCEPTION")) {
			LOGGER.log(Level.SEVERE, "Ignoring data handling as scanning itself failed with exception :: {0}", data.get(0).getString(1));
			return false;
		}
		return true;
	}

}
