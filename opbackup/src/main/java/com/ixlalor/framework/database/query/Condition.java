/*
 * Holds a WHERE fragment with one placeholder and its one bound argument, built by of and read by
 * DatabaseConfig.delete.
 */
package com.ixlalor.framework.database.query;

import com.ixlalor.framework.db.util.ColumnUtils;

/**
 * One "column op value" test for a WHERE clause, such as of("threadId", "=", 3). The value goes
 * to SQLite as a parameter.
 */
public class Condition {

    private final String clause;
    private final Object[] args;

    private Condition(String clause, Object[] args) {
        this.clause = clause;
        this.args = args;
    }

    public static Condition of(String column, String op, Object value) {
        // Column and operator enter the SQL text as given; only the value, after
        // ColumnUtils.toDatabaseValue, is bound.
        return new Condition(column + " " + op + " ?",
                new Object[] {ColumnUtils.toDatabaseValue(value)});
    }

    public String getClause() {
        return clause;
    }

    public Object[] getArgs() {
        return args;
    }
}
