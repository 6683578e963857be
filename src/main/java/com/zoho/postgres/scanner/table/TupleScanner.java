/*
 * Checks a table for damaged tuples through a database function, tuple_scanner, which prepare
 * installs from the TupleScanner.sql resource and abort drops again. scan calls that function with
 * the table and reads the first column of its first row; a missing row or a null value means no
 * corruption and yields null. A non-null value passes the table to TupleSequentialScanner, which
 * is prepared, run and dropped inside the same call, and its rows become the result. scan needs
 * the function to exist, so prepare must run first on the same database, and abort afterwards.
 */
package com.zoho.postgres.scanner.table;

import com.zoho.database.model.Table;
import com.zoho.db.scanner.table.TableScanner;
import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class TupleScanner implements TableScanner {

    private static final Logger LOGGER = Logger.getLogger(TupleScanner.class.getName());
    /**
     * The full signature serves two uses: scan calls the part before the parenthesis, while DROP
     * FUNCTION in abort needs the argument types to pick the right function.
     */
    private final String sqlFunction = "tuple_scanner(regclass)";
    private final String sqlFileName = "TupleScanner.sql";

    @Override
    public void prepare(Connection connection) {

        try {

            String sql = "";
            // The resource is found through this class's class loader, and its lines are joined,
            // each prefixed with a newline, into one script sent as a single statement. Any
            // failure here, including a resource that cannot be opened, is logged and rethrown as
            // a RuntimeException.
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(sqlFileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;

            while ((line = reader.readLine()) != null) {

                sql = sql + "\n" + line;
            }
            try (Statement statement = connection.createStatement();
            ) {
                statement.execute(sql);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while loading sql file ", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Record> scan(Table table, Connection connection) throws SQLException {

        // Cutting the argument list off the signature gives select * from tuple_scanner(?), with
        // the resolved table name bound to the single parameter.
        String tupleScannerSQL = "select * from " + sqlFunction.substring(0, sqlFunction.indexOf("(")) + "(?)";
        String corruption = null;
        try (Stream<Record> recordStream = Records.sql(tupleScannerSQL, resolveTableName(table.name()))
                .connection(connection)
                .forcePlainExecution(true)
                .stream();
        ) {
            Record record = recordStream
                    .findFirst().orElse(null);
            // Only column 1 of the first row is read; any further rows are ignored.
            if (record != null)
                corruption = record.getString(1);
        } catch (Exception exception) {
            // A query failure returns the same one-record EXCEPTION list the other scanners use,
            // and the row-level scan is skipped.
            LOGGER.log(Level.SEVERE, "Exception occurred while scanning rows over table :: {0} with exception :: {1}", new Object[]{table.name(), exception});
            Meta meta = Meta.of("CHAR", 1);
            List<Meta> metas = Collections.singletonList(meta);
            List<String> columnNames = Collections.singletonList("EXCEPTION");
            return Collections.singletonList(Record.from(metas, columnNames, Collections.singletonList(exception.getMessage())));
        }
        if (Objects.isNull(corruption)) {
            return null;
        } else {
            // Corruption found: locate the affected rows with the sequential scanner
            LOGGER.log(Level.SEVERE, "Table :: {0} :: has :: {1} :: corruption", new Object[]{table.name(), corruption});
            LOGGER.log(Level.INFO, "Going to get corrupted rows in table :: {0}", table.name());
            // The helper's prepare, scan and abort run in that order on the same connection, so
            // its function exists only for the duration of this call when the scan completes.
            TupleSequentialScanner tupleSequentialScanner = new TupleSequentialScanner();
            tupleSequentialScanner.prepare(connection);
            tupleSequentialScanner.isApplicable(table);
            List<Record> corruptedrows = tupleSequentialScanner.scan(table, connection);
            tupleSequentialScanner.abort(connection);

            return corruptedrows;
        }
    }

    @Override
    public void abort(Connection connection) {
        try (Statement statement = connection.createStatement();
        ) {
            // IF EXISTS lets abort run even when prepare never created the function; an
            // SQLException is rethrown unchecked.
            statement.execute("DROP FUNCTION IF EXISTS " + sqlFunction);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
