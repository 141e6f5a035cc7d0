package math.facade;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Kotlin's range helpers (kotlin.ranges.RangesKt) under the short names MathFacade calls.
 */
public class MathBase {
    static int a(int a, int b) {
        return RangesKt.coerceAtMost(a, b);
    }

    static long b(long a, long b) {
        return RangesKt.coerceAtMost(a, b);
    }

    static float c(float a, float b) {
        return RangesKt.coerceAtMost(a, b);
    }

    static int d(int a, int b) {
        return RangesKt.coerceAtLeast(a, b);
    }

    static long e(long a, long b) {
        return RangesKt.coerceAtLeast(a, b);
    }

    static int f(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    static long g(long value, long min, long max) {
        return RangesKt.coerceIn(value, min, max);
    }

    // The end is excluded, as in Kotlin's until.
    static IntRange h(int start, int end) {
        return RangesKt.until(start, end);
    }

    static FloatRange i(int start, int end) {
        return new FloatRange(start, end);
    }
}
