/*
 * Counts the rows of one table with a single SELECT that returns the table name as a text literal
 * beside COUNT(*), and returns the result rows as a read-only list. If the query fails, the error
 * is logged and turned into a one-row record whose single EXCEPTION column holds the exception
 * message, so the caller gets a list instead of an exception.
 */
package com.zoho.postgres.scanner.table;

import com.zoho.database.model.Table;
import com.zoho.db.scanner.table.TableScanner;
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

public class RowCountScanner implements TableScanner {

    private static final Logger LOGGER = Logger.getLogger(RowCountScanner.class.getName());

    @Override
    public List<Record> scan(Table table, Connection connection) throws SQLException {

        // Joining the parts with single spaces gives, for a table named orders, SELECT 'orders' ,
        // COUNT(*) FROM followed by the resolved name; the literal uses the raw table name, while
        // FROM uses resolveTableName.
        StringJoiner stringJoiner = new StringJoiner(" ");
        stringJoiner.add("SELECT")
                .add("'" + table.name() + "'")
                .add(",")
                .add("COUNT(*)")
                .add("FROM")
                .add(resolveTableName(table.name()));

        String sql = stringJoiner.toString();
        try (
                Stream<Record> recordStream = Records.sql(sql)
                        .forcePlainExecution(true)
                        .connection(connection)
                        .stream();
        ) {
            return recordStream
                    .collect(RecordCollectors.toReadOnlyList());
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while scanning row count over table :: {0} with exception :: {1}", new Object[]{table.name(), exception});
            // The fallback record has one CHAR column named EXCEPTION whose value is the exception
            // message, which can be null for exceptions created without one.
            Meta meta = Meta.of("CHAR", 1);
            List<Meta> metas = Collections.singletonList(meta);
            List<String> columnNames = Collections.singletonList("EXCEPTION");
            return Collections.singletonList(Record.from(metas, columnNames, Collections.singletonList(exception.getMessage())));
        }

    }
}
