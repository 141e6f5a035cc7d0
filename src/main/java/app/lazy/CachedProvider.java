package app.lazy;

import javax.inject.Provider;

/**
 * An implementation of {@code Provider<T>} that memoizes the result of another {@code Provider<T>}.
 */
public final class CachedProvider<T> implements Provider<T> {
    /**
     * A private sentinel can never equal a provided value, so even a null result is cached.
     */
    private static final Object UNINITIALIZED = new Object();

    // provider set to null after first call
    private volatile Provider<T> delegate;
    /**
     * Volatile lets the unlocked first read see a value fully published by another thread.
     */
    private volatile Object instance = UNINITIALIZED;

    private CachedProvider(Provider<T> delegate) {
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    public static <P extends Provider<T>, T> Provider<T> provider(final P delegate) {
        Checks.checkNotNull(delegate);
        // A delegate that is already a CachedProvider is returned as is, so it is never wrapped
        // twice.
        return delegate instanceof CachedProvider ? delegate : new CachedProvider(delegate);
    }

    /**
     * Passes if nothing was stored yet or the same object was stored. It throws only when a
     * recursive call stored a different one.
     */
    public static Object reentrantCheck(Object currentInstance, Object newInstance) {
        if ((currentInstance != UNINITIALIZED) && (currentInstance != newInstance))
            throw new IllegalStateException("Scoped provider was invoked recursively returning " + "different results: " + currentInstance + " & " + newInstance + ". This is likely due to a circular dependency.");
        return newInstance;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    result = delegate.get();
                    // delegate.get() may re-enter get() on this thread because the monitor is
                    // reentrant, so instance can already be set here.
                    instance = reentrantCheck(instance, result);
                    /* Null out the reference to the provider. We are never going to need it again,
                     so we can make it eligible for GC. */
                    delegate = null;
                }
            }
        }
        return (T) result;
    }
}
