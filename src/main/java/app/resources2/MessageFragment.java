/*
 * Shows the fixed message layout that BannerPopupFragment swaps into its banner area once a
 * download has finished.
 */
package app.resources2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.caltefen.fitpix.R;

public class MessageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.message_fragment, container, false);
    }
}
