// Stand-in for the Facebook Audience Network's AdSharedPreferences (not served): the
// SharedPreferences file the ad SDK keeps its settings in, "com.facebook.ads.prefs" in the app's
// private storage.
package com.facebook.ads.internal.settings;

import android.content.Context;
import android.content.SharedPreferences;

public final class AdSharedPreferences {
    private static final String FILE_NAME = "com.facebook.ads.prefs";

    private AdSharedPreferences() {
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
