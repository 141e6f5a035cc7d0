package app.lazy;

import app.provider.Provider;

/**
 * Provider subtype that adds no methods.
 */
public interface ScopedProvider<T> extends Provider<T> {}
