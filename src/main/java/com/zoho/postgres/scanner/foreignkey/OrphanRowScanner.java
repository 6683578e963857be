/*
 * Finds child rows whose foreign-key values have no matching parent row, by LEFT JOINing the child
 * table to the parent on every key column and keeping rows where the parent side is NULL. The
 * child table's column metadata comes from DBScanner and decides which key columns also get an IS
 * NOT NULL filter. The matching ctids are returned as records for OrphanRowHandler to delete. An
 * empty list means no orphans, and query failures return a single EXCEPTION record.
 */
package com.zoho.postgres.scanner.foreignkey;

import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Table;
import com.zoho.db.scanner.DBScanner;
import com.zoho.db.scanner.foreignkey.ForeignKeyScanner;
import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;

import java.sql.Connection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * OrphanRowScanner -- Scanner to find any orphan rows in column over a foreign key in a table.
 * 
 *
 */

public class OrphanRowScanner implements ForeignKeyScanner {
	
	private static final Logger LOGGER = Logger.getLogger(OrphanRowScanner.class.getName());

	@Override
	public List<Record> scan(ForeignKey foreignKey, Connection connection) {
		
		LOGGER.log(Level.FINE, "In orphan row scanner :: {0}", foreignKey.name());
		
		String tableName = foreignKey.tableName();
		Table table = DBScanner.getTable(tableName);
		
		// A missing table is thrown as NullPointerException here, before the try block, so it is
		// not turned into an EXCEPTION record.
		if(table == null) {
			throw new NullPointerException("Table details not found");
		}
		
		tableName = resolveTableName(tableName);
		String parentTableName = resolveTableName(foreignKey.parentTableName());
		
		List<String> fkRefColumns = new LinkedList<>();
		
		for (ForeignKey.ForeignKeyColumn column :  foreignKey.fkColumns()) {
			fkRefColumns.add(resolveColumnName(column.parentColumnName()));
		}
		StringJoiner stringJoiner = new StringJoiner(" ");
		stringJoiner.add("SELECT" + " ");
		stringJoiner.add(tableName + ".CTID ");
		// The child table is aliased by its own resolved name and the parent as alias, e.g. FROM t
		// t LEFT JOIN p alias ON.
		stringJoiner.add("FROM").add(tableName).add(tableName);
		
		stringJoiner.add("LEFT JOIN").add(parentTableName).add("alias").add("ON");
		
		// Pairs each child column with its parent column; for example, key (a, b) referencing (x,
		// y) gives t.a = alias.x AND t.b = alias.y.
		StringJoiner joinConditions = new StringJoiner(" AND ");
		for (ForeignKey.ForeignKeyColumn column :  foreignKey.fkColumns()) {
			
			StringJoiner condition = new StringJoiner(" ");
			condition.add(tableName+"."+resolveColumnName(column.columnName())).add("=").add("alias."+resolveColumnName(column.parentColumnName()));
			joinConditions.add(condition.toString());
		}
		stringJoiner.add(joinConditions.toString());
		// An unmatched left join leaves every parent column NULL, so each one must be NULL for the
		// row to count as an orphan.
		StringJoiner whereConditions = new StringJoiner( " AND ");
		for (String columnName : fkRefColumns) {
			
			StringJoiner condition = new StringJoiner(" ");
			condition.add("alias."+columnName).add("IS").add("NULL");
			whereConditions.add(condition.toString());
			
		}
		
		if(whereConditions.toString() != null) {
			
			// Each nullable child key column gets an IS NOT NULL condition, so rows whose key is
			// NULL are not reported as orphans.
			for (ForeignKey.ForeignKeyColumn column :  foreignKey.fkColumns()) {
				if(table.column(column.columnName()).isNullable()) {
					
					StringJoiner condition = new StringJoiner(" ");
					condition.add(tableName+"."+resolveColumnName(column.columnName())).add("IS NOT").add("NULL");
					whereConditions.add(condition.toString());
				}
			}
		}
		stringJoiner.add("WHERE").add(whereConditions.toString());
		
		String sql = stringJoiner.toString();
		
		LOGGER.log(Level.FINE, "SQL :: {0}", sql);
		
		try(Stream<Record> recordStream = Records.sql(sql).connection(connection).forcePlainExecution(true).stream()) {
			
			// The list is returned even when empty, unlike the column scanners, which return null
			// when they find nothing.
			return recordStream.collect(RecordCollectors.toReadOnlyList());
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occurred while scanning orphan rows over Foreign key :: {0} :: of table :: {1} :: with exception :: {2}", new Object[] {foreignKey.name(), tableName, exception });
			
			List<Meta> metas = Collections.singletonList(Meta.of("CHAR", 1));
			List<String> columnNames = Collections.singletonList("EXCEPTION");
			return Collections.singletonList(Record.from(metas, columnNames, Collections.singletonList(exception.getMessage())));
		}
	}
}
