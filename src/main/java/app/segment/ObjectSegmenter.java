/*
 * Finds foreground regions in an image with an on-device TensorFlow Lite model, splits them into
 * clusters a user can pick, and then runs a second model on the image plus a mask, keeping its
 * output only inside the mask. segment has to run first: it fills the shared label grid, the
 * cluster centroids and the scaled bitmaps, and it returns a tinted preview with a marker on each
 * cluster. extractSelection maps a tap given in original-image pixels to a cluster, builds a
 * dilated mask around it, runs the second model and pastes the result back at the original size.
 * buildMask fills the grid from a painted bitmap instead and uses the non-selection path of
 * extractSelection. In segment the model size follows the device's total memory, and in the other
 * methods it follows the caller's flag.
 */
package app.segment;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.caltefen.fitpix.R;
import app.image.ModelFileUtil;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Instances hold state between calls, and the methods read and overwrite the same fields, so one
 * instance should serve one image flow at a time.
 */
public class ObjectSegmenter {

    private Bitmap originalBitmap;
    private Bitmap sb, cb;
    /**
     * Mask fed to the second model, sized w2 by w2 and indexed [0][row][column][0], with 255
     * inside the selection and 0 elsewhere.
     */
    private float[][][][] mask_in;
    /**
     * Label grid indexed [0][row][column][0]. After segment it is 512 by 512: 0 is background, -1
     * marks a foreground pixel not yet assigned, and positive values are cluster ids. After
     * buildMask it is w2 by w2 and holds 255 for marked cells.
     */
    private float[][][][] label_map;
    /**
     * Caps the number of cluster ids so they stay inside the 1024-row cluster arrays.
     */
    private int clust_thresh = 1000;
    /**
     * Integer centroid per cluster id on the 512 grid, with X the mean column and Y the mean row.
     */
    private int[] cnt_X, cnt_Y;
    private int width, height;

    Context context;

    public ObjectSegmenter(Context c) {
        context = c;
    }

