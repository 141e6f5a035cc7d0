/*
 * Custom-layout rating dialog where the user picks stars, then either rates or defers. Each rating
 * change is logged to analytics and enables the initially disabled rate-now button once the rating
 * is above zero. Rate now sends four or more stars to a store confirmation dialog and lower
 * ratings to a feedback screen, then stores -1 under rate_count and dismisses; maybe later only
 * notifies the listener and dismisses. onViewCreated must run before any rating change, because it
 * sets up the button and the analytics instance the change handler uses.
 */
package rating;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.main.activity.FeedbackActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RateDialogFragment extends DialogFragment implements RatingBar.OnRatingBarChangeListener {

    /**
     * Last value reported by the rating bar; stays 0 until the user moves it.
     */
    private float rating = 0;   // current count of stars

    private FirebaseAnalytics analytics;
    private TextView rateNowButton;
    /**
     * Null unless setListener is called, so every callback use is null-checked.
     */
    private OnRateListener listener;    // optional

    /**
     * custom interface to listen click either "rate now" or "maybe later"
     */
    public interface OnRateListener {
        void onRated();
        void onDismissed();
    }

    private void onRateNowClicked(View view){
        // e.g. 4.0 or 4.5 stars take this branch, while 3.5 goes to the feedback screen.
        if (rating >= 4) {  // check if user set more or equal to 4 stars
            if(listener != null)
                listener.onRated();
            // open confirm dialog
            showConfirmDialog();
        } else {
            if(listener != null)
                listener.onDismissed();
            // open feedback screen
            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
            startActivity(intent);
        }
        // Runs on both branches, so any rating, high or low, writes the -1 marker before the
        // dialog closes.
        resetRatePrompt();
        dismiss();
    }

    private void onMaybeLaterClicked(View view){
        if(listener != null)
            listener.onDismissed();
        dismiss();
    }

    /**
     * Sets the rate prompt sharedpreference to -1 after the user has rated.
     */
    private void resetRatePrompt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // apply() writes in the background, so the click handler does not block on disk.
        prefs.edit().putInt("rate_count", -1).apply();
    }

    private void logRatingEvent(String action) {
        Log.d("analytics", "rated_app_" + action);
        // The event name carries the star count, e.g. a rating of 3 logs rated_app_3, with no
        // parameter bundle.
        analytics.logEvent("rated_app_" + action, null);
    }

    /**
     * Shown through the activity's fragment manager rather than this fragment's, so it is not tied
     * to this dialog, which is dismissed right after.
     */
    private void showConfirmDialog(){
        // create dialog fragment
        DialogFragment confirmDialog = new RateConfirmDialogFragment();
        // show dialog
        confirmDialog.show(getActivity().getSupportFragmentManager(), "ConfirmDialogFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rate_dialog_view, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);

        rateNowButton = (TextView) view.findViewById(R.id.rateNow);
        TextView maybeLaterButton = (TextView) view.findViewById(R.id.maybeLater);

        ratingBar.setOnRatingBarChangeListener(this); // set listener

        rateNowButton.setOnClickListener((View v) -> onRateNowClicked(v));   // set callback on buttons
        maybeLaterButton.setOnClickListener((View v) -> onMaybeLaterClicked(v));

        rateNowButton.setTextColor(
                androidx.core.content.ContextCompat.getColor(getActivity(), android.R.color.darker_gray)
        );
        // Stays disabled until onRatingChanged sees a rating above zero.
        rateNowButton.setEnabled(false);
        maybeLaterButton.setTextColor(
                androidx.core.content.ContextCompat.getColor(getActivity(), android.R.color.darker_gray)
        );

        // Assigned here, so logRatingEvent depends on the view having been created first.
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    /**
     * Simple way to know when the user has made their decision about this dialog.
     */
    public void setListener(OnRateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {
        // The int cast truncates, so 3.5 stars logs as 3.
        logRatingEvent(String.valueOf((int)rating));
        this.rating = rating;
        if (rateNowButton == null) { // view not set up yet
            dismiss();
        }
        // Only positive ratings enable the button; a later change back to 0 leaves it as it was.
        if(this.rating > 0){
            rateNowButton.setTextColor(
                    androidx.core.content.ContextCompat.getColor(getActivity(), R.color.accent)
            );
            rateNowButton.setEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // full width, height wraps content
        requireDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not cancelable, so back presses and outside taps cannot close it, leaving the two
        // buttons as the user's way out.
        requireDialog().setCancelable(false);
    }
}
