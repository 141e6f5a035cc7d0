/*
 * Single entry point that, once initialized with a context, sets up the shared database manager
 * and reads the frames table into a FrameRepository. initialize must run before getInstance, and
 * its first call fixes the context used for every repository built later.
 */
package app.resources3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Pair;

import java.util.ArrayList;

public class ResourceManager {


    private static ResourceManager instance;
    private Context context;
    private AsyncTask<String, Integer, Void> loadTask = null;

    /**
     * Registering the helper here means ResourceManager.initialize is enough to make
     * DatabaseManager.getInstance usable.
     */
    protected ResourceManager(Context context) {
        this.context = context;

        SQLiteOpenHelper resourceDbHelper = new ResourceDbHelper(this.context);
        DatabaseManager.initialize(resourceDbHelper);
    }

    public static ResourceManager getInstance() {
        if (instance == null)
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
        return instance;
    }

    public static void initialize(Context context) {
        if (instance == null)
            instance = new ResourceManager(context);
    }

    /**
     * Returns frames ordered newest id first, or null when the table is empty. Each call opens the
     * shared database once and releases it in the finally block, so the open count stays balanced
     * even if reading throws.
     */
    public FrameProvider loadFrames() {
        FrameRepository result = null;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("select * from frames order by id desc", null);
        try {
            if (cursor != null)
                if (cursor.moveToFirst()) {
                    ArrayList<Pair<Integer, Integer>> list = new ArrayList<>();
                    int idxId = cursor.getColumnIndexOrThrow("id");
                    int idxScalable = cursor.getColumnIndexOrThrow("isscalable");
                    do {
                        int id = cursor.getInt(idxId);
                        int scalable = cursor.getInt(idxScalable);
                        Pair<Integer, Integer> frame = new Pair<>(id, scalable);
                        list.add(frame);
                    } while (cursor.moveToNext());
                    cursor.close();
                    result = new FrameRepository(context, list);

                }
        } finally {
            if (cursor != null)
                cursor.close();

            DatabaseManager.getInstance().release();
        }
        return result;
    }
}
