/*
 * Keeps an ordered list of pairs, each a data class and an encoder, and returns the first encoder
 * whose class is the requested class or a supertype of it. Both methods are synchronized on the
 * registry, so adding and looking up can happen from different threads.
 */
package app.registry;

import com.bumptech.glide.load.ResourceEncoder;

import java.util.ArrayList;
import java.util.List;

public class EncoderRegistry {
    private final List<EncoderEntry<?>> entries = new ArrayList<>();

    public synchronized <Z> void append(Class<Z> dataClass, ResourceEncoder<Z> encoder) {
        entries.add(new EncoderEntry<>(dataClass, encoder));
    }

    /** Returns the first encoder capable of encoding the given data class or null if no encoder is found. */
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    public synchronized <Z> ResourceEncoder<Z> getEncoder(Class<Z> dataClass) {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            // noinspection unchecked
            EncoderEntry<Z> entry = (EncoderEntry<Z>) entries.get(i);
            // Matching is by assignability, so an entry added for Object.class matches every
            // lookup. Because the scan stops at the first hit, the order in which entries were
            // appended decides which of several matching encoders wins.
            if (entry.handles(dataClass)) {
                return entry.encoder;
            }
        }
        return null;
    }


    private static final class EncoderEntry <T> {
        private final Class<T> dataClass;
        final ResourceEncoder<T> encoder;

        EncoderEntry(Class<T> dataClass, ResourceEncoder<T> encoder) {
            this.dataClass = dataClass;
            this.encoder = encoder;
        }

        boolean handles(Class<?> dataClass) {
            return this.dataClass.isAssignableFrom(dataClass);
        }
    }
}
