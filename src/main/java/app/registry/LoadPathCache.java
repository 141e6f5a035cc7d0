package app.registry;

import androidx.collection.ArrayMap;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;
import com.bumptech.glide.util.MultiClassKey;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LoadPathCache {
    /**
     * Sentinel stored when put receives null, so a cached "no path" result differs from get
     * returning null for a combination never looked up; isEmptyPath tests for it.
     */
    private static final LoadPath<?, ?, ?> emptyPath = new LoadPath<>(Object.class, Object.class, Object.class, Collections.singletonList(
            new DecodePath(Object.class, Object.class, Object.class,
                    Collections.emptyList(), new UnitTranscoder<>(), null)), null);

    private final ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> cache = new ArrayMap<>();
    private final AtomicReference<MultiClassKey> keyHolder = new AtomicReference<>();

    // Returns null if nothing has been cached for this combination of classes.
    public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> get(Class<Data> dataClass, Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
        LoadPath<Data, TResource, Transcode> result;
        // 取出可复用的key，同时把keyHolder置为null
        MultiClassKey key = getKey(dataClass, resourceClass, transcodeClass);
        synchronized (cache) {
            // noinspection unchecked
            result = (LoadPath<Data, TResource, Transcode>) cache.get(key);
        }
        // Hand the key back so the next lookup can reuse it.
        keyHolder.set(key);
        return result;
    }

    public boolean isEmptyPath(LoadPath<?, ?, ?> path) {
        return emptyPath.equals(path);
    }

    /**
     * @param path Can be {@code null}.
     */
    public void put(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass, LoadPath<?, ?, ?> path) {
        synchronized (cache) {
            // A fresh key is stored because the key handed out by getKey is mutated by later
            // lookups and must never sit inside the map.
            cache.put(new MultiClassKey(dataClass, resourceClass, transcodeClass), path == null ? emptyPath : path);
        }
    }

    // Reuses the last returned key instead of allocating a new one for every lookup.
    private MultiClassKey getKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        // Taking the key out leaves null behind, so a concurrent lookup allocates its own key
        // instead of mutating one still in use.
        MultiClassKey key = keyHolder.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey();
        }
        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }
}
