package appset;

import com.google.android.gms.appset.zzc;
import com.google.android.gms.common.api.Status;

import apiinternal.TaskResults;
import appsetid.AppSetIdInfo;
import tasks.TaskCompletionSource;

final class TaskCallback extends AppSetIdCallbackStub {
  final TaskCompletionSource taskSource;

  TaskCallback(AppSetClient client, TaskCompletionSource taskSource) {
    this.taskSource = taskSource;
  }

  @Override
  public final void onAppSetIdResult(Status status, zzc result) {
     TaskResults.complete(status, result != null ? new AppSetIdInfo(result.k(), result.g()) : null, taskSource);
  }
}
