/*
 * Remote call body for AppSetClient's read. Once GoogleApi passes in the connected
 * AppSetServiceClient and the task's completion source, it sends one app set ID request whose
 * TaskCallback completes that task.
 */
package appset;

import android.os.RemoteException;

import com.google.android.gms.appset.zza;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class AppSetRequestExecutor implements RemoteCall {
  public final AppSetClient client;

  public AppSetRequestExecutor(AppSetClient client) {
    this.client = client;
  }

  @Override
  public final void accept(Object clientObject, Object sourceObject) throws RemoteException {
    AppSetClient appSetClient = this.client;
    // Both casts assume GoogleApi passes exactly these types; any other type throws
    // ClassCastException.
    AppSetServiceClient appSetServiceClient =  (AppSetServiceClient) clientObject;
    TaskCompletionSource taskSource = (TaskCompletionSource) sourceObject;
    ((AppSetServiceProxy) appSetServiceClient.getService()).requestAppSetId(
            new zza((String) null, null),
            new TaskCallback(appSetClient, taskSource));
  }
}
