/*
 * Finds rows that repeat another row's primary-key value. It joins the table to itself on equality
 * of every primary-key column, keeps pairs where the left ctid is smaller, and returns the left
 * ctids as records. For each group of equal keys, the row with the largest ctid is never returned,
 * so deleting the returned rows leaves one row per key. A query failure is not thrown but returned
 * as a one-record list holding the marker "EXCEPTION" and the error message.
 */
package com.zoho.postgres.scanner.primarykey;

import com.zoho.database.model.PrimaryKey;
import com.zoho.db.scanner.primarykey.PrimaryKeyScanner;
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

public class DuplicateValueScanner implements PrimaryKeyScanner {

    private static final Logger LOGGER = Logger.getLogger(DuplicateValueScanner.class.getName());

    @Override
    public List<Record> scan(PrimaryKey primaryKey, Connection connection) throws SQLException {

        /*
        DUPLICATE PRIMARY KEY VALUES ARE SCANNED BASED ON THE COLUMN NAMES WHICH ARE PART OF THE PRIMARY KEY
        SELECT a.ctid FROM table a INNER JOIN table b ON a.col1 = b.col1 AND a.col2 = b.col2 ... AND a.ctid < b.ctid order by a.ctid
        */

        LOGGER.log(Level.FINE, "In DuplicateValueScanner :: {0}", primaryKey.name());

        // Two columns id and org give a.id = b.id and a.org = b.org.
        StringJoiner joiner = new StringJoiner(" and ");
        for (String colName : primaryKey.pkColumnNames()) {
            joiner.add("a." + resolveColumnName(colName) + " = b." + resolveColumnName(colName));
        }

        // With no key columns there is nothing to join on, and null, not an empty list, is
        // returned.
        if (joiner.length() == 0) {
            return null;
        }

        String table = resolveTableName(primaryKey.tableName());
        StringJoiner query = new StringJoiner(" ");

        query.add("SELECT")
                .add("a.ctid")
                .add("FROM")
                .add(table)
                .add("a")
                .add("INNER JOIN")
                .add(table)
                .add("b")
                .add("on")
                .add(joiner.toString())
                .add("and a.ctid < b.ctid order by a.ctid");

        String sql = query.toString();

        LOGGER.log(Level.FINE, "Executing the following query to get duplicate values in primary key with columns :: {0} :: QUERY :: {1}", new String[]{joiner.toString(), sql});

        try (Stream<Record> stream = Records.sql(sql).connection(connection).forcePlainExecution(true).stream()) {
            return stream.collect(RecordCollectors.toReadOnlyList());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while scanning duplicate rows over Primary Key :: {0} :: of table :: {1} :: with exception :: {2}", new Object[]{primaryKey.name(), table, e});
            // A single CHAR column describes the marker record that stands in for the result set
            // on failure.
            Meta meta = Meta.of("CHAR", 1);
            return Collections.singletonList(Record.from(Collections.singletonList(meta), Collections.singletonList("EXCEPTION"), Collections.singletonList(e.getMessage())));
        }
    }
}
