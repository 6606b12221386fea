package db.sqlite;

/**
 * A query: its SQL text and the arguments it binds to a program.
 */
public interface SupportSQLiteQuery {

    /** Returns the SQL text of the query. */
    String getSql();

    /** Binds the query's arguments to the given program. */
    void bindTo(SupportSQLiteProgram program);
}
