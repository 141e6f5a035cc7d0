/*
 * Handles Firebase Cloud Messaging callbacks: a new token is sent to the backend and stored, and
 * each data message becomes a notification. A message carrying "promosale" gets a promo
 * notification built from bundled resources and returns at once. Any other message first downloads
 * a header image and a promo image through Glide on the calling thread, retrying the promo image.
 * It saves the downloaded ad images as JPEG files in the app's external Pictures folder, then
 * posts a custom-layout notification whose tap opens MainActivity with the message's content lists
 * as extras. A counter in the "notifications" preferences is raised after each such post.
 */
package com.caltefen.lovecollage.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;

import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.main.activity.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;

public class FCMMMessageReceiver extends FirebaseMessagingService {
   @Override
    public void onNewToken(String token){
        // registerToken stores the token in FcmHelper.token and starts the backend call in the
        // background, so saveToken here persists that same static value right away without waiting
        // for the request to finish.
        FcmHelper.registerToken(getApplicationContext(), token,null );
        FcmHelper.saveToken(this);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // All content comes from the data payload as string keys; a key missing from the map reads
        // as null.
        Map<String, String> data=remoteMessage.getData();
        Log.i("FCMHelper","New msg received");
        String product=data.get("product");
        String url= data.get("pic");
        String promoUrl=data.get("promo");

        // These start as "" so that the extras below carry an empty string rather than null when a
        // key is missing.
        String f="",b="",s="",appAdsUrl="", packageName="",backgroundText = "",framesText = "";
        if (data.containsKey("frames")) f=data.get("frames");
        if (data.containsKey("backgrounds")) b=data.get("backgrounds");
        if (data.containsKey("collages")) s=data.get("collages");
        if(data.containsKey("promosale"))
        {
            Log.i("dddd","creating promo notif");
            // The channel passed here is replaced by the setChannelId call below, and
            // "fit_channel" is the channel created before notify.
            NotificationCompat.Builder builder =new NotificationCompat.Builder(this,"FIT_PIX_CHANEL");
            Intent launchActivity=new Intent(this, MainActivity.class);
            launchActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A random request code per notification keeps each PendingIntent separate, so a tap
            // on one notification does not reuse the extras of another with an equal Intent.
            int id= new Random().nextInt(1000000);
            launchActivity.putExtra("notifid",id);
            launchActivity.putExtra("promosale","yes");
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.notif_layout);

            views.setImageViewResource(R.id.image, R.drawable.ic_promo_bg_2);

            views.setImageViewResource(R.id.icon, R.mipmap.ic_launcher);
            views.setTextViewText(R.id.title, getString(R.string.lt_cta));


            builder.setChannelId("fit_channel");
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.app_name));
            // Marked ongoing, unlike the regular notification built further down.
            builder.setOngoing(true);
            builder.setContent(views);

            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            builder.setSmallIcon(R.mipmap.ic_launcher_adaptive);
            builder.setContentText(getString(R.string.lt_cta));
            builder.setContentIntent(PendingIntent.getActivity(this, id, launchActivity, PendingIntent
                    .FLAG_IMMUTABLE));
            builder.setWhen(System.currentTimeMillis());
            Notification notification = builder.build();
            Log.i("FCMHelper","Show notification");

            NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26; creating one again with the same id
            // does not add a second channel, so it is safe to run on every message.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(new NotificationChannel("fit_channel","Fit Pix", NotificationManager.IMPORTANCE_HIGH));
            }

            // Id 0 is used here and for the regular notification, so each new post replaces
            // whichever notification was shown before.
            nm.notify(0,notification);
            return;
        }
        // The app-ad fields are filled only when the URL, the package name and at least one text
        // key are all present; otherwise they stay "". If only one text key is sent, the other is
        // read as null.
        if(data.containsKey("appAdsUrl") && data.containsKey("packageName") &&
                (data.containsKey("backgroundText") || data.containsKey("framesText")))
        {
            appAdsUrl = data.get("appAdsUrl");
            packageName = data.get("packageName");
            backgroundText = data.get("backgroundText");
            framesText = data.get("framesText");
        }

        Bitmap myBitmap = null, myAppBitmap = null;

        Log.i("dddd","Starting downloading");

        Bitmap bb=null;
        // Attempts 1 and 2 run back to back, and the 5 s pause comes after every later failure.
        // After 3 failed attempts the notification is still shown, and no adimg.jpg is saved.
        int k=0;
        // Retry until the promo image is downloaded (at most 3 attempts), waiting 5 s between later attempts
        do {
            try {
                // The header image is fetched again on every attempt, because the loop condition
                // checks only the promo image.
                if(!url.isEmpty()) {
                    bb= Glide.with(getApplicationContext())
                            .asBitmap()
                            .load(url)
                            .submit()
                            .get();
                }
                // get() blocks this thread until the load finishes. A failed load throws and
                // leaves myBitmap null, which repeats the loop while attempts remain.
                myBitmap = Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(promoUrl)
                        .submit()
                        .get();

                File imagePath=getExternalFilesDir(Environment.DIRECTORY_PICTURES  );

                // The file is overwritten on every successful download.
                saveBitmap(myBitmap,new File(imagePath,"adimg.jpg"));
                Log.i("dddd","Images saved");
                // The app-ad image is fetched only when the block above filled appAdsUrl, and a
                // null result is not written to disk.
                if(!appAdsUrl.isEmpty()) {

                    myAppBitmap = Glide.with(getApplicationContext())
                            .asBitmap()
                            .load(appAdsUrl)
                            .submit()
                            .get();
                    if(myAppBitmap != null)
                        saveBitmap(myAppBitmap,new File(imagePath,"adAppimg.jpg"));
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e("dddd","Error 1");
            } catch (ExecutionException e) {
                e.printStackTrace();
                Log.e("dddd","Error 2");
            }


            if(k>0) {
                try {
                    java.lang.Thread.currentThread().sleep(5000);
                } catch (InterruptedException ee) {

                    ee.printStackTrace();
                }
            }
            k++;
        } while(myBitmap == null && k < 3);

        // bb is still null here when pic was empty or its download failed, so the layout image and
        // large icon then get no bitmap.
        Log.i("dddd","Creating normal notification");
        NotificationCompat.Builder builder =new NotificationCompat.Builder(this,"FIT_PIX_CHANEL");
        Intent launchActivity=new Intent(this, MainActivity.class);

        int id= new Random().nextInt(1000000);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchActivity.putExtra("notifid",id);
        // The payload's "collages" value is passed under the extra name "stickers", and
        // "packageName" under "pakege".
        launchActivity.putExtra("frames",f);
        launchActivity.putExtra("backgrounds",b);
        launchActivity.putExtra("stickers",s);
        launchActivity.putExtra("size", 300000);
        launchActivity.putExtra("domain", data.get("domain"));
        launchActivity.putExtra("pakege",packageName);
        launchActivity.putExtra("backgroundText",backgroundText);
        // The "product" value also fills the layout title, the ticker and the content text.
        launchActivity.putExtra("pushTitle", product);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notif_layout);

        views.setImageViewBitmap(R.id.image, bb);

        views.setImageViewResource(R.id.icon, R.mipmap.ic_launcher);
        views.setTextViewText(R.id.title, product);




        builder.setChannelId("fit_channel");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.app_name));
        builder.setTicker(product);
        builder.setOngoing(false);
        builder.setContent(views);

        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(R.mipmap.ic_launcher_adaptive);
        builder.setLargeIcon(bb);
        builder.setContentText(product);
        // Uses the same per-notification random request code scheme as the promo path.
        builder.setContentIntent(PendingIntent.getActivity(this, id, launchActivity, PendingIntent
                .FLAG_IMMUTABLE));
        builder.setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        Log.i("FCMHelper","Show notification");

        NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("fit_channel","Fit Pix", NotificationManager.IMPORTANCE_HIGH));
        }
        // The counter is read before the post and written after it; it counts regular
        // notifications shown and is separate from the id passed to notify.
        int lid= getLastNotId();
        nm.notify(0,notification);
        setLastNotId(lid+1);
    }
    private int getLastNotId()
    {
        // Private "notifications" preferences; the count defaults to 0 when it was never written.
        SharedPreferences sp=getSharedPreferences("notifications",MODE_PRIVATE);
        int t= sp.getInt("lastnotid",0);
        return t;
    }

    private void setLastNotId(int id)
    {
        SharedPreferences sp=getSharedPreferences("notifications",MODE_PRIVATE);
        // apply() writes to disk asynchronously, but a later getInt in this process already sees
        // the new value.
        sp.edit().putInt("lastnotid",id).apply();

    }

    /**
     * Writes the bitmap as JPEG at quality 100; any failure is only logged, so the caller carries
     * on as if the file were saved.
     */
    private void saveBitmap(Bitmap bitmap, File file)
    {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DEBUG",e.getMessage());
            Log.d("DEBUG","Error saving ad image");
        }
    }
}
