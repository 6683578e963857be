/*
 * Finds the rows of a citext column whose value contains the U+001A (^Z) character and returns
 * their ctids as records for CtrlZHandler to clean up. It returns null when nothing matches, and
 * on a query failure it returns a single EXCEPTION record holding the error message.
 */
package com.zoho.postgres.scanner.column;

import com.zoho.database.model.Column;
import com.zoho.db.scanner.column.ColumnScanner;
import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * CtrlZScanner -- scanner for citext columns, to check for ctrlz charater.
 * 
 *
 */

public class CtrlZScanner implements ColumnScanner {

	private static final Logger LOGGER = Logger.getLogger(CtrlZScanner.class.getName());

	@Override
	public boolean isApplicable(Column column) {
		return column.type().equals("citext");
	}

	@Override
	public List<Record> scan(Column column, Connection connection) throws SQLException {
		LOGGER.log(Level.FINE, "In CtrlZ scanner :: {0}", column.name());

		StringJoiner joiner = new StringJoiner(" ");
		
		// Produces SELECT ctid FROM t WHERE c ILIKE U&'%\001A%', where the percent signs let the
		// character match anywhere in the value.
		joiner.add("SELECT").add("ctid").add("FROM").add(resolveTableName(column.tableName())).add("WHERE").add(resolveColumnName(column.name()));
		joiner.add("ILIKE").add("U&"+"'%\\001A%'");
		
		String sql = joiner.toString();
		
		try(Stream<Record> recordStream = Records.sql(sql).connection(connection).forcePlainExecution(true).stream()) {

			List<Record> records = recordStream.collect(RecordCollectors.toReadOnlyList());
			if (records.isEmpty()) {
				// No matches are reported as null rather than as an empty list.
				return null;
			}
			return records;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occurred while checking for ctrlz characters in column :: {0} :: with error message :: {1}", new Object[] {column.tableName() + "." + column.name(), exception});

			// Errors are folded into one record with a CHAR(1) column named EXCEPTION whose value
			// is the message, so query failures come back as data instead of being thrown.
			List<Meta> metas = Collections.singletonList(Meta.of("CHAR", 1));
			List<String> columnNames = Collections.singletonList("EXCEPTION");
			return Collections.singletonList(Record.from(metas, columnNames, Collections.singletonList(exception.getMessage())));
		}
	}
}
