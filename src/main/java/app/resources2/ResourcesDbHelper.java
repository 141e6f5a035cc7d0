/*
 * Creates and upgrades the "resources.db" schema, at version 2, with a frames table and a collages
 * table.
 */
package app.resources2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ResourcesDbHelper extends SQLiteOpenHelper {

  public ResourcesDbHelper(Context context) {
    super(context, "resources.db", null, 2);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("create table frames ( id integer primary key,isscalable integer default 0);");
    db.execSQL("create table collages ( id integer primary key,type integer default 0);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrading from version 1 only adds the collages table and leaves frames as it is.
    if (oldVersion == 1) {
      db.execSQL("create table collages ( id integer primary key,type integer default 0);");
    }
  }
}
