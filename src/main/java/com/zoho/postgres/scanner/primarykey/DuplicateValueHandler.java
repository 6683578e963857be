/*
 * Removes rows that share a primary-key value, taking as input the rows found by a scan whose
 * first column holds each row's ctid. A first pass deletes each ctid one at a time and collects
 * the ones whose delete threw. If any remain and forced handling is configured, it checks through
 * information_schema that no foreign key references the table. It then drops the primary-key
 * constraint, reindexes, deletes the collected rows and re-adds the constraint as one unit,
 * dropping a session temp table at the end.
 */
package com.zoho.postgres.scanner.primarykey;

import com.zoho.database.model.PrimaryKey;
import com.zoho.db.scanner.primarykey.PrimaryKeyHandler;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class DuplicateValueHandler implements PrimaryKeyHandler {

    private static final Logger LOGGER = Logger.getLogger(DuplicateValueHandler.class.getName());

    @Override
    public boolean isApplicable(PrimaryKey primaryKey) {
        // Accepts every primary key; filtering is left to the data passed to handle.
        return true;
    }

    @Override
    public void handle(PrimaryKey primaryKey, List<Record> data, Connection connection) {
        if (!datavalidToHandle(data)) {
            return;
        }

        String table = resolveTableName(primaryKey.tableName());
        // Despite its name, this list only gathers ctids whose single-row delete threw, for the
        // forced pass below.
        List<String> ctidToBeDeleted = new ArrayList<>();

        // Deleting the duplicate values individually
        try (Statement statement = connection.createStatement()) {
            data.forEach(record -> {
                // Column 1 is the ctid selected by the scan; a ctid listed twice gives a second
                // delete that matches no row and raises no error.
                String ctid = record.getString(1);
                LOGGER.log(Level.FINE, "Going to delete row from TABLE :: {0} :: with CTID :: {1}", new Object[]{table, ctid});
                String query = "DELETE FROM " + table + " WHERE ctid = '" + ctid + "'";
                try {
                    statement.execute(query);
                } catch (SQLException e) {
                    LOGGER.log(Level.WARNING, "Error while deleting duplicate value with CTID :: {0} and with error message :: {1}", new Object[]{ctid, e.getMessage()});
                    // A failed delete is logged and the loop moves on, so one bad row does not
                    // stop the others.
                    ctidToBeDeleted.add(ctid);
                }
            });
        } catch (SQLException e) {
            // If the statement cannot be created, nothing is deleted and the list stays empty, so
            // the method returns just below.
            LOGGER.log(Level.SEVERE, "Error while creating statement object", e);
        }

        // Every delete succeeded; the forced pass is not needed, and its IN list is never built
        // empty.
        if (ctidToBeDeleted.isEmpty()) {
            return;
        }

        LOGGER.log(Level.INFO, "Some duplicate values with following CTIDs are not deleted :: {0}::. Going to delete them in a different way!!", ctidToBeDeleted);

        if (!getConfig().forceHandle()) {
            LOGGER.log(Level.INFO, "Force delete is not enabled. So, skipping the force deletion of duplicate values");
            return;
        }

        // Checking whether the table has any child table
        String checkForChildTableQuery = "SELECT EXISTS (SELECT 1 FROM information_schema.constraint_column_usage WHERE table_name = ? AND constraint_name IN (SELECT constraint_name FROM information_schema.table_constraints WHERE constraint_type = 'FOREIGN KEY')) AS is_parent_table;";
        // The table name is bound as a parameter, unlike the quoted names spliced into the other
        // queries.
        try (Stream<Record> stream = Records.sql(checkForChildTableQuery, primaryKey.tableName()).forcePlainExecution(true).connection(connection).stream()) {
            Record result = stream.findFirst().orElse(null);
            // A missing result is treated like a referenced table, so the forced pass only runs
            // when the check positively answers false.
            if (result == null || Boolean.parseBoolean(result.getString(1))) {
                LOGGER.log(Level.SEVERE, "Table :: {0} :: has child tables. Individual tables alone are handled currently", primaryKey.tableName());
                return;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while checking for child tables", e);
            return;
        }

        LOGGER.log(Level.INFO, "Table does not have any child tables");
        try (Statement statement = connection.createStatement()) {
            String reindexQuery = "REINDEX TABLE " + table;
            // For ctids (0,1) and (0,5) this builds DELETE FROM t WHERE ctid IN ('(0,1)',
            // '(0,5)').
            String deleteQuery = "DELETE FROM " + table + " WHERE ctid IN (" + ctidToBeDeleted.stream().map(ctid -> "'" + ctid + "'").reduce((s1, s2) -> s1 + ", " + s2).orElse("") + ")";
            StringJoiner dropQuery = new StringJoiner("; ");
            StringJoiner createQuery = new StringJoiner("; ");
            dropQuery.add("ALTER TABLE " + table + " DROP CONSTRAINT IF EXISTS " + resolveTableName(primaryKey.name()));
            // Columns are joined in pkColumnNames order, so the re-created key keeps that column
            // order.
            createQuery.add("ALTER TABLE " + table + " ADD CONSTRAINT " + resolveTableName(primaryKey.name()) + " PRIMARY KEY (" + primaryKey.pkColumnNames().stream().map(col -> resolveColumnName(col)).reduce((s1, s2) -> s1 + ", " + s2).orElse("") + ")");
            LOGGER.log(Level.FINE, "Going to execute the following queries :: {0} :: {1} :: {2} :: {3}", new Object[]{dropQuery.toString(), reindexQuery, deleteQuery, createQuery.toString()});

            // BEGINNING THE TRANSACTION IF NOT STARTED ALREADY
            if (connection.getAutoCommit()) {
                LOGGER.log(Level.FINEST, "Starting a new transaction");
                statement.execute("BEGIN");
            }

            // Order matters: the rows are deleted after the constraint is dropped and before it is
            // re-added, so ADD CONSTRAINT checks the table without them; if duplicates remain it
            // fails and the work is rolled back.
            try {
                statement.execute(dropQuery.toString());
                statement.execute(reindexQuery);
                statement.execute(deleteQuery);
                statement.execute(createQuery.toString());
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Error while deleting duplicate values", e);
                // ROLLBACK THE TRANSACTION
                if (connection.getAutoCommit()) {
                    LOGGER.log(Level.FINEST, "Rolling back the transaction");
                    statement.execute("ROLLBACK");
                }
                return;
            }

            // COMMITING THE TRANSACTION
            if (connection.getAutoCommit()) {
                LOGGER.log(Level.FINEST, "Committing the transaction");
                statement.execute("COMMIT");
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Error while deleting duplicate values", e);
            return;
        } finally {
            // DELETING THE TEMP TABLE
            try (Statement statement = connection.createStatement()) {
                String dropTempTableQuery = "DROP TABLE if exists pg_temp.temp_table";
                statement.execute(dropTempTableQuery);
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Error while deleting temporary table", e);
            }
        }
    }
}
