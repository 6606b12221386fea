/*
 * Checks SimpleSQLiteQuery.bindTo against a real in-memory SQLite statement: the query's SQL is
 * compiled, each argument goes through an anonymous SupportSQLiteProgram to the matching
 * SQLiteStatement bind call, and the joined result shows how each value was bound.
 */
package db.sqlite;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** bindTo binds each argument, by its type, to the 1-based parameters of a real SQLite statement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleSQLiteQueryTest {

    @Test
    public void bindToBindsEachArgumentByType() {
        // Five placeholders take five arguments; ifnull turns the fourth into 'none' only if it is
        // bound as SQL NULL.
        SimpleSQLiteQuery query = new SimpleSQLiteQuery(
                "SELECT ? || '/' || ? || '/' || ? || '/' || ifnull(?, 'none') || '/' || ?",
                new Object[]{"a", 7, true, null, 1.5f});
        // A null path opens an in-memory database, so nothing is left on disk.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        SQLiteStatement statement = db.compileStatement(query.getSql());

        query.bindTo(new SupportSQLiteProgram() {
            @Override public void bindNull(int index) { statement.bindNull(index); }
            @Override public void bindLong(int index, long value) { statement.bindLong(index, value); }
            @Override public void bindDouble(int index, double value) { statement.bindDouble(index, value); }
            @Override public void bindString(int index, String value) { statement.bindString(index, value); }
            @Override public void bindBlob(int index, byte[] value) { statement.bindBlob(index, value); }
            @Override public void close() { statement.close(); }
        });

        // True must come out as the number 1 and the float as 1.5 for the joined string to match.
        assertEquals("a/7/1/none/1.5", statement.simpleQueryForString());
        db.close();
    }
}
