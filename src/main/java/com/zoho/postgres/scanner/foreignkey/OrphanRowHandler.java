/*
 * Deletes the child-table rows that OrphanRowScanner reported for a foreign key, identified by the
 * ctid in each record's first column, using one DELETE statement.
 */
package com.zoho.postgres.scanner.foreignkey;

import com.zoho.database.model.ForeignKey;
import com.zoho.db.scanner.foreignkey.ForeignKeyHandler;
import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * OrphanRowHandler -- This class is for handling orphan rows in foreign key.
 */

public class OrphanRowHandler implements ForeignKeyHandler {

	private static final Logger LOGGER = Logger.getLogger(OrphanRowHandler.class.getName());

	@Override
	public boolean isApplicable(ForeignKey foreignKey) {
		// Accepts every foreign key.
		return true;
	}

	@Override
	public void handle(ForeignKey foreignKey, List<Record> data, Connection connection) {
		
		if(!datavalidToHandle(data)) {
			return;
		}
		
		String tableName = resolveTableName(foreignKey.tableName());
		
		// For example, ctids (0,1) and (2,5) give DELETE FROM t WHERE CTID IN ('(0,1)', '(2,5)');.
		String deleteSQL = "DELETE" +" "+ "FROM"+" "+ tableName +" "+ "WHERE" +" "+ "CTID"+" "+"IN"+" "+"("+data.stream().map(record -> "'" + record.getString(1) + "'").collect(Collectors.joining(", ")) +");";			
		LOGGER.log(Level.FINE, "QUERY :: {0}", deleteSQL);
		
		try(Statement statement = connection.createStatement();) {
			statement.executeUpdate(deleteSQL);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while deleting orphan rows from table :: {0} :: with error message :: {1}", new Object[] {tableName, e});
		}
	}
}
