package app.imageeditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.ads2.AdManager;
import app.support.MultipartUploader;

import nativead.AdController;

import com.caltefen.fitpix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State of the collage editor and its save and share screen: the unlock offer shown for a locked
 * tool, the radius bar, model downloads, the banner, and the optional upload of a saved photo.
 */
public class PuzzleViewModel extends ViewModel {
    private static final String TAG = "PuzzleViewModel";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final MutableLiveData<Boolean> radiusEnabled = new MutableLiveData<>(true);
    private final MutableLiveData<Integer> downloadProgress = new MutableLiveData<>();
    private final MutableLiveData<Boolean> downloadActive = new MutableLiveData<>(false);
    private boolean downloadCanceled;
    private boolean sendPhotoEnabled;
    private Bitmap photo;
    private Bitmap unmarkedImage;

    public String rewardedTitle;
    public int rewardedIcon;
    public String selectedFilter;
    /**
     * Banner variant from remote config: "0" a standard banner, otherwise a native ad.
     */
    public String advancedNative;
    public boolean saveRewarded;
    public String bannerId;
    public final MutableLiveData<List<Drawable>> pieceDrawables = new MutableLiveData<>();
    public final MutableLiveData<Boolean> filterReady = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isSaving = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isSent = new MutableLiveData<>();

    public MutableLiveData<Boolean> getRadiusEnabled() {
        return radiusEnabled;
    }

    public MutableLiveData<Integer> getDownloadProgress() {
        return downloadProgress;
    }

    public MutableLiveData<Boolean> getDownloadActive() {
        return downloadActive;
    }

    public boolean isDownloadCanceled() {
        return downloadCanceled;
    }

    public void cancelDownload() {
        downloadCanceled = true;
        downloadActive.setValue(false);
    }

    /**
     * The stored "advanced_native" value unless the screen has set one; "0" without either.
     */
    public String getBannerVariant(Context context) {
        if (advancedNative == null) {
            advancedNative = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                    .getString("advanced_native", "0");
        }
        return advancedNative;
    }

    public void loadBanner(Activity activity, boolean collage, String adUnitId) {
        AdManager adManager = AdManager.obtainInstance();
        if (adManager != null) {
            adManager.loadAdaptiveBanner(activity, new AdController(activity), adUnitId);
        }
    }

    public void setSendPhoto(boolean enabled) {
        sendPhotoEnabled = enabled;
    }

    public boolean isSendPhotoEnabled() {
        return sendPhotoEnabled;
    }

    /**
     * The saved photo that sendPhoto uploads.
     */
    public void setPhoto(Bitmap bitmap) {
        photo = bitmap;
    }

    /**
     * Uploads the saved photo, tagged, to the app's site; a failure is only logged.
     */
    public void sendPhoto(Context context, String tag) {
        final Bitmap bitmap = photo;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        final Context app = context.getApplicationContext();
        executor.execute(() -> {
            try {
                File file = new File(app.getCacheDir(), "send_photo.jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                MultipartUploader uploader = new MultipartUploader(new URL(app.getString(R.string.main_site) + "/send_photo"));
                uploader.addFormField("tag", tag);
                uploader.addFile("photo", file, file.getName(), "image/jpeg");
                uploader.finish(null);
            } catch (Exception e) {
                Log.d(TAG, "sendPhoto: " + e);
            }
        });
    }

    /**
     * Reads the unwatermarked copy of the last save from the cache, if there is one.
     */
    public void loadUnmarkedImage(Context context, String name) {
        final File file = new File(context.getCacheDir(), name);
        executor.execute(() -> {
            if (file.exists()) {
                unmarkedImage = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        });
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }
}
