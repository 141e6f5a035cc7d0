/*
 * Turns a list of frame id and scalable flag pairs into frame objects whose image files sit under
 * a frames folder in the app's external files directory. getFrame builds the base path from the id
 * and adds three suffixes from getFileSuffix, the last of which depends on screen density.
 */
package app.resources3;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.util.ArrayList;

import app.edit.HandlerAware;

public class FrameRepository implements FrameProvider {

    private Context context;
    private ArrayList<Pair<Integer, Integer>> frameList;
    private String storageDir;

    public FrameRepository(Context context, ArrayList<Pair<Integer, Integer>> _list) {
        this.context = context;
        frameList = _list;
        storageDir = context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * Index 0 gives the image suffix, 1 the mask suffix and 2 a density-specific PNG suffix, which
     * needs an Activity context. Any other index returns null, and densities without a case fall
     * back to the high-density file.
     */
    public static String getFileSuffix(Context context, int num) {
        switch (num) {
            case 0:
                return ".jpg";
            case 1:
                return "_mask.jpg";
            case 2: {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int density = displayMetrics.densityDpi;
                switch (density) {
                    case DisplayMetrics.DENSITY_MEDIUM:
                        return "_m.png";
                    case DisplayMetrics.DENSITY_HIGH:
                        return "_h.png";
                    case DisplayMetrics.DENSITY_LOW:
                        return "_l.png";
                    case DisplayMetrics.DENSITY_XHIGH:
                        return "_xh.png";
                    case DisplayMetrics.DENSITY_XXHIGH:
                        return "_xxh.png";
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        return "_xxxh.png";
                    default: return "_h.png";
                }
            }
        }
        return null;
    }

    @Override
    public HandlerAware getFrame(int position) {
        HandlerAware result = null;
        // Positions outside the list return null instead of throwing.
        if (position >= 0 && position <= frameList.size()-1) {
            Pair<Integer, Integer> f = frameList.get(position);

            StringBuilder path = new StringBuilder(storageDir);
            path.append("/");
            path.append("frames");
            path.append("/");
            path.append(f.first.toString());

            String files[] = new String[3];
            for (int i = 0; i <= 2; i++) {
                String item = path.toString() + getFileSuffix(context, i);
                files[i] = item;
            }

            // For id 7 on an extra-high density screen, the files are frames/7.jpg,
            // frames/7_mask.jpg and frames/7_xh.png. A second value of 1 marks the frame scalable.
            FrameItem fi = new FrameItem(context, f.first, files[0], files[1], files[2], f.second == 1);
            result = fi;
        }
        return result;
    }

    @Override
    public int getCount() {
        return frameList.size();
    }
}
