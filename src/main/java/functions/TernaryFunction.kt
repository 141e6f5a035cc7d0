/*
 * Declares a three-argument function type that can be called with invoke syntax.
 */
package functions

interface TernaryFunction<A1, A2, A3, out R> : Function<R> {
    operator fun invoke(p1: A1, p2: A2, p3: A3): R
}
