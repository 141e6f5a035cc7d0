package appset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.appset.zzc;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppSetIdProviderTest {
    @Test
    public void answersWithTheLocalIdWhenPlayServicesIsMissing() {
        Context context = RuntimeEnvironment.getApplication();
        AppSetIdProvider provider = new AppSetIdProvider(context);

        AppSetIdInfo first = idOf(provider.getAppSetIdInfo());
        assertEquals(AppSetIdInfo.SCOPE_APP, first.getScope());
        assertEquals(first.getId(), idOf(provider.getAppSetIdInfo()).getId());

        // Once the stored ID has expired, a new one is made.
        context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE).edit()
                .putLong("app_set_id_expiry", 1L).commit();
        assertNotEquals(first.getId(), idOf(provider.getAppSetIdInfo()).getId());
    }

    @Test
    public void callbackBinderCompletesTheTaskFromTheServiceAnswer() throws Exception {
        TaskCompletionSource<AppSetIdInfo> source = new TaskCompletionSource<>();
        TaskCallback callback = new TaskCallback(null, source);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.appset.internal.IAppSetIdCallback");
        ParcelHelper.writeParcelable(data, Status.RESULT_SUCCESS);
        ParcelHelper.writeParcelable(data, new zzc("service-id", AppSetIdInfo.SCOPE_DEVELOPER));
        data.setDataPosition(0);

        assertTrue(callback.transact(1, data, Parcel.obtain(), 0));
        assertEquals("service-id", source.getTask().getResult().getId());
        assertEquals(AppSetIdInfo.SCOPE_DEVELOPER, source.getTask().getResult().getScope());
    }

    private static AppSetIdInfo idOf(Task<AppSetIdInfo> task) {
        shadowOf(Looper.getMainLooper()).idle();
        return task.getResult();
    }
}
