/*
 * Removes the U+001A (^Z) character from citext column values in the rows a scan reported, using
 * one UPDATE over those rows' ctids on the given connection. Each record's first column is read as
 * a ctid, matching what CtrlZScanner selects, and failures are logged rather than thrown.
 */
package com.zoho.postgres.scanner.column;

import com.zoho.database.model.Column;
import com.zoho.db.scanner.column.ColumnHandler;
import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * CtrlZHandler -- This class is for handling ctrlz charactes in the column scanned.
 */

public class CtrlZHandler implements ColumnHandler {

	private static final Logger LOGGER = Logger.getLogger(CtrlZHandler.class.getName());

	@Override
	public boolean isApplicable(Column column) {
		// Matches only a type string exactly equal to citext, compared case-sensitively.
		return column.type().equals("citext");
	}

	@Override
	public void handle(Column column, List<Record> data, Connection connection) {
		if(!datavalidToHandle(data)) {
			return;
		}
		
		StringBuilder updateQuery = new StringBuilder();
		
		// Builds UPDATE t SET c = REPLACE(c, U&'\001A', '') WHERE ctid IN (, where U&'...' is
		// PostgreSQL's Unicode-escape literal for the ^Z character.
		updateQuery.append("UPDATE")
					.append(" ").append(resolveTableName(column.tableName()))
					.append(" ").append("SET")
					.append(" ").append(resolveColumnName(column.name())).append(" ").append("=")
					.append(" ").append("REPLACE"+"(").append(resolveColumnName(column.name())).append(",").append("U&"+"'\\001A'")
					.append(",").append("''").append(")").append(" ").append("WHERE")
					.append(" ").append("ctid").append(" ").append("IN").append(" ").append("(");
		
		// Each ctid is wrapped in single quotes and comma-joined, e.g. (0,1) and (0,3) give
		// '(0,1)', '(0,3)'.
		updateQuery.append(data.stream().map(record -> ("'" + record.getString(1) + "'")).collect(Collectors.joining(", ")));
		updateQuery.append(")");
		
		LOGGER.log(Level.FINE, "Update Query to be executed : {0} ", updateQuery.toString());
		
		try(Statement statement = connection.createStatement()) {
			int updCount = statement.executeUpdate(updateQuery.toString());
			LOGGER.log(Level.INFO, "Removed ^Z character in {0} rows", updCount);
			
		} catch (SQLException e) {
			// SQL errors are only logged, so the caller cannot tell that the update failed.
			LOGGER.log(Level.SEVERE, "Exception while executing Update Query : {0}", e.getMessage());
						
		}
	}
}
