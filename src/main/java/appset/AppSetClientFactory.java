/*
 * Builds the AppSetServiceClient that GoogleApi uses for AppSetClient's calls. The options
 * argument is dropped, since the API takes none, and the looper, settings and callbacks pass
 * through unchanged.
 */
package appset;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

final class AppSetClientFactory extends Api.AbstractClientBuilder {
  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options,
          ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
    return new AppSetServiceClient(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
  }
}
