/*
 * Declares a one-argument function type that can be called with invoke syntax.
 */
package functions

interface UnaryFunction<A1, out R> : Function<R> {
    operator fun invoke(p1: A1): R
}
