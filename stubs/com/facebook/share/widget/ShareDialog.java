// Stand-in for the Facebook SDK's ShareDialog (the SDK needs an app id this app has not): it
// hands the photos on to the Facebook app with a plain ACTION_SEND intent; it can show only when
// that app takes such an intent.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog {
    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public boolean canShow(SharePhotoContent content, Mode mode) {
        return content != null && !content.getPhotos().isEmpty() && mode != Mode.WEB && mode != Mode.FEED
                && sendIntent(content).resolveActivity(activity.getPackageManager()) != null;
    }

    public static void show(Activity activity, SharePhotoContent content) {
        ShareDialog dialog = new ShareDialog(activity);
        if (dialog.canShow(content, Mode.AUTOMATIC)) {
            activity.startActivity(dialog.sendIntent(content));
        }
    }

    private Intent sendIntent(SharePhotoContent content) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (SharePhoto photo : content.getPhotos()) uris.add(photo.getImageUrl());
        Intent intent = uris.size() == 1
                ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return intent.setType("image/*")
                .setPackage(FACEBOOK_PACKAGE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
