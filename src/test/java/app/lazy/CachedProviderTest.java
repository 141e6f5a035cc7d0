package app.lazy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;

public class CachedProviderTest {
    @Test
    public void asksTheDelegateOnceAndRejectsADifferentReentrantResult() {
        AtomicInteger calls = new AtomicInteger();
        Provider<Object> delegate = () -> {
            calls.incrementAndGet();
            return new Object();
        };
        Provider<Object> cached = CachedProvider.provider(delegate);
        assertSame(cached.get(), cached.get());
        assertEquals(1, calls.get());
        assertSame(cached, CachedProvider.provider(cached));

        try {
            CachedProvider.reentrantCheck("first", "second");
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