    /**
     * totalMem is in bytes, so dividing by 1048576 gives MiB. For example, 4294967296 bytes gives
     * 4096, which is above 3900 and selects the 512 model.
     */
    private Boolean is_high_memory() {
        ActivityManager actManager =(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        long tot_mem = memInfo.totalMem / 1048576L;
        Log.d("LogApp", "total mem MB: " + Long.toString(tot_mem));
        return tot_mem > 3900;
    }

    public Bitmap segment(Bitmap bm) {
        Log.d("LogApp", "start object segmentation process");

        originalBitmap = bm;
        sb = bm;
        width = sb.getWidth();
        height = sb.getHeight();
        // The 1024 by 1024 copy is what extractSelection later rescales as the second model's
        // input, so it is stored in sb.
        sb = Bitmap.createScaledBitmap(sb, 1024, 1024, true);

        int inp_h = 512;
        label_map = new float[1][inp_h][inp_h][1];

        // cb is the 512 by 512 preview that receives the red tint and the cluster markers.
        cb = Bitmap.createScaledBitmap(sb, inp_h, inp_h, true);
        if(is_high_memory()) {
            Log.d("LogApp", "background model 512");
            Bitmap cropImage = Bitmap.createScaledBitmap(sb, inp_h, inp_h, true);
            float[][][][] input = new float[1][3][inp_h][inp_h];
            for(int j = 0; j < inp_h; j++)
                for(int k = 0; k < inp_h; k++) {
                    // getPixel takes (x, y), so j is the column and k is the row. The value is
                    // written channel-first as [channel][row][column], with each channel shifted
                    // and scaled by its own constants.
                    int pixel = cropImage.getPixel(j,k);
                    float r = ((float) Color.red(pixel) - 123.675f) / 58.395f;
                    float g = ((float) Color.green(pixel) - 116.28f) / 57.120001f;
                    float b = ((float) Color.blue(pixel) - 103.53f) / 57.375f;
                    input[0][0][k][j] = r;
                    input[0][1][k][j] = g;
                    input[0][2][k][j] = b;
                }

            TensorBuffer outputBuffer = TensorBuffer.createFixedSize(new int[] {1, 1, inp_h, inp_h}, DataType.FLOAT32);
            Interpreter tflite = null;
            try {
                MappedByteBuffer mbb = ModelFileUtil.INSTANCE.loadMappedFile(context, "ps2.tflite");
                Interpreter.Options opt = new Interpreter.Options();
                opt.setNumThreads(1);
                tflite = new Interpreter(mbb, opt);
            } catch (IOException e) {
                Log.e("tfliteSupport", "Error reading model", e);
            }
            // The run writes the single-channel output straight into outputBuffer's backing
            // buffer, which is read after the interpreter is closed.
            tflite.run(input, outputBuffer.getBuffer());

            tflite.close();
            for(int j = 0; j < inp_h; j++) {
                for (int k = 0; k < inp_h; k++) {
                    // The output is row-major, so index j + k * 512 is row k and column j. Cells
                    // at or above 0.5 become unassigned foreground (-1), and their preview pixel
                    // gets a red channel of 255.
                    if(outputBuffer.getFloatValue(j + k * inp_h) >= 0.5) {
                        int pixel = cb.getPixel(j, k);
                        int red = Color.rgb(255, Color.green(pixel), Color.blue(pixel));
                        cb.setPixel(j, k, red);
                        label_map[0][k][j][0] = -1;
                    }
                    else label_map[0][k][j][0] = 0;
                }
            }
        }
        else {
            Log.d("LogApp", "background model 256");

            int inp_h2 = inp_h / 2;
            Bitmap cropImage = Bitmap.createScaledBitmap(sb, inp_h2, inp_h2, true);
            float[][][][] input = new float[1][3][inp_h2][inp_h2];
            for(int j = 0; j < inp_h2; j++)
                for(int k = 0; k < inp_h2; k++) {
                    int pixel = cropImage.getPixel(j,k);
                    float r = ((float) Color.red(pixel) - 123.675f) / 58.395f;
                    float g = ((float) Color.green(pixel) - 116.28f) / 57.120001f;
                    float b = ((float) Color.blue(pixel) - 103.53f) / 57.375f;
                    input[0][0][k][j] = r;
                    input[0][1][k][j] = g;
                    input[0][2][k][j] = b;
                }


            TensorBuffer outputBuffer = TensorBuffer.createFixedSize(new int[] {1, 1, inp_h2, inp_h2}, DataType.FLOAT32);
            Interpreter tflite = null;
            try {
                MappedByteBuffer mbb = ModelFileUtil.INSTANCE.loadMappedFile(context, "ps2_256.tflite");
                Interpreter.Options opt = new Interpreter.Options();
                opt.setNumThreads(1);
                tflite = new Interpreter(mbb, opt);
            } catch (IOException e) {
                Log.e("tfliteSupport", "Error reading model", e);
            }
            tflite.run(input, outputBuffer.getBuffer());

            tflite.close();

            // The 256 output is stretched to the 512 grid by reading cell (j/2, k/2). For example,
            // j = 7 and k = 3 read index 3 + 1 * 256 = 259.
            for(int j = 0; j < inp_h; j++) {
                for (int k = 0; k < inp_h; k++) {
                    if(outputBuffer.getFloatValue(j/2 + k/2 * inp_h2) >= 0.5) {
                        int pixel = cb.getPixel(j, k);
                        int red = Color.rgb(255, Color.green(pixel), Color.blue(pixel));
                        cb.setPixel(j, k, red);
                        label_map[0][k][j][0] = -1;
                    }
                    else label_map[0][k][j][0] = 0;
                }
            }
        }

        // Each row holds, for one cluster id, the pixel count, the sum of columns and the sum of
        // rows. Row 0 is never used, because 0 means background.
        int[][] clust_params = new int[1024][3];
        float clust_id = 0;
        for(int i = 0; i < inp_h; i++)
            for(int j = 0; j < inp_h; j++) {
                if(label_map[0][j][i][0] == -1) {
                    float new_id = -1;
                    // Looks in a 5 by 5 window for an already-numbered pixel. Foreground pieces
                    // separated by a gap of up to one pixel therefore share an id instead of
                    // starting new clusters.
                    for(int k1 = i - 2; k1 <= i + 2; k1++)
                        for(int k2 = j - 2; k2 <= j + 2; k2++) {
                            if(k1 < 0 || k1 >= inp_h || k2 < 0 || k2 >= inp_h) continue;
                            if( label_map[0][k2][k1][0] > 0) {
                                new_id = label_map[0][k2][k1][0];
                                break;
                            }
                        }
                    // No neighbour was numbered, so a new id is opened and its totals reset. Once
                    // clust_id reaches clust_thresh, later new regions reuse that last id and
                    // reset its totals.
                    if(new_id == -1) {
                        if (clust_id < clust_thresh) clust_id++;

                        clust_params[(int)clust_id][0] = 0;
                        clust_params[(int)clust_id][1] = 0;
                        clust_params[(int)clust_id][2] = 0;

                        new_id = clust_id;
                    }
                    clust_params[(int)new_id][0] += 1;
                    clust_params[(int)new_id][1] += i;
                    clust_params[(int)new_id][2] += j;
                    label_map[0][j][i][0] = new_id;

                    // flood-fill the connected foreground region with this cluster id
                    LinkedList<int[]> clust_list = new LinkedList<int[]>();
                    clust_list.add(new int[]{i, j});
                    // Breadth-first fill over the 8 neighbours. Each pixel is relabelled from -1
                    // before it is queued, so it is counted and enqueued only once.
                    while(!clust_list.isEmpty()) {
                        int xy[] = clust_list.poll();
                        for(int i1 = xy[0] - 1; i1 <= xy[0] + 1 ; i1++)
                            for(int j1 = xy[1] - 1; j1 <= xy[1] + 1 ; j1++)
                                if( i1 >= 0 && i1 < inp_h && j1 >= 0 && j1 < inp_h) {
                                    if(label_map[0][j1][i1][0] == -1) {
                                        clust_params[(int)new_id][0] += 1;
                                        clust_params[(int)new_id][1] += i1;
                                        clust_params[(int)new_id][2] += j1;
                                        label_map[0][j1][i1][0] = new_id;
                                        clust_list.add(new int[]{i1, j1});
                                    }
                                }
                    }
                }
            }

        cnt_X = new int[1024];
        cnt_Y = new int[1024];
        int max_clust_size = 0;
        // Integer division truncates the centroid. Each id from 1 to clust_id got at least one
        // pixel when it was assigned, so its count is not zero here.
        for(int i = 1; i <= (int)clust_id; i++) {
            if(clust_params[i][0] > max_clust_size)
                max_clust_size = clust_params[i][0];

            cnt_X[i] = clust_params[i][1] / clust_params[i][0];
            cnt_Y[i] = clust_params[i][2] / clust_params[i][0];
        }

        // merge small clusters into the nearest large one
        for(int i = 1; i <= (int)clust_id; i++) {
            // Example: if the largest cluster has 5000 pixels, clusters under 500 are folded into
            // the large cluster whose centroid is closest. The merged cluster's count becomes 0,
            // so later passes skip it.
            if(clust_params[i][0] < max_clust_size / 10) {
                int cnt_clust = 0;
                // 512 * 512 is larger than any centroid distance on the 512 grid, which is at most
                // about 724, so the first large cluster always replaces it.
                int min_l = 512*512;
                for(int j = 1; j <= (int)(clust_id); j++) {
                    if(clust_params[j][0] < max_clust_size / 10) continue;
                    int l = (int) Math.sqrt((cnt_Y[i] - cnt_Y[j]) * (cnt_Y[i] - cnt_Y[j]) + (cnt_X[i] - cnt_X[j]) * (cnt_X[i] - cnt_X[j]));
                    if( l < min_l) {
                        cnt_clust = j;
                        min_l = l;
                    }
                }
                // The target gains the pixel count, but its centroid keeps the value computed
                // before the merge.
                clust_params[cnt_clust][0] += clust_params[i][0];
                clust_params[i][0] = 0;
                for(int i1 = 0; i1 < inp_h; i1++)
                    for(int j1 = 0; j1 < inp_h; j1++)
                        if(label_map[0][j1][i1][0] == i) label_map[0][j1][i1][0] = cnt_clust;
            }
        }

        Canvas c = new Canvas(cb);
        Bitmap overlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.cluster_marker);
        overlay = Bitmap.createScaledBitmap(overlay, 32, 32, true);
        Paint pnt = new Paint(Paint.FILTER_BITMAP_FLAG);

        int nclust = (int)clust_id;
        Boolean isSel = false;
        int selected_clust = 0;
        Log.e("tfliteSupport", "nclust = " + nclust);
        // Only clusters that still have pixels get a marker. The 32 by 32 marker is placed with
        // its left edge at the mean column minus 16 and its top at the mean row minus 16, each
        // clamped at 0.
        for(int i = 1; i <= nclust; i++)
            if(clust_params[i][0] > 0) {
                int offX = cnt_Y[i] - 16;
                int offY = cnt_X[i] - 16;
                if(offX < 0) offX = 0;
                if(offY < 0) offY = 0;
                c.drawBitmap(overlay, offY, offX, pnt);

                Log.e("tfliteSupport", "cluster " + (isSel ? "ok" : "ok")  + " (" + clust_params[i][0] + " pix), id=" + i);

                if(isSel == false) {
                    Log.e("tfliteSupport", "selected_clust = " + i);
                    isSel = true;
                    selected_clust = i;
                }
            }

        // nclust stays 0 only when the model marked no foreground pixel at all.
        if(nclust == 0) return null;

        // Scaling back to the input size lets callers pass tap positions in original pixels, which
        // extractSelection divides by width/512 and height/512.
        cb = Bitmap.createScaledBitmap(cb, width, height, true);


        return cb;
    }

