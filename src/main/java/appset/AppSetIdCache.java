package appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The local app set ID, which AppSetIdProvider answers with when Play services cannot: a random ID
 * of app scope, kept in shared preferences until about 13 months after it was last asked for.
 */
final class AppSetIdCache implements AppSetIdClient {
  private static final String PREFS = "app_set_id_storage";
  private static final String KEY_ID = "app_set_id";
  private static final String KEY_EXPIRY = "app_set_id_expiry";
  private static final long LIFETIME_MS = TimeUnit.DAYS.toMillis(396);

  private static AppSetIdCache instance;
  private final Context context;

  private AppSetIdCache(Context context) {
    this.context = context;
  }

  static synchronized AppSetIdClient create(Context context) {
    if (instance == null) {
      instance = new AppSetIdCache(context.getApplicationContext());
    }
    return instance;
  }

  @Override
  public synchronized Task<AppSetIdInfo> getAppSetIdInfo() {
    // An expired ID is cleared first, so a new one is made below.
    new ExpiryRunnable(this, null).run();
    SharedPreferences prefs = prefs(context);
    String id = prefs.getString(KEY_ID, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
    }
    long expiry = DefaultClock.getInstance().currentTimeMillis() + LIFETIME_MS;
    prefs.edit().putString(KEY_ID, id).putLong(KEY_EXPIRY, expiry).commit();
    return Tasks.forResult(new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP));
  }

  /** -1 while no ID is stored. */
  long getExpiry() {
    return prefs(context).getLong(KEY_EXPIRY, -1);
  }

  static Context getStorage(AppSetIdCache owner) {
    return owner.context;
  }

  static void clear(Context storage) {
    prefs(storage).edit().clear().commit();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
