/*
 * App set ID client that asks Play services first and, for some failures, asks a local
 * AppSetIdCache instead. Results and cancellations pass through untouched, while selected error
 * codes become a fallback call or a plainer exception.
 */
package appset;

import android.content.Context;

import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AppSetIdProvider implements AppSetIdClient {
  private final AppSetIdClient client;

  private final AppSetIdClient fallbackClient;

  public AppSetIdProvider(Context context) {
    GoogleApiAvailabilityLight availability = GoogleApiAvailabilityLight.getInstance();
    this.client = new AppSetClient(context, availability);
    this.fallbackClient = AppSetIdCache.create(context);
  }

  @Override
  public final Task<AppSetIdInfo> getAppSetIdInfo() {
    // The continuation runs on every outcome and must return a task in each branch. Any failure
    // not matched below, including errors that are not an ApiException, is returned as it came.
    return client.getAppSetIdInfo().continueWithTask(task -> {
      if (task.isSuccessful() || task.isCanceled()) {
        return task;
      } else {
        Exception e = task.getException();
        if (e instanceof ApiException) {
          // Code 17 is what AppSetClient itself returns when Play services are too old, so that
          // case also ends in the cache.
          int errorCode = ((ApiException) e).getStatusCode();
          // these errors mean the service cannot serve the ID, so the local cache answers instead
          if (errorCode == 43001 || errorCode == 43002 || errorCode == 43003 ||
                  errorCode == 17) {
            return fallbackClient.getAppSetIdInfo();
          } else if (errorCode == 43000) {
            // Codes 43000 and 15 replace the ApiException with a plain Exception, so callers lose
            // the status code but get a message.
            return Tasks.forException(
                    new Exception(
                            "Failed to get app set ID due to an internal error. Please try again later."));
          } else if (errorCode == 15) {
            return Tasks.forException(
                    new Exception("The operation to get app set ID timed out. Please try again later."));
          }
        }
      }
      return task;
    });
  }
}
