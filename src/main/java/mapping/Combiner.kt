/*
 * Declares a two-argument mapping that combines a D and an E into a V and can hand out a matching
 * Adapter.
 */
package mapping

import functions.BinaryFunction

interface Combiner<D, E, V> : Mapping<V>, BinaryFunction<D, E, V> {
    fun asAdapter(): Adapter<D, E, V>

    fun combine(d: D, e: E): V

    interface Adapter<D, E, V> : Lookup, BinaryFunction<D, E, V>
}