    public Bitmap extractSelection(float X, float Y, boolean isSelection, boolean isContour, boolean isHighMemory) {

        // label_map is filled only by segment or buildMask, so this returns null until one of them
        // has run.
        if(label_map == null) return null;

        Bitmap contour = null;

        // w is the second model's image side and w2 the side of its mask: 1024 and 512 in
        // high-memory mode, 512 and 256 otherwise.
        int w = isHighMemory ? 1024 : 512;
        int w2 = w / 2;

        if(isSelection) {
            mask_in = new float[1][w2][w2][1];
            sb = Bitmap.createScaledBitmap(sb, w, w, true);
            // Example: for a 2048-pixel-wide original, X = 1000 maps to column 1000 / 4 = 250 of
            // the 512 label grid.
            int slectedX = (int)(X / (width / 512.0f));
            int slectedY = (int)(Y / (height / 512.0f));
            float val = label_map[0][slectedY][slectedX][0];
            // A tap on background reads 0, so no selection is made and null is returned.
            if(val < 1) return null;

            contour = Bitmap.createBitmap(w2, w2, Bitmap.Config.ARGB_8888);

            // red_d shrinks 512 grid coordinates onto the w2 mask, and c_ss is the dilation
            // radius: a 9 by 9 square at 512 in high-memory mode, or a 5 by 5 square at 256
            // otherwise.
            int red_d = isHighMemory ? 1 : 2;
            int c_ss = 4 / red_d;
            Log.e("tfliteSupport", "selected_clust = " + val);

            for(int i = 0; i < 512; i++)
                for(int j = 0; j < 512; j++) {
                    if(label_map[0][j][i][0] > 0) {
                        if(label_map[0][j][i][0] != val)
                            mask_in[0][j / red_d][i / red_d][0] = 0;
                        else {
                            for(int i1 = i/red_d-c_ss; i1 <= i/red_d+c_ss; i1++)
                                for(int j1 = j/red_d-c_ss; j1 <= j/red_d+c_ss; j1++) {
                                    if(i1 < 0 || i1 >= w2 || j1 < 0 || j1 >= w2) continue;
                                    mask_in[0][j1][i1][0] = 255;
                                    contour.setPixel(i1, j1, Color.WHITE);
                                }
                        }
                    }
                }
            // The contour bitmap starts fully transparent, so it shows only the dilated selection
            // in white.
            if(isContour) return contour;
        }

        else {
            contour = Bitmap.createBitmap(w2, w2, Bitmap.Config.ARGB_8888);

            mask_in = new float[1][w2][w2][1];
            int red_d = isHighMemory ? 1 : 2;

            for(int i = 0; i < w2; i++)
                    for(int j = 0; j < w2; j++)
                        mask_in[0][j][i][0] = 0;

            // This path expects the w2 by w2 grid from buildMask, where marked cells hold 255.
            // Each marked cell is dilated by c_ss in mask coordinates, with no downscaling.
            for(int i = 0; i < w2; i++)
                for(int j = 0; j < w2; j++) {
                    if(label_map[0][j][i][0] == 255) {
                        int c_ss = 4 / red_d;
                        for(int i1 = i-c_ss; i1 <= i+c_ss; i1++)
                            for(int j1 = j-c_ss; j1 <= j+c_ss; j1++) {
                                if(i1 < 0 || i1 >= w2 || j1 < 0 || j1 >= w2) continue;
                                mask_in[0][j1][i1][0] = 255;
                                contour.setPixel(i1, j1, Color.WHITE);
                            }
                    }
                }
        }

        // sb must be w x w here to match the model input: rescaled to w above for a selection,
        // or set by buildMask.
        TensorImage in_img = new TensorImage(DataType.FLOAT32);
        in_img.load(sb);

        // The second model's output is w by w by 3 unsigned bytes, channel-last.
        TensorBuffer outputBuffer = TensorBuffer.createFixedSize(new int[] { 1, w, w, 3 }, DataType.UINT8);
        int num_of_cls = 3;

        Interpreter tfl2;
        try {
            MappedByteBuffer mbb = ModelFileUtil.INSTANCE.loadMappedFile(context, isHighMemory ? "i3_512.tflite" : "i3_256.tflite");
            Interpreter.Options a = new Interpreter.Options();
            a.setNumThreads(1);
            tfl2 = new Interpreter(mbb, a);
        } catch (IOException e) {
            Log.e("tfliteSupport", "Error reading model", e);
            tfl2 = null;
        }

        // Inputs go in the order image, then mask, and the single output is bound to output index
        // 0.
        Object[] arr1 = new Object[] {in_img.getBuffer(), mask_in};

        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, outputBuffer.getBuffer());

