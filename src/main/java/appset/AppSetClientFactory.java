package appset;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import apiinternal.ConnectionCallbacks;
import apiinternal.ConnectionFailedListener;
import gmsclient.ClientSettings;

final class AppSetClientFactory extends Api.AbstractClientBuilder {
  /**
   * Builds one service client per call. options is not used, since the API takes NoOptions.
   */
  @Override
  public final Api.Client a(Context context, Looper looper, ClientSettings clientSettings, Object options,
          ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
    return new AppSetServiceClient(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
  }
}
