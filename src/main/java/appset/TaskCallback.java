/*
 * Completes the pending app set ID task from the binder callback. A success status sets an
 * AppSetIdInfo built from the result. Any other status makes TaskUtil fail the task with an
 * ApiException carrying that status, which AppSetIdProvider then inspects.
 */
package appset;

import com.google.android.gms.appset.zzc;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

final class TaskCallback extends AppSetIdCallbackStub {
  final TaskCompletionSource taskSource;

  TaskCallback(AppSetClient client, TaskCompletionSource taskSource) {
    this.taskSource = taskSource;
  }

  @Override
  public final void onAppSetIdResult(Status status, zzc result) {
     TaskUtil.setResultOrApiException(status, result != null ? new AppSetIdInfo(result.zzb(), result.zza()) : null, taskSource);
  }
}
