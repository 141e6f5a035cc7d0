/*
 * Declares a two-argument function type that can be called with invoke syntax.
 */
package functions

interface BinaryFunction<A1, A2, out R> : Function<R> {
    operator fun invoke(p1: A1, p2: A2): R
}
