/*
 * Stand-in for SQLCipher's SQLiteException: what opening the database throws.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(Throwable cause) {
        super(cause);
    }
}
