/*
 * Supplies the ids and drawable resources for the frames FrameCatalog creates as DynamicFrame
 * objects, one per map entry. Each key is the id the frame reports from getIndex and each value
 * the resource loadDrawable reads. The map is rebuilt on every call, and its insertion order
 * decides the order of those frames in the catalog, right after the 87 fixed ones.
 */
package app.frame;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;

import com.caltefen.fitpix.R;

class FrameMapper {
    /**
     * Returns 90 entries, which FrameCatalog adds to its fixed 87 to size its array at 177; adding
     * or removing a put here changes that size automatically.
     */
    static HashMap<Integer, Integer> buildFrameMap() {
        // Declared as HashMap but built as LinkedHashMap, so iteration follows the put order below
        // rather than hash order; swapping in a plain HashMap would shuffle where dynamic frames
        // appear.
        HashMap<Integer, Integer> frames = new LinkedHashMap<>();
        // A repeated key would keep its first position but take the later resource, and the map,
        // and so the catalog, would hold one frame fewer.
        frames.put(130001, R.drawable.frame_130001);
        frames.put(650654, R.drawable.frame_650654);
        frames.put(945948, R.drawable.frame_945948);
        // Ids 100236 to 100267 run without gaps, 32 entries, each paired with the drawable of the
        // matching name.
        frames.put(100236, R.drawable.frame_100236);
        frames.put(100237, R.drawable.frame_100237);
        frames.put(100238, R.drawable.frame_100238);
        frames.put(100239, R.drawable.frame_100239);
        frames.put(100240, R.drawable.frame_100240);
        frames.put(100241, R.drawable.frame_100241);
        frames.put(100242, R.drawable.frame_100242);
        frames.put(100243, R.drawable.frame_100243);
        frames.put(100244, R.drawable.frame_100244);
        frames.put(100245, R.drawable.frame_100245);
        frames.put(100246, R.drawable.frame_100246);
        frames.put(100247, R.drawable.frame_100247);
        frames.put(100248, R.drawable.frame_100248);
        frames.put(100249, R.drawable.frame_100249);
        frames.put(100250, R.drawable.frame_100250);
        frames.put(100251, R.drawable.frame_100251);
        frames.put(100252, R.drawable.frame_100252);
        frames.put(100253, R.drawable.frame_100253);
        frames.put(100254, R.drawable.frame_100254);
        frames.put(100255, R.drawable.frame_100255);
        frames.put(100256, R.drawable.frame_100256);
        frames.put(100257, R.drawable.frame_100257);
        frames.put(100258, R.drawable.frame_100258);
        frames.put(100259, R.drawable.frame_100259);
        frames.put(100260, R.drawable.frame_100260);
        frames.put(100261, R.drawable.frame_100261);
        frames.put(100262, R.drawable.frame_100262);
        frames.put(100263, R.drawable.frame_100263);
        frames.put(100264, R.drawable.frame_100264);
        frames.put(100265, R.drawable.frame_100265);
        frames.put(100266, R.drawable.frame_100266);
        frames.put(100267, R.drawable.frame_100267);
        // Ids 120020 to 120062 run without gaps, 43 entries, placed after the 100236 block in the
        // catalog.
        frames.put(120020, R.drawable.frame_120020);
        frames.put(120021, R.drawable.frame_120021);
        frames.put(120022, R.drawable.frame_120022);
        frames.put(120023, R.drawable.frame_120023);
        frames.put(120024, R.drawable.frame_120024);
        frames.put(120025, R.drawable.frame_120025);
        frames.put(120026, R.drawable.frame_120026);
        frames.put(120027, R.drawable.frame_120027);
        frames.put(120028, R.drawable.frame_120028);
        frames.put(120029, R.drawable.frame_120029);
        frames.put(120030, R.drawable.frame_120030);
        frames.put(120031, R.drawable.frame_120031);
        frames.put(120032, R.drawable.frame_120032);
        frames.put(120033, R.drawable.frame_120033);
        frames.put(120034, R.drawable.frame_120034);
        frames.put(120035, R.drawable.frame_120035);
        frames.put(120036, R.drawable.frame_120036);
        frames.put(120037, R.drawable.frame_120037);
        frames.put(120038, R.drawable.frame_120038);
        frames.put(120039, R.drawable.frame_120039);
        frames.put(120040, R.drawable.frame_120040);
        frames.put(120041, R.drawable.frame_120041);
        frames.put(120042, R.drawable.frame_120042);
        frames.put(120043, R.drawable.frame_120043);
        frames.put(120044, R.drawable.frame_120044);
        frames.put(120045, R.drawable.frame_120045);
        frames.put(120046, R.drawable.frame_120046);
        frames.put(120047, R.drawable.frame_120047);
        frames.put(120048, R.drawable.frame_120048);
        frames.put(120049, R.drawable.frame_120049);
        frames.put(120050, R.drawable.frame_120050);
        frames.put(120051, R.drawable.frame_120051);
        frames.put(120052, R.drawable.frame_120052);
        frames.put(120053, R.drawable.frame_120053);
        frames.put(120054, R.drawable.frame_120054);
        frames.put(120055, R.drawable.frame_120055);
        frames.put(120056, R.drawable.frame_120056);
        frames.put(120057, R.drawable.frame_120057);
        frames.put(120058, R.drawable.frame_120058);
        frames.put(120059, R.drawable.frame_120059);
        frames.put(120060, R.drawable.frame_120060);
        frames.put(120061, R.drawable.frame_120061);
        frames.put(120062, R.drawable.frame_120062);
        // This last block steps by two, odd ids only from 110081 to 110103, 12 entries, so these
        // frames end the catalog unless frameOrder moves them.
        frames.put(110081, R.drawable.frame_110081);
        frames.put(110083, R.drawable.frame_110083);
        frames.put(110085, R.drawable.frame_110085);
        frames.put(110087, R.drawable.frame_110087);
        frames.put(110089, R.drawable.frame_110089);
        frames.put(110091, R.drawable.frame_110091);
        frames.put(110093, R.drawable.frame_110093);
        frames.put(110095, R.drawable.frame_110095);
        frames.put(110097, R.drawable.frame_110097);
        frames.put(110099, R.drawable.frame_110099);
        frames.put(110101, R.drawable.frame_110101);
        frames.put(110103, R.drawable.frame_110103);
        // Logs the entry count under the "dddd" tag on every call.
        Log.d("dddd", "frames size = " + frames.size());
        // A fresh map each call, so changes made by a caller do not carry over.
        return frames;
    }
}
