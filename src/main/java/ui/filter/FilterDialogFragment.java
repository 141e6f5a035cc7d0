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

import androidx.appcompat.app.c_2;
import androidx.fragment.app.k_2;
import androidx.recyclerview.widget.RecyclerView;

import com.caltefen.billinglib.ui.PaywallActivity;
import com.caltefen.fitpix.R;

import editing.EditMode;

import java.util.Arrays;
import java.util.List;

/**
 * Full-screen dialog that previews one filter at a time on sourceBitmap and returns the shown
 * bitmap through FilterCallback.
 */
public class FilterDialogFragment extends k_2 implements FilterListener {

    private Bitmap sourceBitmap;
    private RecyclerView filterList;
    private FilterCallback callback;
    private ImageView previewView;
    private RelativeLayout loadingView;
    private List<Bitmap> filterBitmaps;

    public static FilterDialogFragment newInstance(c_2 activity, FilterCallback callback, Bitmap sourceBitmap, List<Bitmap> filterBitmaps){
        FilterDialogFragment filterFragment = new FilterDialogFragment();
        filterFragment.setSourceBitmap(sourceBitmap);
        filterFragment.setCallback(callback);
        filterFragment.setFilterBitmaps(filterBitmaps);
        filterFragment.P2(activity.H1(), "FilterDialogFragment");
        return filterFragment;
    }

    @Override
    public void B1(View paramView, Bundle paramBundle) {
        super.B1(paramView, paramBundle);
    }

    @Override
    public void onFilterSelected(String filterName) {
        // Each pick starts its own task. Filters always apply to sourceBitmap, not to the current
        // preview, so they never stack.
        new ApplyFilterTask().execute(filterName);
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    public void setFilterBitmaps(List<Bitmap> filterBitmaps) {
        this.filterBitmaps = filterBitmaps;
    }

    @Override
    public void V0(Bundle savedInstanceState) {
        super.V0(savedInstanceState);
        Window window = E2().getWindow();
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    public void setCallback(FilterCallback callback) {
        this.callback = callback;
    }

    public void showLoading(boolean show) {
        if (H() == null) {
            return;
        }
        if (show) {
            // Touches stay off while a filter is applied; onPostExecute must reach
            // showLoading(false) to restore them.
            H().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            H().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPaywallRequested(String googlestorage, int id, EditMode selectedEditMode, String filterName, Bitmap filterPreviewBitmap) {
        Intent paywall = new Intent(d2(), PaywallActivity.class);
        paywall.putExtra("FROM", googlestorage);
        this.v2(paywall);
    }

    @Override
    public void c1(Bundle savedInstanceState) {
        super.c1(savedInstanceState);
        s2(true);
        N2(0, android.R.style.Theme_Material_NoActionBar_Fullscreen);
    }

    @Override
    public View g1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_layout, container, false);
        filterList = (RecyclerView) view.findViewById(R.id.rvFilterView);
        FilterAdapter adapter = new FilterAdapter(filterBitmaps, this, this.P(), Arrays.asList(BitmapScaler.filters), false);
        filterList.setAdapter(adapter);
        previewView = (ImageView) view.findViewById(R.id.preview);
        previewView.setImageBitmap(sourceBitmap);
        view.findViewById(R.id.imgSave).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View p1)
            {
                // setImageBitmap wraps the bitmap in a BitmapDrawable, so this cast holds. With no
                // filter picked, the original sourceBitmap is returned.
                BitmapDrawable drawable = (BitmapDrawable) previewView.getDrawable();
                callback.onFilterSaved(drawable.getBitmap());
                // closing
                C2();
            }


        });
        loadingView = (RelativeLayout) view.findViewById(R.id.loadingView);
        // Hidden until a task starts. showLoading relies on this field being set.
        loadingView.setVisibility(View.GONE);
        view.findViewById(R.id.imgClose).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                C2();
            }
        });

        return view;
    }

    @Override
    public void h1()
    {
        super.h1();
        // setFilterBitmaps keeps the caller's list itself, so this also empties the list the
        // caller passed in.
        filterBitmaps.clear();
    }

    @Override
    public void z1() {
        super.z1();
        E2();
    }

    public interface FilterCallback {
        void onFilterSaved(Bitmap resultBitmap);
    }

    class ApplyFilterTask extends AsyncTask<String, Bitmap, Bitmap>{

        @Override
        protected Bitmap doInBackground(String[] p1)
        {
            // p1[0] is the single filter name passed to execute in onFilterSelected.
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
