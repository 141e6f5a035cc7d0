/*
 * Declares a four-argument function type that can be called with invoke syntax.
 */
package functions

interface QuaternaryFunction<A1, A2, A3, A4, out R> : Function<R> {
    operator fun invoke(p1: A1, p2: A2, p3: A3, p4: A4): R
}
