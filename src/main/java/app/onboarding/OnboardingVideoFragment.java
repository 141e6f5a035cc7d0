/*
 * Shows one onboarding slide. The pager's "video_name" argument picks the slide's text, its
 * analytics event and, for variant "B", a raw video resource, while a row of indicator dots marks
 * its position. Views are looked up in onCreateView, filled in onViewCreated, started in onResume
 * and paused in onPause. In "B", a tap on next before the video ends hides the button and resumes
 * playback; once completion marks the slide finished and shows the button again, a tap asks the
 * parent OnboardingFragment to move on. Other variants forward every tap straight to the parent,
 * and on each resume the title, body and button fade in after staggered delays.
 */
package app.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.caltefen.fitpix.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.IOException;

public class OnboardingVideoFragment extends Fragment {

    private String videoUri;
    private VideoView videoView;
    private Button nextButton;
    private TextView titleLabel;
    private TextView bodyLabel;
    private SharedPreferences preferences;

    private ScalableVideoView rawVideoView;

    private FirebaseAnalytics analytics;
    private String variant ="B";
    private int rawVideoResId;
    /**
     * Set only by the completion listener; in variant "B" it decides whether a tap on next
     * advances the pager or resumes the video.
     */
    private boolean videoFinished=false;

    /**
     * Number of indicator dots; onCreateView lowers it to 3 for "B" before onViewCreated draws
     * them, matching the pager's page count for that variant.
     */
    private int dotCount = 4;
    private ImageView[] indicatorDots;
    private void updateIndicatorDots(int selectedIndex){
        // Skips drawing when the fragment has no view or is detached, since
        // ContextCompat.getDrawable needs a context.
        if(getView() == null || getContext() ==null) return;

        // Clears earlier dots so that redrawing does not append a second row.
        if(indicatorContainer!=null) indicatorContainer.removeAllViews();

        indicatorDots=new ImageView[dotCount];

        // Example with 3 dots and selectedIndex 1: dots 0 and 2 get the unselected drawable and
        // dot 1 the selected one; an index at or beyond dotCount leaves every dot unselected.
        for(int i=0;i<indicatorDots.length;i++)
        {
            indicatorDots[i]=new ImageView(getContext());
            // the dot of the current page is drawn as selected
            if(i==selectedIndex)
                indicatorDots[i].setImageDrawable( ContextCompat.getDrawable(getContext(),R.drawable.item_paywall_indicator_selected ));
            else
                indicatorDots[i].setImageDrawable( ContextCompat.getDrawable(getContext(),R.drawable.item_paywall_indicator_unselected ));

            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: 4 on the left and right, none above or below.
            params.setMargins(4, 0, 4, 0);
            indicatorContainer.addView(indicatorDots[i],params);

        }
    }

    LinearLayout indicatorContainer;
    private ConstraintLayout container;

    public OnboardingVideoFragment() {
    }

    private void animateTitle(){
        titleLabel.animate().alpha(1.0f).setDuration(800);
    }
    private void animateBody(){
        bodyLabel.animate().alpha(1.0f).setDuration(1000);
    }

    private void animateNextButton(){
        nextButton.animate().alpha(1.0f).setDuration(1100);
    }

    private void onNextClicked(View v) {
        advanceOrFinish();
    }

