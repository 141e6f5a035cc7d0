package app.frame;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;

import res.FrameIds;

class FrameMapper {
    /**
     * Returns 90 entries mapping frame index to drawable resource. FrameCatalog sizes its array as
     * 87 plus this size, which gives 177.
     */
    static HashMap<Integer, Integer> buildFrameMap() {
        // LinkedHashMap keeps insertion order, so the order of these puts is the order in which
        // DynamicFrames are appended after the 87 fixed frames, at positions 87 through 176. A
        // plain HashMap would not keep that order.
        HashMap<Integer, Integer> frames = new LinkedHashMap<>();
        // Keys must stay unique. A repeated key keeps its first position but takes the later
        // resource, and it lowers the size, which shrinks the catalog array by one.
        frames.put(130001, FrameIds.frame_130001);
        frames.put(650654, FrameIds.frame_650654);
        frames.put(945948, FrameIds.frame_945948);
        frames.put(100236, FrameIds.frame_100236);
        frames.put(100237, FrameIds.frame_100237);
        frames.put(100238, FrameIds.frame_100238);
        frames.put(100239, FrameIds.frame_100239);
        frames.put(100240, FrameIds.frame_100240);
        frames.put(100241, FrameIds.frame_100241);
        frames.put(100242, FrameIds.frame_100242);
        frames.put(100243, FrameIds.frame_100243);
        frames.put(100244, FrameIds.frame_100244);
        frames.put(100245, FrameIds.frame_100245);
        frames.put(100246, FrameIds.frame_100246);
        frames.put(100247, FrameIds.frame_100247);
        frames.put(100248, FrameIds.frame_100248);
        frames.put(100249, FrameIds.frame_100249);
        frames.put(100250, FrameIds.frame_100250);
        frames.put(100251, FrameIds.frame_100251);
        frames.put(100252, FrameIds.frame_100252);
        frames.put(100253, FrameIds.frame_100253);
        frames.put(100254, FrameIds.frame_100254);
        frames.put(100255, FrameIds.frame_100255);
        frames.put(100256, FrameIds.frame_100256);
        frames.put(100257, FrameIds.frame_100257);
        frames.put(100258, FrameIds.frame_100258);
        frames.put(100259, FrameIds.frame_100259);
        frames.put(100260, FrameIds.frame_100260);
        frames.put(100261, FrameIds.frame_100261);
        frames.put(100262, FrameIds.frame_100262);
        frames.put(100263, FrameIds.frame_100263);
        frames.put(100264, FrameIds.frame_100264);
        frames.put(100265, FrameIds.frame_100265);
        frames.put(100266, FrameIds.frame_100266);
        frames.put(100267, FrameIds.frame_100267);
        frames.put(120020, FrameIds.frame_120020);
        frames.put(120021, FrameIds.frame_120021);
        frames.put(120022, FrameIds.frame_120022);
        frames.put(120023, FrameIds.frame_120023);
        frames.put(120024, FrameIds.frame_120024);
        frames.put(120025, FrameIds.frame_120025);
        frames.put(120026, FrameIds.frame_120026);
        frames.put(120027, FrameIds.frame_120027);
        frames.put(120028, FrameIds.frame_120028);
        frames.put(120029, FrameIds.frame_120029);
        frames.put(120030, FrameIds.frame_120030);
        frames.put(120031, FrameIds.frame_120031);
        frames.put(120032, FrameIds.frame_120032);
        frames.put(120033, FrameIds.frame_120033);
        frames.put(120034, FrameIds.frame_120034);
        frames.put(120035, FrameIds.frame_120035);
        frames.put(120036, FrameIds.frame_120036);
        frames.put(120037, FrameIds.frame_120037);
        frames.put(120038, FrameIds.frame_120038);
        frames.put(120039, FrameIds.frame_120039);
        frames.put(120040, FrameIds.frame_120040);
        frames.put(120041, FrameIds.frame_120041);
        frames.put(120042, FrameIds.frame_120042);
        frames.put(120043, FrameIds.frame_120043);
        frames.put(120044, FrameIds.frame_120044);
        frames.put(120045, FrameIds.frame_120045);
        frames.put(120046, FrameIds.frame_120046);
        frames.put(120047, FrameIds.frame_120047);
        frames.put(120048, FrameIds.frame_120048);
        frames.put(120049, FrameIds.frame_120049);
        frames.put(120050, FrameIds.frame_120050);
        frames.put(120051, FrameIds.frame_120051);
        frames.put(120052, FrameIds.frame_120052);
        frames.put(120053, FrameIds.frame_120053);
        frames.put(120054, FrameIds.frame_120054);
        frames.put(120055, FrameIds.frame_120055);
        frames.put(120056, FrameIds.frame_120056);
        frames.put(120057, FrameIds.frame_120057);
        frames.put(120058, FrameIds.frame_120058);
        frames.put(120059, FrameIds.frame_120059);
        frames.put(120060, FrameIds.frame_120060);
        frames.put(120061, FrameIds.frame_120061);
        frames.put(120062, FrameIds.frame_120062);
        // Only odd keys from 110081 to 110103 are listed, twelve entries in all.
        frames.put(110081, FrameIds.frame_110081);
        frames.put(110083, FrameIds.frame_110083);
        frames.put(110085, FrameIds.frame_110085);
        frames.put(110087, FrameIds.frame_110087);
        frames.put(110089, FrameIds.frame_110089);
        frames.put(110091, FrameIds.frame_110091);
        frames.put(110093, FrameIds.frame_110093);
        frames.put(110095, FrameIds.frame_110095);
        frames.put(110097, FrameIds.frame_110097);
        frames.put(110099, FrameIds.frame_110099);
        frames.put(110101, FrameIds.frame_110101);
        frames.put(110103, FrameIds.frame_110103);
        Log.d("dddd", "frames size = " + frames.size());
        return frames;
    }
}
