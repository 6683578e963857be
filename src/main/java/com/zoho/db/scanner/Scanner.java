/*
 * Contract for a check run on one schema object of type T. Only scan must be implemented and
 * returns the records it finds; the other methods have defaults, and the name and config helpers
 * delegate to DBScanner's static methods.
 */
package com.zoho.db.scanner;

import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

@FunctionalInterface
public interface Scanner<T> {
    public default void prepare(Connection connection){}
    public default boolean isApplicable(T t){return true;};
    public List<Record> scan(T t, Connection connection) throws SQLException;
    public default void abort(Connection connection){}
    public default String resolveColumnName(String columnName){
        return DBScanner.resolveColumnName(columnName);
    }
    public default String resolveTableName(String tableName){
        return DBScanner.resolveTableName(tableName);
    }
    public default DBCheckConfig getConfig(){return DBScanner.getConfig();};
}
