/*
 * Shares one SQLiteDatabase among callers through a reference count. initialize must run with a
 * helper before getInstance. acquire opens the writable database on the first outstanding use and
 * release closes it when the count returns to zero, so each acquire needs a matching release.
 */
package app.resources2;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

class DatabaseManager {
  private AtomicInteger refCount = new AtomicInteger();

  private static DatabaseManager instance;

  private static SQLiteOpenHelper dbHelper;

  private SQLiteDatabase db;

  public static synchronized DatabaseManager getInstance() {
    if (instance == null) {
      throw new IllegalStateException(DatabaseManager.class.getSimpleName()
          + " is not initialized, call initializeInstance(..) method first.");
    }

    return instance;
  }

  public static synchronized void initialize(SQLiteOpenHelper helper) {
    // Later calls are ignored, so the first helper passed stays in use.
    if (instance == null) {
      instance = new DatabaseManager();
      dbHelper = helper;
    }
  }

  public synchronized void release() {
    if (refCount.decrementAndGet() == 0) {
      db.close();
    }
  }

  public synchronized SQLiteDatabase acquire() {
    if (refCount.incrementAndGet() == 1) {
      db = dbHelper.getWritableDatabase();
    }

    return db;
  }

}
