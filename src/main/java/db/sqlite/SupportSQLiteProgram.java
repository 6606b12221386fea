package db.sqlite;

import java.io.Closeable;

/**
 * Binds values to the parameters of a query; parameter indexes are 1-based.
 */
public interface SupportSQLiteProgram extends Closeable {

    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    void bindBlob(int index, byte[] value);
}
