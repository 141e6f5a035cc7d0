package cache.strategy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.EncodeStrategy;

import org.junit.Test;

public class CacheStrategyTest {
    @Test
    public void strategiesDecideWhatIsWritten() {
        assertTrue(CacheStrategy.ALL.isSourceCacheable(DataSource.REMOTE));
        assertFalse(CacheStrategy.ALL.isSourceCacheable(DataSource.LOCAL));
        assertFalse(CacheStrategy.ALL.isTransformedCacheable(false, DataSource.MEMORY_CACHE, EncodeStrategy.SOURCE));
        assertFalse(CacheStrategy.NONE.isTransformedCacheable(false, DataSource.REMOTE, EncodeStrategy.TRANSFORMED));
        assertFalse(CacheStrategy.DATA.isSourceCacheable(DataSource.DATA_DISK_CACHE));
        assertTrue(CacheStrategy.DATA.isSourceCacheable(DataSource.REMOTE));
        assertTrue(CacheStrategy.RESOURCE.isTransformedCacheable(false, DataSource.REMOTE, EncodeStrategy.NONE));
        assertTrue(CacheStrategy.AUTOMATIC.isTransformedCacheable(false, DataSource.LOCAL, EncodeStrategy.TRANSFORMED));
        assertTrue(CacheStrategy.AUTOMATIC.isTransformedCacheable(true, DataSource.DATA_DISK_CACHE, EncodeStrategy.TRANSFORMED));
        assertFalse(CacheStrategy.AUTOMATIC.isTransformedCacheable(false, DataSource.DATA_DISK_CACHE, EncodeStrategy.TRANSFORMED));
        assertFalse(CacheStrategy.AUTOMATIC.isTransformedCacheable(false, DataSource.LOCAL, EncodeStrategy.SOURCE));
    }
}
