/*
 * Lists the individual corrupted rows of a table through get_corrupted_data, a database function
 * that prepare installs from the GetCorruptedTuples.sql resource and abort drops. scan passes the
 * table and an array of its primary key column names to that function and returns every row it
 * yields as a read-only list. It applies only to tables whose primary key has at least one column,
 * and TupleScanner runs it once its own check reports corruption.
 */
package com.zoho.postgres.scanner.table;

import com.zoho.database.model.Table;
import com.zoho.db.scanner.table.TableScanner;
import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Array;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class TupleSequentialScanner implements TableScanner {


    private static final Logger LOGGER = Logger.getLogger(TupleSequentialScanner.class.getName());
    /**
     * The signature carries both argument types, so DROP FUNCTION in abort targets this
     * two-argument function; scan uses only the name before the parenthesis.
     */
    private final String sqlFunction = "get_corrupted_data(regclass, text[])";
    private final String sqlFileName = "GetCorruptedTuples.sql";

    @Override
    public void prepare(Connection connection) {

        try {

            String sql = "";
            // The resource lines are joined with leading newlines and executed as one statement;
            // any failure is logged and rethrown as a RuntimeException.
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
    public boolean isApplicable(Table table) {
        // A table with no primary key and one whose key lists no columns both count as not
        // applicable.
        if (table.primaryKey() != null && table.primaryKey().pkColumnNames().size() > 0)
            return true;
        return false;
    }

    @Override
    public List<Record> scan(Table table, Connection connection) throws SQLException {

        // Builds a VARCHAR SQL array of the key columns, each passed through resolveColumnName, in
        // the order pkColumnNames returns them; a key on (id, version) gives a two-element array.
        // A primary key must be present, which isApplicable checks.
        Array array = connection.createArrayOf(JDBCType.VARCHAR.getName(), table.primaryKey().pkColumnNames().stream().map(pk -> resolveColumnName(pk)).toArray());
        // Gives select * from get_corrupted_data(?, ?), bound below to the resolved table name and
        // the key array.
        String sql = "select * from " + sqlFunction.substring(0, sqlFunction.indexOf("(")) + "(?, ?)";

        try (Stream<Record> recordStream = Records.sql(sql, resolveTableName(table.name()), array)
                .connection(connection)
                .forcePlainExecution(true)
                .stream();
        ) {
            return recordStream
                    .collect(RecordCollectors.toReadOnlyList());

        } catch (Exception exception) {
            // A failure comes back as one EXCEPTION record holding the message instead of being
            // thrown.
            LOGGER.log(Level.SEVERE, "Exception occurred while scanning rows over table :: {0} with exception :: {1}", new Object[]{table.name(), exception});
            Meta meta = Meta.of("CHAR", 1);
            List<Meta> metas = Collections.singletonList(meta);
            List<String> columnNames = Collections.singletonList("EXCEPTION");
            return Collections.singletonList(Record.from(metas, columnNames, Collections.singletonList(exception.getMessage())));
        }
    }

    @Override
    public void abort(Connection connection) {
        try (Statement statement = connection.createStatement();
        ) {
            statement.execute("DROP FUNCTION IF EXISTS " + sqlFunction);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
