/*
 * Finds rows that repeat another row's values on every column of a unique key by joining the key's
 * table with itself on those columns, and returns the ctid of each match as a read-only list.
 * Nullable key columns must also be non-null on the a side. A query failure becomes a single
 * EXCEPTION record instead of an exception.
 */
package com.zoho.postgres.scanner.uniquekey;

import com.zoho.database.model.UniqueKey;
import com.zoho.db.scanner.DBScanner;
import com.zoho.db.scanner.uniquekey.UniqueKeyScanner;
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

public class DuplicateValueScanner implements UniqueKeyScanner {

    private static final Logger LOGGER = Logger.getLogger(DuplicateValueScanner.class.getName());

    @Override
    public List<Record> scan(UniqueKey uniqueKey, Connection connection) throws SQLException {

        LOGGER.log(Level.FINE, "In Unique key DuplicateValueScanner :: {0}", uniqueKey.name());

        // For a key on (x, y) the join condition reads a.x = b.x AND a.y = b.y, with each name
        // passed through resolveColumnName.
        StringJoiner ukColumn = new StringJoiner(" AND ");
        for (String column : uniqueKey.ukColumnNames()) {
            ukColumn.add("a." + resolveColumnName(column) + " = b." + resolveColumnName(column));
        }
        String criteria = "";
        StringJoiner ukNullColumn = new StringJoiner(" AND ");

        for (String column : uniqueKey.ukColumnNames()) {
            // Nullability is read per column from the table model that DBScanner returns, and only
            // nullable columns add an IS NOT NULL test.
            if (DBScanner.getTable(uniqueKey.tableName()).column(column).isNullable())
                ukNullColumn.add("a." + resolveColumnName(column) + " IS NOT NULL");
        }

        // When no key column is nullable, the joiner stays empty and criteria stays empty, so the
        // query gets no WHERE clause.
        if (ukNullColumn.toString() != null && !ukNullColumn.toString().isEmpty()) {
            criteria = " WHERE " + ukNullColumn.toString();
        }

        // Self join on the unique key columns; a.ctid < b.ctid picks every duplicate except the last one
        String tableName = resolveTableName(uniqueKey.tableName());
        // With one nullable column x the query reads SELECT a.ctid FROM t a INNER JOIN t b ON a.x
        // = b.x AND a.ctid < b.ctid WHERE a.x IS NOT NULL ORDER BY a.ctid. A row is listed once
        // for each later copy, so three copies return the first ctid twice and the second once.
        StringJoiner stringJoiner = new StringJoiner(" ");
        stringJoiner.add("SELECT")
                .add("a.ctid")
                .add("FROM")
                .add(tableName)
                .add("a")
                .add("INNER JOIN")
                .add(tableName)
                .add("b")
                .add("ON")
                .add(ukColumn.toString())
                .add("AND")
                .add("a.ctid < b.ctid")
                .add(criteria)
                .add("ORDER BY a.ctid");

        String sql = stringJoiner.toString();
        LOGGER.log(Level.FINE, "SQL :: {0}", sql);
        try (Stream<Record> recordStream = Records.sql(sql)
                .connection(connection)
                .forcePlainExecution(true)
                .stream();
        ) {
            return recordStream
                    .collect(RecordCollectors.toReadOnlyList());
        } catch (Exception exception) {
            // The failure is logged with the key name and the resolved table name.
            LOGGER.log(Level.SEVERE, "Exception occurred while scanning duplicate rows over Unique key :: {0} :: of table :: {1} :: with exception :: {2}", new Object[]{uniqueKey.name(), tableName, exception});
            Meta meta = Meta.of("CHAR", 1);
            List<Meta> metas = Collections.singletonList(meta);
            List<String> columnNames = Collections.singletonList("EXCEPTION");
            return Collections.singletonList(Record.from(metas, columnNames, Collections.singletonList(exception.getMessage())));
        }
    }
}
