/*
 * Creates and upgrades the schema version 2 database, which holds frame ids with a scalable flag
 * and collage ids with a type.
 */
package app.resources3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ResourceDbHelper extends SQLiteOpenHelper {

    public ResourceDbHelper(Context context) {
        super(context, "resources.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table frames ( id integer primary key,isscalable integer default 0);");
        db.execSQL("create table collages ( id integer primary key,type integer default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 does any work, creating the collages table. Any other old
        // version passes through unchanged.
        switch (oldVersion) {
            case 1: {
                db.execSQL("create table collages ( id integer primary key,type integer default 0);");
            }
        }
    }
}
