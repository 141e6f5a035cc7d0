package appset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;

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

    private static AppSetIdInfo idOf(Task<AppSetIdInfo> task) {
        shadowOf(Looper.getMainLooper()).idle();
        return task.getResult();
    }
}
