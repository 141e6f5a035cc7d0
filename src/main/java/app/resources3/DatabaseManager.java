/*
 * Shares one writable SQLite database across callers by counting opens: the first openDatabase
 * gets it from the helper, and the matching last release closes it. initialize must run before
 * getInstance, and later initialize calls keep the first helper.
 */
package app.resources3;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {

    private static DatabaseManager instance;
    private static SQLiteOpenHelper helper;
    private AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;

    public static synchronized DatabaseManager getInstance() {
        if (instance == null)
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
        return instance;
    }

    public static synchronized void initialize(SQLiteOpenHelper _helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            helper = _helper;
        }
    }

    public synchronized void release() {
        if (openCount.decrementAndGet() == 0)
            database.close();
    }

    /**
     * Each call must be paired with one release, or the count never returns to zero and the
     * database stays open.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if(openCount.incrementAndGet() == 1)
            database = helper.getWritableDatabase();
        return database;
    }
}
