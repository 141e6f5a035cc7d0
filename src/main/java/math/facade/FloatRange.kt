package math.facade

/**
 * A closed range of floats; Kotlin's own start..endInclusive does the work.
 */
class FloatRange(start: Float, endInclusive: Float) : ClosedFloatingPointRange<Float> by start.rangeTo(endInclusive)
