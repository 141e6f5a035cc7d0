package appset;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;

import appsetid.AppSetFeatures;
import appsetid.AppSetIdClient;
import appsetid.AppSetIdInfo;
import tasks.ResultTask;
import tasks.Tasks;

public final class AppSetClient  extends GoogleApi<Api.ApiOptions.NoOptions>
        implements AppSetIdClient {

  private final Context context;
  private final GoogleApiAvailabilityLight availability;
  /**
   * The key, builder and Api are static, so every instance registers the same API.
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
  public final ResultTask<AppSetIdInfo> getAppSetId() {
    // 0 means Play services is present at or above the given minimum version. The remote call is
    // made only in that case.
    if (availability.isGooglePlayServicesAvailable(context, 212800000) == 0) {
      return f(
              TaskApiCall.builder()
                      .setFeatures(AppSetFeatures.FEATURES)
                      .run(new AppSetRequestExecutor(this))
                      .setAutoResolveMissingFeatures(false)
                      .setMethodKey(27601)
                      .build());
    }

    // Status 17 is one of the codes AppSetIdProvider answers from the local cache.
    return Tasks.forException(new ApiException(new Status(17)));
  }
}
