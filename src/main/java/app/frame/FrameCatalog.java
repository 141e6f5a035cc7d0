/*
 * Builds the ordered list of every frame the editor can show: 87 hand-listed frames followed by
 * one DynamicFrame per FrameMapper entry, all filling the frames2 array. The constructor stores
 * the requested order and goes through loadPurchaseState, which reads a saved flag into loaded and
 * then runs loadFrames. loadFrames moves the frames named in frameOrder to the front, flags every
 * fifth position with setSelected(true), and appends the array to the inherited frames list that
 * getSize and getFrameSource read.
 */
package app.frame;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.edit.AbstractFrameLoader;
import app.edit.HandlerAware;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FrameCatalog extends AbstractFrameLoader {

    /**
     * Same frame objects that loadFrames later appends to frames, kept in their final order.
     */
    private HandlerAware[] frames2;
    /**
     * Frame ids as strings, each trimmed and parsed as an int; a null array, an empty one or a
     * first entry of "" leaves the built order unchanged.
     */
    private String[] frameOrder;

    public FrameCatalog(Context context, String[] order) {
        super(context);
        // Must be set before loadPurchaseState, because loadFrames reads it right away.
        frameOrder = order;
        loadPurchaseState();
    }

    /**
     * Returns 0..size-1, so each frames2[order[pos]] store below lands at slot pos; with 90 map
     * entries size is 87 + 90 = 177.
     */
    private static final int[] identityOrder(Context context, int size) {
        int [] indexes = new int[size];


        for (int k = 0; k < size; k++) indexes[k] = k;

        return indexes;
    }

    private void swap(HandlerAware[] frames, int pos1, int pos2) {
        HandlerAware temp = frames[pos1];
        frames[pos1] = frames[pos2];
        frames[pos2] = temp;
    }

    @Override
    public HandlerAware getFrameSource(int sourcePos) {
        // Positions past the end give null instead of throwing; negative positions are not checked
        // here.
        if (sourcePos >= frames.size()) return null;
        return frames.get(sourcePos);
    }

    @Override
    public int getSize() {
        return frames.size();
    }

    @Override
    protected void loadFrames() {
        super.loadFrames();
        HashMap<Integer, Integer> dynamicFrames = FrameMapper.buildFrameMap();
        // The 87 must match the count of fixed entries below, positions 0 to 86; a mismatch leaves
        // null slots or overruns the array when the dynamic frames are added.
        int [] order = identityOrder(context, 87 + dynamicFrames.size());
        frames2 = new HandlerAware[order.length];
        int pos = 0;
        frames2[order[pos]] = new CatalogFrame0(context); pos++;
        frames2[order[pos]] = new CatalogFrame1(context); pos++;
        frames2[order[pos]] = new Frame9(context); pos++;
        frames2[order[pos]] = new CatalogFrame3(context); pos++;
        frames2[order[pos]] = new CatalogFrame4(context); pos++;
        frames2[order[pos]] = new CatalogFrame5(context); pos++;
        frames2[order[pos]] = new CatalogFrame6(context); pos++;
        frames2[order[pos]] = new CatalogFrame7(context); pos++;
        frames2[order[pos]] = new CatalogFrame8(context); pos++;
        frames2[order[pos]] = new CatalogFrame9(context); pos++;
        frames2[order[pos]] = new CatalogFrame10(context); pos++;
        frames2[order[pos]] = new CatalogFrame11(context); pos++;
        frames2[order[pos]] = new CatalogFrame12(context); pos++;
        frames2[order[pos]] = new CatalogFrame13(context); pos++;
        frames2[order[pos]] = new CatalogFrame14(context); pos++;
        frames2[order[pos]] = new CatalogFrame15(context); pos++;
        frames2[order[pos]] = new CatalogFrame16(context); pos++;
        frames2[order[pos]] = new CatalogFrame17(context); pos++;
        frames2[order[pos]] = new Frame8(context); pos++;
        frames2[order[pos]] = new CatalogFrame19(context); pos++;
        frames2[order[pos]] = new CatalogFrame20(context); pos++;
        frames2[order[pos]] = new CatalogFrame21(context); pos++;
        frames2[order[pos]] = new Frame100167(context); pos++;
        frames2[order[pos]] = new CatalogFrame23(context); pos++;
        frames2[order[pos]] = new Frame100165(context); pos++;
        frames2[order[pos]] = new Frame100119(context); pos++;
        frames2[order[pos]] = new ToolbarIconStyleTwo(context); pos++;
        frames2[order[pos]] = new Frame100115(context); pos++;
        frames2[order[pos]] = new ButtonIconStyleOne(context); pos++;
        frames2[order[pos]] = new CatalogFrame29(context); pos++;
        frames2[order[pos]] = new CatalogFrame30(context); pos++;
        frames2[order[pos]] = new CatalogFrame31(context); pos++;
        frames2[order[pos]] = new CatalogFrame32(context); pos++;
        frames2[order[pos]] = new CatalogFrame33(context); pos++;
        frames2[order[pos]] = new CatalogFrame34(context); pos++;
        frames2[order[pos]] = new Frame100158(context); pos++;
        frames2[order[pos]] = new TabIconStyleTwo(context); pos++;
        frames2[order[pos]] = new CatalogFrame37(context); pos++;
        frames2[order[pos]] = new CatalogFrame38(context); pos++;

        frames2[order[pos]] = new Frame100160(context); pos++;
        frames2[order[pos]] = new ToolbarIconStyleThree(context); pos++;
        frames2[order[pos]] = new Frame100164(context); pos++;

        frames2[order[pos]] = new CatalogFrame42(context); pos++;
        frames2[order[pos]] = new Frame2(context); pos++;
        frames2[order[pos]] = new CatalogFrame44(context); pos++;
        frames2[order[pos]] = new CatalogFrame45(context); pos++;
        frames2[order[pos]] = new CatalogFrame46(context); pos++;
        frames2[order[pos]] = new CatalogFrame47(context); pos++;

        frames2[order[pos]] = new Frame100163(context); pos++;
        frames2[order[pos]] = new Frame100166(context); pos++;

        frames2[order[pos]] = new CatalogFrame50(context); pos++;
        frames2[order[pos]] = new Frame33(context); pos++;
        frames2[order[pos]] = new Frame26(context); pos++;
        frames2[order[pos]] = new Frame4(context); pos++;
        frames2[order[pos]] = new Frame34(context); pos++;
        frames2[order[pos]] = new CatalogFrame55(context); pos++;
        frames2[order[pos]] = new Frame100159(context); pos++;
        frames2[order[pos]] = new Frame100116(context); pos++;
        frames2[order[pos]] = new Frame100114(context); pos++;
        frames2[order[pos]] = new Frame32(context); pos++;
        frames2[order[pos]] = new Frame100161(context); pos++;

        frames2[order[pos]] = new CatalogFrame61(context); pos++;

        frames2[order[pos]] = new CatalogFrame62(context); pos++;
        frames2[order[pos]] = new Frame36(context); pos++;
        frames2[order[pos]] = new CatalogFrame64(context); pos++;
        frames2[order[pos]] = new CatalogFrame65(context); pos++;
        frames2[order[pos]] = new CatalogFrame66(context); pos++;
        frames2[order[pos]] = new CatalogFrame67(context); pos++;
        frames2[order[pos]] = new Frame35(context); pos++;
        frames2[order[pos]] = new CatalogFrame69(context); pos++;
        frames2[order[pos]] = new CatalogFrame70(context); pos++;
        frames2[order[pos]] = new CatalogFrame71(context); pos++;
        frames2[order[pos]] = new CatalogFrame72(context); pos++;
        frames2[order[pos]] = new Frame100118(context); pos++;
        frames2[order[pos]] = new Frame20(context); pos++;
        frames2[order[pos]] = new Frame21(context); pos++;
        frames2[order[pos]] = new Frame100162(context); pos++;
        frames2[order[pos]] = new CatalogFrame77(context); pos++;
        frames2[order[pos]] = new CatalogFrame78(context); pos++;
        frames2[order[pos]] = new Frame100117(context); pos++;

        frames2[order[pos]] = new CatalogFrame80(context); pos++;
        frames2[order[pos]] = new CatalogFrame81(context); pos++;
        frames2[order[pos]] = new CatalogFrame82(context); pos++;
        frames2[order[pos]] = new CatalogFrame83(context); pos++;

        frames2[order[pos]] = new CatalogFrame84(context); pos++;
        frames2[order[pos]] = new Frame3(context); pos++;
        frames2[order[pos]] = new CatalogFrame86(context); pos++;

        // Dynamic frames take slots 87 onward in the map's insertion order, which FrameMapper
        // keeps by using a LinkedHashMap.
        Iterator<Map.Entry<Integer, Integer>> entries = dynamicFrames.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, Integer> entry = entries.next();
            frames2[order[pos]] = new DynamicFrame(context, entry.getKey(), entry.getValue()); pos++;
            Log.d("dddd", "Key: " + entry.getKey() + " & Value: " + entry.getValue());
        }

        // Move the frames whose indexes are listed in frameOrder to the front, in that order
        if (frameOrder != null && frameOrder.length > 0 && !frameOrder[0].equals("")) {
            // Slot k gets the k-th listed id, and the search starts at k so frames already placed
            // at the front are not pulled out again. For example, order {"26", " 8"} swaps Frame26
            // from slot 52 into slot 0 and Frame8 from slot 18 into slot 1, and the displaced
            // frames take slots 52 and 18.
            for (int k = 0; k < frameOrder.length; k ++) {
                // Every entry must be an integer after trimming; any other text, including a later
                // empty entry, makes parseInt throw NumberFormatException.
                int toFind = Integer.parseInt(frameOrder[k].trim());
                for (int s = k; s < frames2.length; s++) {
                    // A match already at slot k does not end the scan, so a later frame with the
                    // same id would be swapped in; an id not found leaves slot k as it was.
                    if (frames2[s].getIndex() == toFind && k != s && k < frames2.length) {
                        swap(frames2, k, s);
                        break;
                    }
                }
            }
        }

        // Runs after reordering, so it marks positions, not particular frames: with 177 frames
        // slots 5, 10, ..., 175 get setSelected(true), 35 in all, and slots 0 to 4 never do.
        for (int k = 5; k < frames2.length; k += 5) frames2[k].setSelected(true);

        Log.d("Resources", "Total frames: " + frames2.length);
        // addAll appends to the inherited list; getSize and getFrameSource read the result.
        frames.addAll(Arrays.asList(frames2));
    }

    /**
     * Public, so calling it again rereads the "frm_bought" flag, default false, from the private
     * "prem_frm_settings" preferences and rebuilds every frame object through loadFrames.
     */
    public void loadPurchaseState() {
        SharedPreferences preferences = context.getSharedPreferences("prem_frm_settings", Context.MODE_PRIVATE);
        loaded = preferences.getBoolean("frm_bought", false);
        loadFrames();
    }
}
