package mapping

/**
 * The reading side of a Combiner (its Adapter); it declares no members of its own.
 */
interface Lookup
