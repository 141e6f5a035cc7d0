/*
 * Offers static min, max and clamp overloads for int, long and float, plus int and float range
 * builders. Each method passes its arguments unchanged to a static method of MathBase, which this
 * class extends, and returns that result.
 */
package math.facade;

import kotlin.ranges.IntRange;

public final class MathFacade extends MathBase {

    public static int min(int a, int b) {
        return MathBase.a(a, b);
    }

    public static long min(long a, long b) {
        return MathBase.b(a, b);
    }

    public static float min(float a, float b) {
        return MathBase.c(a, b);
    }

    public static int max(int a, int b) {
        return MathBase.d(a, b);
    }

    public static long max(long a, long b) {
        return MathBase.e(a, b);
    }

    public static int clamp(int value, int min, int max) {
        return MathBase.f(value, min, max);
    }

    public static long clamp(long value, long min, long max) {
        return MathBase.g(value, min, max);
    }

    public static IntRange intRange(int start, int end) {
        return MathBase.h(start, end);
    }

    public static FloatRange floatRange(int start, int end) {
        return MathBase.i(start, end);
    }
}
