/*
 * Deletes rows by physical row id (CTID) from a unique key's table, taking the id from the first
 * column of each scanned record, the column DuplicateValueScanner selects. It accepts every unique
 * key, returns early when datavalidToHandle rejects the data, and logs a failed delete instead of
 * throwing.
 */
package com.zoho.postgres.scanner.uniquekey;

import com.zoho.database.model.UniqueKey;
import com.zoho.db.scanner.uniquekey.UniqueKeyHandler;
import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DuplicateValueHandler implements UniqueKeyHandler {

    private static final Logger LOGGER = Logger.getLogger(DuplicateValueHandler.class.getName());


    @Override
    public boolean isApplicable(UniqueKey uniqueKey) {
        return true;
    }

    @Override
    public void handle(UniqueKey uniqueKey, List<Record> data, Connection connection) {

        if (!datavalidToHandle(data)) {
            return;
        }

        String tableName = resolveTableName(uniqueKey.tableName());
        // Each record's first column is quoted and comma-joined; records holding (0,1) and (0,2)
        // give DELETE FROM t WHERE CTID IN ('(0,1)', '(0,2)');
        String deleteSQL = "DELETE FROM " + tableName + " WHERE CTID IN (" + data.stream().
                map(record -> "'" + record.getString(1) + "'").collect(Collectors.joining(", ")) + ");";

        LOGGER.log(Level.FINE, "QUERY :: {0}", deleteSQL);
        try (Statement statement = connection.createStatement();
        ) {
            // All listed rows go in one statement, and the returned update count is not checked.
            statement.executeUpdate(deleteSQL);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting orphan rows from table :: {0} :: with error message :: {1}", new Object[]{tableName, e});
        }
    }
}
