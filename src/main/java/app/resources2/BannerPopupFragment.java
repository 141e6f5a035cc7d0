/*
 * Runs a dialog that offers a content download, shows its progress and reports when it has
 * finished. newInstance stores the arguments and registers the new dialog as the singleton
 * ResourceManager's completion listener, so ResourceManager must already be initialized.
 * setupViews fills the banner area with a BannerFragment, chooses which ids to fetch and wires the
 * buttons. The action button's tag moves from 1 (start) to 2 (cancel) to 3 (close), and
 * onComplete, called back by the finished task, sets the last step and swaps in a MessageFragment.
 * Creating the dialog preloads an interstitial ad unless alreadyShown was passed, and dismissing
 * it asks AdManager to show one.
 */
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

import nativead.AdController;
import app.ads2.AdManager;

import com.caltefen.fitpix.R;

@SuppressLint("ValidFragment")
public class BannerPopupFragment extends DialogFragment implements ResourceManager.CompletionListener {

    private Button actionButton;
    private Button skipButton;

    private View popupView;
    /**
     * Filled in onCreateDialog and read in onResume to size the dialog window to the screen width.
     */
    DisplayMetrics displayMetrics = new DisplayMetrics();

    private AdController lifecycle;

    /**
     * Set when a download starts and cleared by the skip button.
     */
    private boolean downloading = false;

    /**
     * imageIds holds the background or sticker ids used when no frame ids were given; frameIds is
     * non-null once setupViews has run.
     */
    private String imageIds = null;
    private String frameIds = null;
    private boolean alreadyShown = false;
    private boolean stickersOnly = false;

    /**
     * alreadyShown is kept as a plain field, not in the arguments bundle.
     */
    public static BannerPopupFragment newInstance(Bundle args, boolean alreadyShown) {

        BannerPopupFragment fragment = new BannerPopupFragment();
        fragment.setArguments(args);
        ResourceManager.getInstance().setCompletionListener(fragment);
        fragment.alreadyShown = alreadyShown;

        return fragment;
    }


    private void setupViews(View v) {

        Fragment f = new BannerFragment();
        Bundle args = new Bundle();
        // Passes the "pushTitle" argument on as the banner's title.
        args.putString("titleContent", getArguments().getString("pushTitle", ""));
        f.setArguments(args);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.replace(R.id.banner_flo, f);
        transaction.addToBackStack(null);
        transaction.commit();

        // Frame ids win. Only when "frames" is empty are "backgrounds" used, and only when those
        // are also empty are "stickers" used, which also sets stickersOnly.
        frameIds = getArguments().getString("frames", "");
        if (frameIds.isEmpty()) {
            String bids = getArguments().getString("backgrounds", "");
            if (bids.isEmpty()) {
                bids = getArguments().getString("stickers", "");
                stickersOnly = true;
            }
            imageIds = bids;
        }

        actionButton = v.findViewById(R.id.bannerBtn);
        // Tag 1 means nothing has been downloaded yet.
        actionButton.setTag(1);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int tag = (int) v.getTag();
                if (tag == 1) {
                    // Swaps the banner for a progress view, hides skip and turns the action button
                    // into a full-weight Cancel button. It also makes the dialog non-cancelable,
                    // so back or outside taps cannot dismiss it mid-download.
                    try {
                        Fragment fragment = new DownloadProgressFragment();
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.banner_flo, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();

                        skipButton.setVisibility(View.GONE);
                        actionButton.setTag(2);
                        actionButton.setText("Cancel");

                        LinearLayout.LayoutParams actionParams = (LinearLayout.LayoutParams) actionButton.getLayoutParams();
                        actionParams.weight = 1;
                        actionButton.setLayoutParams(actionParams);

                        setCancelable(false);

                        int contentSize = getArguments().getInt("size");
                        String domain = getArguments().getString("domain");
                        downloading = true;
                        if (frameIds.isEmpty()) {
                            // The new fragment's listener is handed over at once even though the
                            // transaction commits later; the listener ignores updates until its
                            // view exists. stickersOnly is forwarded as the task's sticker flag,
                            // which picks the stickers folder and target directory.
                            ResourceManager.getInstance().startImageDownload(imageIds, contentSize, domain, ((DownloadProgressFragment) fragment).progressListener, stickersOnly);
                        } else {
                            ResourceManager.getInstance().startIxlaRa(frameIds, contentSize, domain, ((DownloadProgressFragment) fragment).progressListener);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (tag == 2) {
                    // Cancels the running task, which deletes its downloaded files, then closes
                    // the dialog.
                    ResourceManager.getInstance().cancel();
                    BannerPopupFragment.this.dismiss();
                } else if (tag == 3) {
                    BannerPopupFragment.this.dismiss();
                }

            }
        });

        skipButton = v.findViewById(R.id.skipBtn);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloading = false;
                BannerPopupFragment.this.dismiss();
            }
        });

        // The ad container in this layout is hidden here.
        LinearLayout adview = v.findViewById(R.id.lo_adview);
        adview.setVisibility(View.GONE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Preloads the interstitial that onDismiss will try to show, unless the caller says one
        // was already shown.
        if (!alreadyShown) {
            AdManager.obtainInstance().loadInterstitial(requireContext());
        }
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        (getActivity()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // No parent is given because the dialog window hosts this view.
        popupView = inflater.inflate(R.layout.popup_banner, null);
        setupViews(popupView);

        return popupView;
    }

    @Override
    public void onDestroy() {
        if (lifecycle != null)
            lifecycle.destroy();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the banner and button wiring for the new configuration and reloads both button
        // labels from resources.
        this.setupViews(popupView);
        actionButton.setText(getResources().getString(R.string.dnwld_frame_apply_btn));
        skipButton.setText(getResources().getString(R.string.dnwld_frame_skip_btn));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (AdManager.obtainInstance() != null) {
            AdManager.obtainInstance().showInterstitial(null, requireActivity());
        }
    }

    @Override
    public void onPause() {
        if (lifecycle != null)
            lifecycle.pause();
        super.onPause();
    }

    @Override
    public void onComplete() {
        // Reached after a task that was not cancelled finished without error; tag 3 makes the next
        // click on the action button only dismiss.
        actionButton.setText(getResources().getString(android.R.string.ok));
        actionButton.setTag(3);

        Fragment f = new MessageFragment();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.banner_flo, f);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    @Override
    public void onResume() {
        super.onResume();
        int width = displayMetrics.widthPixels;
        // Stretches the window to the screen width captured in onCreateDialog, with the height
        // following the content.
        requireDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (lifecycle != null)
            lifecycle.resume();
    }

}
