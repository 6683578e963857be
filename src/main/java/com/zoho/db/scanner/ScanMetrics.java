/*
 * Holds the scan findings for one table, grouped by what they concern: the table itself, its
 * primary key, and each column, foreign key and unique key. It renders them as a fixed-width text
 * report. The add methods ignore null or empty lists, so a key appears in a map only when it has
 * findings, and ScanDB prints toString() for each instance it receives.
 */
package com.zoho.db.scanner;

import com.zoho.database.model.Column;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Table;
import com.zoho.database.model.UniqueKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanMetrics {

    Table table;

    List<Metric> tableMetrics;
    List<Metric> primaryKeyMetrics;
    /**
     * Keyed by model object, so replacement and lookup depend on Column's equals and hashCode.
     * Report rows follow HashMap iteration order, not column order.
     */
    Map<Column,List<Metric>> columnMetrics;
    Map<ForeignKey,List<Metric>> foreignKeyMetrics;
    Map<UniqueKey,List<Metric>> uniqueKeyMetrics;

    public ScanMetrics(Table table){
        this.table = table;
        tableMetrics = new ArrayList<>();
        columnMetrics = new HashMap<>();
        primaryKeyMetrics = new ArrayList<>();
        foreignKeyMetrics = new HashMap<>();
        uniqueKeyMetrics = new HashMap<>();
    }

    /**
     * Table and primary key metrics accumulate across calls.
     */
    protected void addTableMetrics(List<Metric> tableMetrics){
        if(tableMetrics == null || tableMetrics.isEmpty()){
            return;
        }
        this.tableMetrics.addAll(tableMetrics);
    }

    /**
     * Unlike table metrics, a second call for the same column replaces that column's earlier list
     * instead of appending to it; the list passed in is stored as given.
     */
    protected void addColumnMetrics(Column column, List<Metric> columnMetrics){
        if(columnMetrics == null || columnMetrics.isEmpty()){
            return;
        }
        this.columnMetrics.put(column, columnMetrics);
    }

    protected void addPrimaryKeyMetrics(List<Metric> primaryKeyMetrics){
        if(primaryKeyMetrics == null || primaryKeyMetrics.isEmpty()){
            return;
        }
        this.primaryKeyMetrics.addAll(primaryKeyMetrics);
    }

    protected void addForeignKeyMetrics(ForeignKey foreignKey, List<Metric> foreignKeyMetrics){
        if(foreignKeyMetrics == null || foreignKeyMetrics.isEmpty()){
            return;
        }
        this.foreignKeyMetrics.put(foreignKey, foreignKeyMetrics);
    }

    protected void addUniqueKeyMetrics(UniqueKey uniqueKey, List<Metric> uniqueKeyMetrics){
        if(uniqueKeyMetrics == null || uniqueKeyMetrics.isEmpty()){
            return;
        }
        this.uniqueKeyMetrics.put(uniqueKey, uniqueKeyMetrics);
    }

    @Override
    public String toString() {
        // The count uses list entries for the table and primary key but map keys for the other
        // three. For example, two findings on one column plus one table finding give 2, not 3.
        int scannedObjects = tableMetrics.size() + columnMetrics.size() + primaryKeyMetrics.size() + foreignKeyMetrics.size() + uniqueKeyMetrics.size();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Table :: ").append(table.name()).append(", ").append("Scan Runs :: ").append(scannedObjects);
        if(scannedObjects == 0){
            return stringBuilder.toString();
        }
        // There are six left-aligned report columns; each data row fills only the first two
        // through typeFormat, and the appended metric text supplies the rest.
        String format = "%-15s %-30s %-80s %-15s %-15s %-50s";
        String typeFormat = "%-15s %-30s ";
        stringBuilder.append("\n").append(String.format(format, "Scan Type", "Meta", "Scanner", "Before", "After", "Handler"));
        stringBuilder.append("\n").append(String.format(format, "---------", "----", "-------", "------", "-----", "-------"));
        if(!tableMetrics.isEmpty()){
            tableMetrics.forEach(metric -> stringBuilder.append("\n").append(String.format(typeFormat, "Table", table.name())).append(metric));
        }
        if(!columnMetrics.isEmpty()){
            columnMetrics.forEach((column, metrics) ->{
                metrics.forEach(metric -> stringBuilder.append("\n").append(String.format(typeFormat, "Column", column.name())).append(metric));
            });
        }
        if(!primaryKeyMetrics.isEmpty()){
            // This needs primaryKey() to be non-null whenever primary key metrics were added.
            primaryKeyMetrics.forEach(metric -> stringBuilder.append("\n").append(String.format(typeFormat, "Primary Key", table.primaryKey().name())).append(metric));
        }
        if(!foreignKeyMetrics.isEmpty()){
            foreignKeyMetrics.forEach((foreignKey, metrics) ->{
                metrics.forEach(metric -> stringBuilder.append("\n").append(String.format(typeFormat, "Foreign Key", foreignKey.name())).append(metric));
            });
        }
        if(!uniqueKeyMetrics.isEmpty()){
            uniqueKeyMetrics.forEach((uniqueKey, metrics) ->{
                metrics.forEach(metric -> stringBuilder.append("\n").append(String.format(typeFormat, "Unique Key", uniqueKey.name())).append(metric));
            });
        }
        // A closing dash row ends the table.
        stringBuilder.append("\n").append(String.format(format, "---------", "----", "-------", "------", "-----", "-------"));

        return stringBuilder.toString();
    }

    /**
     * The getters return the live collections, so changes made by callers show up here and in the
     * report.
     */
    public Table getTable() {
        return table;
    }

    public List<Metric> getTableMetrics() {
        return tableMetrics;
    }

    public List<Metric> getPrimaryKeyMetrics() {
        return primaryKeyMetrics;
    }

    public Map<Column, List<Metric>> getColumnMetrics() {
        return columnMetrics;
    }

    public Map<ForeignKey, List<Metric>> getForeignKeyMetrics() {
        return foreignKeyMetrics;
    }

    public Map<UniqueKey, List<Metric>> getUniqueKeyMetrics() {
        return uniqueKeyMetrics;
    }
}
