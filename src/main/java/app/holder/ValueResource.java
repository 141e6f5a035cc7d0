package app.holder;

import cache.strategy.Resource;

import com.bumptech.glide.util.Preconditions;

/**
 * A simple {@link Resource} implementation that wraps a resource object.
 *
 * @param <T> The type of wrapped resource.
 */
public class ValueResource<T> implements Resource<T> {
    /**
     * Never null once constructed, so get() and getResourceClass() can use it without a check.
     */
    protected final T value;

    public ValueResource(T value) {
        this.value = Preconditions.checkNotNull(value);
    }

    @Override
    public void recycle() {}

    @Override
    public final int getSize() {
        // Every wrapped value counts as one size unit, whatever memory it actually takes.
        return 1;
    }

    @Override
    public Class<T> getResourceClass() {
        // This is the runtime class, which may be a subtype of T; the cast is unchecked.
        return (Class<T>) value.getClass();
    }

    @Override
    public final T get() {
        return value;
    }
}
