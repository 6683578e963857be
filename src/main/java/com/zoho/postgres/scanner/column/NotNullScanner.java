/*
 * Counts NULL values in a column declared NOT NULL and reports the count only when it is non-zero.
 * Nullable columns are skipped both by isApplicable and by an early null return in scan, and query
 * failures come back as a single EXCEPTION record instead of an exception.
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
 * NotNullScanner -- To check if non-nullable column has NULL values
 * 
 *
 */

public class NotNullScanner implements ColumnScanner {

	private static final Logger LOGGER = Logger.getLogger(NotNullScanner.class.getName());

	@Override
	public boolean isApplicable(Column column) {
		return !column.isNullable();
	}

	@Override
	public List<Record> scan(Column column, Connection connection) throws SQLException {
		if(column.isNullable()) {
			return null;
		}

		StringJoiner joiner = new StringJoiner(" ");
		// Produces SELECT COUNT(*) FROM t WHERE c IS NULL, which always yields exactly one row.
		joiner.add("SELECT").add("COUNT(*)").add("FROM").add(resolveTableName(column.tableName())).add("WHERE").add(resolveColumnName(column.name())); 
		joiner.add("IS NULL");

		String sql = joiner.toString();

		try (Stream<Record> recordStream = Records.sql(sql).connection(connection).forcePlainExecution(true).stream()) {
			List<Record> records = recordStream.collect(RecordCollectors.toReadOnlyList());

			// The first column of that row is the count: 0 means no violations and gives null,
			// while a count such as 3 returns the one-record list carrying 3.
			if(records.get(0).getAsLong(1) == 0) {
				return null;
			}

			return records;
		}
		catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occurred while checking for NULLs over non-nullable column :: {0} :: with error :: {1}", new Object[] {column.tableName() + "." + column.name(), exception });

			// Uses the same EXCEPTION record shape as the other scanners: one CHAR(1) column
			// holding the message.
			List<Meta> metas = Collections.singletonList(Meta.of("CHAR", 1));
			List<String> columnNames = Collections.singletonList("EXCEPTION");
			return Collections.singletonList(Record.from(metas, columnNames, Collections.singletonList(exception.getMessage())));
		}
	}
}
