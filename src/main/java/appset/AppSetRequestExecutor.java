package appset;

import com.google.android.gms.appset.zza;

import apiinternal.RemoteCall;
import tasks.TaskCompletionSource;

public final class AppSetRequestExecutor implements RemoteCall {
  public final AppSetClient client;

  public AppSetRequestExecutor(AppSetClient client) {
    this.client = client;
  }

  /**
   * Receives the connected service client and the task source. Sends a zza built from nulls, and
   * the callback completes taskSource.
   */
  @Override
  public final void accept(Object clientObject, Object sourceObject) {
    AppSetClient appSetClient = this.client;
    AppSetServiceClient appSetServiceClient =  (AppSetServiceClient) clientObject;
    TaskCompletionSource taskSource = (TaskCompletionSource) sourceObject;
    ((AppSetServiceProxy) appSetServiceClient.D()).requestAppSetId(
            new zza((String) null, null),
            new TaskCallback(appSetClient, taskSource));
  }
}
