/*
 * Groups decoders into named buckets and answers lookups by walking the buckets in priority order,
 * then each bucket's entries in the order they were added, so the result lists follow that
 * combined order. Adding to an unseen bucket appends the bucket to the end of the priority list.
 * setBucketPriorityList can later move buckets to the front. Every public method is synchronized
 * on the instance, which guards both the priority list and the bucket map.
 */
package app.registry;

import com.bumptech.glide.load.ResourceDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceDecoderRegistry {
    private final List<String> bucketPriorityList = new ArrayList<>();
    private final Map<String, List<DecoderEntry<?, ?>>> decodersByBucket = new HashMap<>();

    public synchronized <T, R> void add2(String bucket, ResourceDecoder<T, R> decoder, Class<T> dataClass, Class<R> resourceClass) {
        getBucket(bucket).add(new DecoderEntry<>(dataClass, resourceClass, decoder));
    }

    public synchronized <T, R> List<ResourceDecoder<T, R>> getDecoders(Class<T> dataClass, Class<R> resourceClass) {
        List<ResourceDecoder<T, R>> result = new ArrayList<>();
        for (String bucket : bucketPriorityList) {
            List<DecoderEntry<?, ?>> entries = decodersByBucket.get(bucket);
            // A bucket can be named in the priority list before any decoder is added to it, so a
            // missing list is skipped rather than treated as an error.
            if (entries == null) {
                continue;
            }
            for (DecoderEntry<?, ?> entry : entries) {
                if (entry.handles(dataClass, resourceClass)) {
                    //noinspection unchecked
                    result.add((ResourceDecoder<T, R>) entry.decoder);
                }
            }
        }

        return result;
    }

    /**
     * Uses the same matching as getDecoders but returns each matching resource class only once, in
     * first-seen order.
     */
    public synchronized <T, R> List<Class<R>> getResourceClasses(Class<T> dataClass, Class<R> resourceClass) {
        List<Class<R>> result = new ArrayList<>();
        for (String bucket : bucketPriorityList) {
            List<DecoderEntry<?, ?>> entries = decodersByBucket.get(bucket);
            if (entries == null) {
                continue;
            }
            for (DecoderEntry<?, ?> entry : entries) {
                if (entry.handles(dataClass, resourceClass) && !result.contains(entry.resourceClass)) {
                    //noinspection unchecked
                    result.add((Class<R>) entry.resourceClass);
                }
            }
        }
        return result;
    }

    /**
     * Example: with the previous order [a, b, c], passing [c, x] gives [c, x, a, b]. Listed
     * buckets come first in the caller's order, and previous buckets the caller left out keep
     * their relative order after them.
     */
    public synchronized void setBucketPriorityList(List<String> buckets) {
        List<String> previousBuckets = new ArrayList<>(bucketPriorityList);
        bucketPriorityList.clear();
        bucketPriorityList.addAll(buckets);
        for (String previousBucket : previousBuckets) {
            if (!buckets.contains(previousBucket)) {
                // Keep any previous buckets that we weren't specified in the provided list at the end.
                bucketPriorityList.add(previousBucket);
            }
        }
    }

    private synchronized List<DecoderEntry<?, ?>> getBucket(String bucket) {
        if (!bucketPriorityList.contains(bucket)) {
            // Add the bucket at the end if we haven't seen it before.
            bucketPriorityList.add(bucket);
        }
        List<DecoderEntry<?, ?>> entries = decodersByBucket.get(bucket);
        if (entries == null) {
            entries = new ArrayList<>();
            decodersByBucket.put(bucket, entries);
        }
        return entries;
    }

    private static class DecoderEntry<T, R> {
        private final Class<T> dataClass;
        final Class<R> resourceClass;
        final ResourceDecoder<T, R> decoder;

        public DecoderEntry(Class<T> dataClass, Class<R> resourceClass, ResourceDecoder<T, R> decoder) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.decoder = decoder;
        }
        @SuppressWarnings("unchecked")
        public boolean handles(Class<?> dataClass, Class<?> resourceClass) {
            // The two sides are checked in opposite directions: the entry's data class must be a
            // supertype of the requested data class, while the requested resource class must be a
            // supertype of the entry's resource class. For example, an entry for (Object, Bitmap)
            // matches a request for (String, Object) but not a request for (String, Drawable).
            return this.dataClass.isAssignableFrom(dataClass) && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }
}
