/*
 * Provider subtype that adds no methods beyond get.
 */
package app.lazy;

import javax.inject.Provider;

public interface ScopedProvider<T> extends Provider<T> {}
