package app.resources2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.adcontrol.AdController;
import app.ads2.AdManager;

import com.caltefen.fitpix.R;

@SuppressLint("ValidFragment")
public class BannerPopupFragment extends DialogFragment implements ResourceManager.CompletionListener {

    private Button actionButton;
    private Button skipButton;

    private View popupView;
    DisplayMetrics displayMetrics = new DisplayMetrics();

    private AdController lifecycle;

    private boolean downloading = false;

    private String imageIds = null;
    private String frameIds = null;
    private boolean alreadyShown = false;
    private boolean stickersOnly = false;

    public static BannerPopupFragment newInstance(Bundle args, boolean alreadyShown) {

        BannerPopupFragment fragment = new BannerPopupFragment();
        fragment.l2(args);
        ResourceManager.getInstance().setCompletionListener(fragment);
        fragment.alreadyShown = alreadyShown;

        return fragment;
    }


    private void setupViews(View v) {

        Fragment f = new BannerFragment();
        Bundle args = new Bundle();
        args.putString("titleContent", N().getString("pushTitle", ""));
        f.l2(args);
        FragmentTransaction transaction = O().p();

        transaction.o(R.id.banner_flo, f);
        transaction.g(null);
        transaction.h();

        frameIds = N().getString("frames", "");
        if (frameIds.isEmpty()) {
            String bids = N().getString("backgrounds", "");
            if (bids.isEmpty()) {
                bids = N().getString("stickers", "");
                stickersOnly = true;
            }
            imageIds = bids;
        }

        actionButton = v.findViewById(R.id.bannerBtn);
        actionButton.setTag(1);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int tag = (int) v.getTag();
                if (tag == 1) {
                    try {
                        Fragment fragment = new DownloadProgressFragment();
                        FragmentTransaction transaction = O().p();
                        transaction.o(R.id.banner_flo, fragment);
                        transaction.g(null);
                        transaction.h();

                        skipButton.setVisibility(View.GONE);
                        actionButton.setTag(2);
                        actionButton.setText("Cancel");

                        LinearLayout.LayoutParams actionParams = (LinearLayout.LayoutParams) actionButton.getLayoutParams();
                        actionParams.weight = 1;
                        actionButton.setLayoutParams(actionParams);

                        L2(false);

                        int contentSize = N().getInt("size");
                        String domain = N().getString("domain");
                        downloading = true;
                        if (frameIds.isEmpty()) {
                            ResourceManager.getInstance().startImageDownload(imageIds, contentSize, domain, ((DownloadProgressFragment) fragment).progressListener, stickersOnly);
                        } else {
                            ResourceManager.getInstance().startIxlaRa(frameIds, contentSize, domain, ((DownloadProgressFragment) fragment).progressListener);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (tag == 2) {
                    ResourceManager.getInstance().cancel();
                    BannerPopupFragment.this.C2();
                } else if (tag == 3) {
                    BannerPopupFragment.this.C2();
                }

            }
        });

        skipButton = v.findViewById(R.id.skipBtn);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloading = false;
                BannerPopupFragment.this.C2();
            }
        });

        LinearLayout adview = v.findViewById(R.id.lo_adview);
        adview.setVisibility(View.GONE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (!alreadyShown) {
            AdManager.obtainInstance().loadInterstitial(e2());
        }
        Dialog dialog = new Dialog(H());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        (H()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        popupView = inflater.inflate(R.layout.popup_banner, null);
        setupViews(popupView);

        return popupView;
    }

    @Override
    public void h1() {
        if (lifecycle != null)
            lifecycle.destroy();

        super.h1();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        this.setupViews(popupView);
        actionButton.setText(p0().getString(R.string.dnwld_frame_apply_btn));
        skipButton.setText(p0().getString(R.string.dnwld_frame_skip_btn));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (AdManager.obtainInstance() != null) {
            AdManager.obtainInstance().showInterstitial(null, d2());
        }
    }

    @Override
    public void s1() {
        if (lifecycle != null)
            lifecycle.pause();
        super.s1();
    }

    @Override
    public void onComplete() {
        actionButton.setText(p0().getString(android.R.string.ok));
        actionButton.setTag(3);

        Fragment f = new MessageFragment();

        FragmentTransaction transaction = O().p();
        transaction.o(R.id.banner_flo, f);
        transaction.g(null);
        transaction.h();

    }

    @Override
    public void x1() {
        super.x1();
        int width = displayMetrics.widthPixels;
        E2().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (lifecycle != null)
            lifecycle.resume();
    }

}
