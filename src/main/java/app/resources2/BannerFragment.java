/*
 * Shows a title and a banner picture inside a fragment. onCreateView inflates the layout, binds
 * the image and text views, then calls loadBanner, which has to run after that binding because it
 * writes to both views. loadBanner takes the title from the "titleContent" argument and reads
 * adimg.jpg from the app's external pictures directory. It then scales the picture to fit the
 * current screen while keeping its aspect ratio.
 */
package app.resources2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caltefen.fitpix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class BannerFragment extends Fragment {

    private ImageView bannerImage;
    private TextView titleText;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.banner_fragment, container, false);

        bannerImage = view.findViewById(R.id.bannerImg);
        titleText = view.findViewById(R.id.title);

        loadBanner();

        return view;
    }

    public void loadBanner() {

        // Without arguments the title keeps the text from the layout.
        if (getArguments() != null) {
            titleText.setText(getArguments().getString("titleContent", ""));
        }

        final File imageFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "adimg.jpg");

        // A missing file lands in the first catch and leaves the image view empty. Any other
        // failure is logged by the second catch, including a picture BitmapFactory cannot decode,
        // which gives a null bitmap.
        try (FileInputStream inputStream = new FileInputStream(imageFile)) {
            Bitmap imageBitmap = BitmapFactory.decodeStream(inputStream);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // f2 is the picture's width-to-height ratio, used below to derive whichever side the
            // screen does not fix.
            float f2 = (float) imageBitmap.getWidth() / (float) imageBitmap.getHeight();
            int imgWidth = metrics.widthPixels;
            int imgHeight = metrics.heightPixels;

            float f1 = (float) metrics.widthPixels / (float) metrics.heightPixels;

            if (f1 < 1) {
                // width < height: portrait
                imgWidth = metrics.widthPixels - (metrics.densityDpi == 120 ? metrics.widthPixels / 10 : metrics.widthPixels / 20);
                // Example: on a 1080x1920 screen at 420 dpi with an 800x400 picture (f2 = 2),
                // imgWidth = 1080 - 54 = 1026 and imgHeight = 513. At 120 dpi the margin is a
                // tenth of the width instead of a twentieth.
                imgHeight = (int) (imgWidth / f2);

            } else {

                // height <= width: landscape
                imgHeight = (metrics.densityDpi == 120 ? metrics.heightPixels * 11 / 20 : metrics.heightPixels - metrics.heightPixels / 20);
                // Example: on a 1920x1080 screen at 420 dpi with a 600x400 picture (f2 = 1.5),
                // imgHeight = 1080 - 54 = 1026 and imgWidth = 1539. At 120 dpi the height is 11/20
                // of the screen instead.
                imgWidth = (int) (imgHeight * f2);

            }

            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, imgWidth, imgHeight, true);

            bannerImage.setImageBitmap(imageBitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ERROR", "Error loading image" + e.getMessage());
        }
    }
}
