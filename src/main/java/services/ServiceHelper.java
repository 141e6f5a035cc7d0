package services;

import android.app.NotificationManager;
import android.content.Context;

/** Looks up the system services the app uses. */
public enum ServiceHelper {
    Instance;

    public NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
