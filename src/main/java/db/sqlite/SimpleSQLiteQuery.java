package db.sqlite;

/**
 * A basic implementation of SupportSQLiteQuery.
 * <p>
 * This class does not do any sanitization of the query, make sure it is a valid SQL query.
 */
public final class SimpleSQLiteQuery implements SupportSQLiteQuery {
    private final String query;
    private final Object[] bindArgs;

    /**
     * Creates an SQLite query.
     *
     * @param query    The query string.
     * @param bindArgs The array of bind arguments.
     *                 Supported types: null, byte[], float, double, long, int, short, byte, and string.
     */
    public SimpleSQLiteQuery(String query, Object[] bindArgs) {
        this.query = query;
        this.bindArgs = bindArgs;
    }

    /**
     * Creates an SQLite query without any bind arguments.
     *
     * @param query The query string.
     */
    public SimpleSQLiteQuery(String query) {
        this(query, null);
    }

    private static void bindArgument(SupportSQLiteProgram program, int position, Object arg) {
        if (arg == null) {
            program.bindNull(position);
        } else if (arg instanceof byte[]) {
            program.bindBlob(position, (byte[]) arg);
        } else if (arg instanceof Float) {
            program.bindDouble(position, (Float) arg);
        } else if (arg instanceof Double) {
            program.bindDouble(position, (Double) arg);
        } else if (arg instanceof Long) {
            program.bindLong(position, (Long) arg);
        } else if (arg instanceof Integer) {
            program.bindLong(position, (Integer) arg);
        } else if (arg instanceof Short) {
            program.bindLong(position, (Short) arg);
        } else if (arg instanceof Byte) {
            program.bindLong(position, (Byte) arg);
        } else if (arg instanceof String) {
            program.bindString(position, (String) arg);
        } else if (arg instanceof Boolean) {
            boolean bool = (Boolean) arg;
            program.bindLong(position, bool ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + position + " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }

    public static void bindAll(SupportSQLiteProgram program, Object[] bindArgs) {
        if (bindArgs == null) {
            return;
        }

        final int count = bindArgs.length;
        for (int i = 0; i < count; i++) {
            final Object arg = bindArgs[i];
            bindArgument(program, i + 1, arg);
        }
    }

    @Override
    public String getSql() {
        return query;
    }

    @Override
    public void bindTo(SupportSQLiteProgram program) {
        bindAll(program, bindArgs);
    }
}