    /**
     * Completion listener for the raw video: marks the slide finished and turns the next button
     * into a visible solid button labelled next, so the following tap advances.
     */
    private void onRawVideoFinished(MediaPlayer mediaPlayer) {
        videoFinished = true;
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.btn_rounded_solid));
        nextButton.setText(R.string.next);
    }

    /**
     * The pager prepares the next slide early: it shows its first frame and waits, paused, until
     * onResume plays it as the current slide. The current slide, whose player is often prepared
     * only after its onResume, keeps playing.
     */
    private void startRawVideo(MediaPlayer mediaPlayer) {
        rawVideoView.start();
        if (!isResumed()) rawVideoView.pause();
        // The listener is attached to the prepared player, so onRawVideoFinished runs whenever
        // playback reaches the end.
        mediaPlayer.setOnCompletionListener(mp -> onRawVideoFinished(mp));
    }

    private static boolean onVideoError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d("Video", "Player error: "+ what + " extra: "+extra);
        // Returning false lets the VideoView go on to its default error handling after the log
        // line.
        return false;
    }

    private void startVideo(){
        videoView.start();
    }

    private void replayVideoAfterDelay(MediaPlayer mediaPlayer) {
        // Replays the VideoView 3000 ms after each completion, so the clip loops with a pause
        // between runs.
        videoView.postDelayed(this::startVideo,3000);
    }

    private void advanceOrFinish() {
        if(variant.equals("B")){
            // Before the video has finished, a tap hides the button and resumes the raw video
            // instead of advancing.
            if(videoFinished){
                ((OnboardingFragment)getParentFragment()).nextPageOrFinish();
            } else {
                nextButton.setVisibility(View.INVISIBLE);
                rawVideoView.start();
            }
        } else {
            ((OnboardingFragment)getParentFragment()).nextPageOrFinish();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Defaults to slide 0 when there are no arguments or no "video_name" key.
        int videoNumber = 0;
        if(getArguments()!=null){
            videoNumber = getArguments().getInt("video_name", 0);
        }
        videoUri = "android.resource://" + getContext().getPackageName() + "/";
        if (videoNumber == 0) {
            if (variant.equals("B")) {
                // analytics is set in onCreate and the labels in onCreateView, and both run before
                // onViewCreated.
                analytics.logEvent("onboarding_b_slide1", null);
                Log.d("LogApp","onboarding_b_slide1");
                rawVideoResId = R.raw.slide1;
                titleLabel.setText(R.string.onboarding_desc_1);
            } else {
                analytics.logEvent("onboarding_a_slide1", null);
                container.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.onboarding_bg_orange));
                titleLabel.setText(R.string.onbarding_title_1);
                bodyLabel.setText(R.string.onboarding_desc_1);
            }
        } else if (videoNumber == 1) {
            if (variant.equals("B")) {
                analytics.logEvent("onboarding_b_slide2", null);
                Log.d("LogApp","onboarding_b_slide2");
                rawVideoResId = R.raw.slide2;
                titleLabel.setText(R.string.onboarding_title_2);
            } else {
                analytics.logEvent("onboarding_a_slide2", null);
                container.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.onboarding_bg_red));
                titleLabel.setText(R.string.onboarding_title_2);
                bodyLabel.setText(R.string.onboarding_desc_2);
            }
        } else if(videoNumber==2){
            if (variant.equals("B")) {
                analytics.logEvent("onboarding_b_slide3", null);
                Log.d("LogApp","onboarding_b_slide3");
                rawVideoResId = R.raw.slide3;
                titleLabel.setText(R.string.onboarding_title_4);
            } else {
                analytics.logEvent("onboarding_a_slide3", null);
                container.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.onboarding_bg_pink));
                titleLabel.setText(R.string.onboarding_title_3);
                bodyLabel.setText(R.string.onboarding_desc_3);
            }
        } else {
            // Any number from 3 up lands here, whatever the variant, and gets the fourth slide's
            // text with the slide3 raw video.
            analytics.logEvent("onboarding_a_slide4", null);
            container.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.onboarding_bg_purple));
            rawVideoResId = R.raw.slide3;
            titleLabel.setText(R.string.onboarding_title_4);
            bodyLabel.setText(R.string.onboarding_desc_4);
        }
        // Draws the dots with this slide's own position selected.
        updateIndicatorDots(videoNumber);
        if(variant.equals("B")){
            try {
                rawVideoView.setRawData(rawVideoResId);
                // startRawVideo runs as the prepared callback and decides whether to play or to
                // hold on the first frame.
                rawVideoView.prepare(mediaPlayer -> startRawVideo(mediaPlayer));
            } catch (IOException e) {

                // If the raw resource cannot be loaded, its error message is shown as a short
                // toast and no video plays.
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }else {
            Uri video = Uri.parse(videoUri);
            videoView.setVideoURI(video);
            videoView.setOnErrorListener((mediaPlayer, what, extra) -> onVideoError(mediaPlayer, what, extra));
            videoView.setOnCompletionListener(mediaPlayer -> replayVideoAfterDelay(mediaPlayer));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(requireContext());
        preferences = requireContext().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layRes = R.layout.videoitem;
        if(variant.equals("B")){
            layRes = R.layout.videoitem_2;
            dotCount = 3;
        }
        View view = inflater.inflate(layRes, container, false);
        // Views are cached in fields here; later callbacks use them without null checks, so each
        // id must exist in the inflated layout.
        this.container = view.findViewById(R.id.container);
        rawVideoView = view.findViewById(R.id.scaleVideoView);
        videoView = view.findViewById(R.id.videoView);
        titleLabel = view.findViewById(R.id.onboarding_title_lbl);
        bodyLabel = view.findViewById(R.id.onboarding_body_lbl);

        nextButton = view.findViewById(R.id.nextStepBtn);
        indicatorContainer = (LinearLayout) view.findViewById(R.id.viewPagerCountDots);
        return view;
    }

    @Override
    public void onPause() {
        // The raw video of "B" or the VideoView of the other variant is paused here.
        if(variant.equals("B")){
            if(rawVideoView.isPlaying()) rawVideoView.pause();
        } else if(videoView.isPlaying() && videoView.canPause()){
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts playback each time the page resumes, since onPause paused it.
        if(!variant.equals("B")){
            videoView.start();
        } else {
            rawVideoView.start();
        }
        // Delays of 500, 1000 and 1200 ms, with fades of 800, 1000 and 1100 ms, bring the title,
        // body and button in one after another.
        titleLabel.postDelayed(() -> animateTitle(),500);
        bodyLabel.postDelayed(() -> animateBody(),1000);
        nextButton.postDelayed(() -> animateNextButton(),1200);
        // The click listener is set on each resume; setting it again replaces the earlier one.
        nextButton.setOnClickListener(v -> onNextClicked(v));
    }
}
