/*
 * Compiled SQL with bindable parameters, run as an insert or an update/delete.
 */
package db.sqlite;

public interface SupportSQLiteStatement extends SupportSQLiteProgram {
    long executeInsert();

    int executeUpdateDelete();
}
