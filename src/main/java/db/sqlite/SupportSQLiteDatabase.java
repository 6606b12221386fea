/*
 * Database handle: statements run through execSQL, and queries return Android Cursors. A
 * SupportSQLiteQuery such as SimpleSQLiteQuery supplies the SQL and its 1-based bind values.
 * Transactions use begin, mark-successful and end calls, and closing comes through Closeable.
 */
package db.sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SupportSQLiteDatabase extends Closeable {
    void beginTransaction();

    void execSQL(String query, Object[] bindArgs);

    Cursor rawQuery(String query);

    SupportSQLiteStatement compileStatement(String sql);

    Cursor query(final SupportSQLiteQuery query, CancellationSignal cancellationSignal);

    void execSQL(String query);

    Cursor query(SupportSQLiteQuery query);

    void endTransaction();

    boolean inTransaction();

    void setTransactionSuccessful();

    List<Pair<String, String>> getAttachedDbs();

    String getPath();

    boolean isOpen();
}