        if(tfl2 != null) {
            Log.e("tfliteSupport", "model ok, size=" + w);
            tfl2.runForMultipleInputsOutputs(arr1, outputs);
            tfl2.close();
            Log.e("tfliteSupport", "forward completed");

            for(int i = 0; i < w; i++)
                for(int j = 0; j < w; j++) {
                    // Offset of pixel (column i, row j) in the channel-last output. For example,
                    // with w = 512, i = 10 and j = 2, the offset is 2 * 1536 + 30 = 3102.
                    int ij_s = j * w * num_of_cls + i * num_of_cls;

                    int R = outputBuffer.getIntValue(ij_s + 0);
                    int G = outputBuffer.getIntValue(ij_s + 1);
                    int B = outputBuffer.getIntValue(ij_s + 2);
                    sb.setPixel(i,j, Color.rgb(R,G,B));
                }

            // Each full-size pixel looks up its mask cell by scaling its coordinates down to w2.
            // For example, with height 1000 and w2 256, row 500 maps to row 128. Where the mask is
            // 0, the original pixel is restored, so only the dilated selection keeps model output.
            sb = Bitmap.createScaledBitmap(sb, width, height, true);
            for(int i = 0; i < width; i++)
                for(int j = 0; j < height; j++) {
                    float val = mask_in[0][(int)(j / (height / (float) w2))][(int)(i / (width / (float) w2))][0];
                    if(val == 0)
                        sb.setPixel(i, j, originalBitmap.getPixel(i, j));
                }
        }
        return sb;
    }

    /**
     * Rebuilds the label grid from a painted overlay instead of from the segmentation model, then
     * runs the same inpainting path as extractSelection.
     */
    public Bitmap buildMask(Bitmap sbIn, Bitmap cbIn, boolean isHighMemory) {
        Log.d("dddd", "sb = " + sbIn.getWidth() + ", " + sbIn.getHeight());
        Log.d("dddd", "cb = " + cbIn.getWidth() + ", " + cbIn.getHeight());
        originalBitmap = sbIn;
        width = originalBitmap.getWidth();
        height = originalBitmap.getHeight();
        Boolean one_clust = false;

        int w = isHighMemory ? 1024 : 512;
        int w2 = isHighMemory ? 512 : 256;
        label_map = new float[1][w2][w2][1];
        sb = Bitmap.createScaledBitmap(sbIn, w, w, true);
        cb = Bitmap.createScaledBitmap(cbIn, w2, w2, true);

        for(int i = 0; i < w2; i++)
            for(int j = 0; j < w2; j++) {
                int pixel = cb.getPixel(i, j);
                int red = Color.red(pixel);
                // The test is an exact match on the red channel of the filtered, scaled copy, so
                // edge pixels whose red value was blended by the scaling are not marked.
                if(red == 244) { label_map[0][j][i][0] = 255; one_clust = true; }
                else label_map[0][j][i][0] = 0;
            }

        // With no marked cell there is nothing to process, and the original bitmap is returned
        // unchanged.
        if(!one_clust) return sbIn;
        // X and Y are ignored when isSelection is false, and the mask comes from the 255 cells set
        // just above.
        return extractSelection(0, 0, false, false, isHighMemory);
    }
}
