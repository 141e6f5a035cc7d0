package appset;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.appset.zze;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * The connection to the App Set service of Play services (service id 300); its service interface
 * is an AppSetServiceProxy, which AppSetRequestExecutor calls.
 */
final class AppSetServiceClient extends GmsClient<AppSetServiceProxy> {
  private static final String DESCRIPTOR = "com.google.android.gms.appset.internal.IAppSetService";

  AppSetServiceClient(Context context, Looper looper, ClientSettings clientSettings,
          ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
    super(context, looper, 300, clientSettings, connectionCallbacks, connectionFailedListener);
  }

  @Override
  protected AppSetServiceProxy createServiceInterface(IBinder binder) {
    if (binder == null) {
      return null;
    }
    IInterface local = binder.queryLocalInterface(DESCRIPTOR);
    return local instanceof AppSetServiceProxy ? (AppSetServiceProxy) local : new AppSetServiceProxy(binder);
  }

  @Override
  protected String getServiceDescriptor() {
    return DESCRIPTOR;
  }

  @Override
  protected String getStartServiceAction() {
    return "com.google.android.gms.appset.service.START";
  }

  @Override
  public int getMinApkVersion() {
    return 212800000;
  }

  @Override
  public Feature[] getApiFeatures() {
    return zze.zzb;
  }
}
