/*
 * Shows a full-screen dialog that previews filters on a bitmap passed in before show(). Tapping a
 * filter in the adapter calls onFilterSelected, which starts ApplyFilterTask. That task blocks
 * touches, applies the named filter to the original bitmap off the main thread and shows the
 * result in the preview. Save hands whatever the preview currently shows to the callback and
 * dismisses, while Close dismisses without a result. onDestroy empties the list of filter preview
 * bitmaps.
 */
package ui.filter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.caltefen.billinglib.ui.PaywallActivity;
import com.caltefen.fitpix.R;

import editing.EditMode;

import java.util.Arrays;
import java.util.List;

public class FilterDialogFragment extends DialogFragment implements FilterListener {

    /**
     * The original image. Every filter is applied to it rather than to the current preview, so
     * each pick replaces the last instead of stacking on it.
     */
    private Bitmap sourceBitmap;
    private RecyclerView filterList;
    private FilterCallback callback;
    private ImageView previewView;
    private RelativeLayout loadingView;
    /**
     * Held by reference, so clearing it in onDestroy also empties the caller's list.
     */
    private List<Bitmap> filterBitmaps;

    public static FilterDialogFragment newInstance(AppCompatActivity activity, FilterCallback callback, Bitmap sourceBitmap, List<Bitmap> filterBitmaps){
        FilterDialogFragment filterFragment = new FilterDialogFragment();
        filterFragment.setSourceBitmap(sourceBitmap);
        filterFragment.setCallback(callback);
        filterFragment.setFilterBitmaps(filterBitmaps);
        // The fields are set before show(), so they exist when onCreateView builds the adapter and
        // preview.
        filterFragment.show(activity.getSupportFragmentManager(), "FilterDialogFragment");
        return filterFragment;
    }

    @Override
    public void onViewCreated(View paramView, Bundle paramBundle) {
        super.onViewCreated(paramView, paramBundle);
    }

    @Override
    public void onFilterSelected(String filterName) {
        // A new task is started per pick; showLoading(true) in onPreExecute blocks touches until
        // the filtered result is shown.
        new ApplyFilterTask().execute(filterName);
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    public void setFilterBitmaps(List<Bitmap> filterBitmaps) {
        this.filterBitmaps = filterBitmaps;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = requireDialog().getWindow();
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    public void setCallback(FilterCallback callback) {
        this.callback = callback;
    }

    public void showLoading(boolean show) {
        // Without a dialog, neither the touch flag nor the loading view changes.
        if (getDialog() == null) {
            return;
        }
        if (show) {
            // Touches on the dialog window stay off while a filter is applied; onPostExecute must
            // reach showLoading(false) to restore them.
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPaywallRequested(String googlestorage, int id, EditMode selectedEditMode, String filterName, Bitmap filterPreviewBitmap) {
        Intent paywall = new Intent(requireActivity(), PaywallActivity.class);
        paywall.putExtra("FROM", googlestorage);
        this.startActivity(paywall);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the bitmaps and callback across configuration changes, because
        // only newInstance sets them.
        setRetainInstance(true);
        setStyle(0, android.R.style.Theme_Material_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_layout, container, false);
        filterList = (RecyclerView) view.findViewById(R.id.rvFilterView);
        // The adapter gets the preview bitmaps, this fragment as its FilterListener, and
        // BitmapScaler's default filter names; the final false is passed through unchanged.
        FilterAdapter adapter = new FilterAdapter(filterBitmaps, this, this.getContext(), Arrays.asList(BitmapScaler.DEFAULT_FILTERS), false);
        filterList.setAdapter(adapter);
        previewView = (ImageView) view.findViewById(R.id.preview);
        previewView.setImageBitmap(sourceBitmap);
        view.findViewById(R.id.imgSave).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View p1)
            {
                // setImageBitmap wraps the bitmap in a BitmapDrawable, so the cast holds; before
                // any filter is picked this yields sourceBitmap.
                BitmapDrawable drawable = (BitmapDrawable) previewView.getDrawable();
                callback.onFilterSaved(drawable.getBitmap());
                // closing
                dismiss();
            }


        });
        loadingView = (RelativeLayout) view.findViewById(R.id.loadingView);
        loadingView.setVisibility(View.GONE);
        view.findViewById(R.id.imgClose).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the same list object the caller passed to newInstance.
        filterBitmaps.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        requireDialog();
    }

    public interface FilterCallback {
        void onFilterSaved(Bitmap resultBitmap);
    }

    class ApplyFilterTask extends AsyncTask<String, Bitmap, Bitmap>{

        @Override
        protected Bitmap doInBackground(String[] p1)
        {
            // p1[0] is the single filter name passed to execute by onFilterSelected.
            return BitmapScaler.applyFilter(sourceBitmap, p1[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            previewView.setImageBitmap(bitmap);
            showLoading(false);
        }

        @Override
        protected void onPreExecute()
        {
            showLoading(true);
        }


    }
}
