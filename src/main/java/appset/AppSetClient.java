/*
 * Play services client that fetches the app set ID over the AppSet.API connection. getAppSetIdInfo
 * first checks the Play services version. If the check passes, it submits a read call whose body,
 * AppSetRequestExecutor, runs against the AppSetServiceClient that AppSetClientFactory builds.
 * Otherwise it returns an already failed task.
 */
package appset;

import android.content.Context;

import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.appset.zze;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AppSetClient  extends GoogleApi<Api.ApiOptions.NoOptions>
        implements AppSetIdClient {

  private final Context context;
  private final GoogleApiAvailabilityLight availability;
  /**
   * The key, the factory and the Api built from them are static, so every instance shares one API
   * definition.
   */
  private static final Api.ClientKey<AppSetServiceClient> clientKey = new Api.ClientKey<>();
  private static final Api.AbstractClientBuilder<AppSetServiceClient,
          Api.ApiOptions.NoOptions> clientFactory = new AppSetClientFactory();
  private static final Api<Api.ApiOptions.NoOptions> appSetApi =
          new Api<>("AppSet.API", clientFactory, clientKey);

  AppSetClient(Context context, GoogleApiAvailabilityLight availability) {
    super(context, appSetApi, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    this.context = context;
    this.availability = availability;
  }

  @Override
  public final Task<AppSetIdInfo> getAppSetIdInfo() {
    // isGooglePlayServicesAvailable returns 0 (success) only when Play services are installed at
    // or above the given version.
    if (availability.isGooglePlayServicesAvailable(context, 212800000) == 0) {
      // Missing features are not auto-resolved, so a device without zze.zzb fails the task instead
      // of prompting.
      return doRead(
              TaskApiCall.builder()
                      .setFeatures(zze.zzb)
                      .run(new AppSetRequestExecutor(this))
                      .setAutoResolveMissingFeatures(false)
                      .setMethodKey(27601)
                      .build());
    }

    // Status code 17 is one of the codes that AppSetIdProvider answers from its local cache.
    return Tasks.forException(new ApiException(new Status(17)));
  }
}
