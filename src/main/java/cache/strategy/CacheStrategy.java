/*
 * Defines caching policies for image loading using Glide's DataSource and EncodeStrategy types.
 * Each policy answers four questions: whether original data may be cached at all, whether decoded
 * resources may be cached at all, whether data fetched from a given source should be written, and
 * whether a transformed result should be written given where its data came from and how it will be
 * encoded. The five instances hold no state, so each can be shared.
 */
package cache.strategy;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.EncodeStrategy;

public abstract class CacheStrategy {

    /**
     * Caches both kinds and writes source data only when it came from REMOTE. A transformed result
     * is written unless it was itself read from the resource disk cache or memory, so cached
     * output is not written back.
     */
    public static final CacheStrategy ALL =
            new CacheStrategy() {
                @Override
                public boolean isDataCacheable() {
                    return true;
                }

                @Override
                public boolean isResourceCacheable() {
                    return true;
                }

                @Override
                public boolean isSourceCacheable(DataSource dataSource) {
                    return dataSource == DataSource.REMOTE;
                }

                @Override
                public boolean isTransformedCacheable(
                        boolean isFromAlternateCacheKey, DataSource dataSource, EncodeStrategy encodeStrategy) {
                    return dataSource != DataSource.RESOURCE_DISK_CACHE
                            && dataSource != DataSource.MEMORY_CACHE;
                }
            };

    /**
     * Disables every kind of caching; each check returns false whatever the arguments.
     */
    public static final CacheStrategy NONE =
            new CacheStrategy() {
                @Override
                public boolean isDataCacheable() {
                    return false;
                }

                @Override
                public boolean isResourceCacheable() {
                    return false;
                }

                @Override
                public boolean isSourceCacheable(DataSource dataSource) {
                    return false;
                }

                @Override
                public boolean isTransformedCacheable(
                        boolean isFromAlternateCacheKey, DataSource dataSource, EncodeStrategy encodeStrategy) {
                    return false;
                }
            };

    /**
     * Keeps source data only. Any source except the data disk cache or memory is written, so LOCAL
     * data is kept as well as REMOTE, and transformed results never are.
     */
    public static final CacheStrategy DATA =
            new CacheStrategy() {
                @Override
                public boolean isDataCacheable() {
                    return true;
                }

                @Override
                public boolean isResourceCacheable() {
                    return false;
                }

                @Override
                public boolean isSourceCacheable(DataSource dataSource) {
                    return dataSource != DataSource.DATA_DISK_CACHE
                            && dataSource != DataSource.MEMORY_CACHE;
                }

                @Override
                public boolean isTransformedCacheable(
                        boolean isFromAlternateCacheKey, DataSource dataSource, EncodeStrategy encodeStrategy) {
                    return false;
                }
            };

    /**
     * Keeps transformed results only, under the same source rule as ALL, and never writes source
     * data.
     */
    public static final CacheStrategy RESOURCE =
            new CacheStrategy() {
                @Override
                public boolean isDataCacheable() {
                    return false;
                }

                @Override
                public boolean isResourceCacheable() {
                    return true;
                }

                @Override
                public boolean isSourceCacheable(DataSource dataSource) {
                    return false;
                }

                @Override
                public boolean isTransformedCacheable(
                        boolean isFromAlternateCacheKey, DataSource dataSource, EncodeStrategy encodeStrategy) {
                    return dataSource != DataSource.RESOURCE_DISK_CACHE
                            && dataSource != DataSource.MEMORY_CACHE;
                }
            };

    /**
     * Writes source data only for REMOTE. A transformed result is written only when it will be
     * encoded as TRANSFORMED and came either from LOCAL or from the data disk cache under an
     * alternate key. For example, REMOTE data with TRANSFORMED encoding gives false, and LOCAL
     * with TRANSFORMED gives true.
     */
    public static final CacheStrategy AUTOMATIC =
            new CacheStrategy() {
                @Override
                public boolean isDataCacheable() {
                    return true;
                }

                @Override
                public boolean isResourceCacheable() {
                    return true;
                }

                @Override
                public boolean isSourceCacheable(DataSource dataSource) {
                    return dataSource == DataSource.REMOTE;
                }

                @Override
                public boolean isTransformedCacheable(
                        boolean isFromAlternateCacheKey, DataSource dataSource, EncodeStrategy encodeStrategy) {
                    return ((isFromAlternateCacheKey && dataSource == DataSource.DATA_DISK_CACHE)
                            || dataSource == DataSource.LOCAL)
                            && encodeStrategy == EncodeStrategy.TRANSFORMED;
                }
            };

    public abstract boolean isDataCacheable();

    public abstract boolean isResourceCacheable();

    public abstract boolean isSourceCacheable(DataSource dataSource);

    /**
     * Among the shown instances, only AUTOMATIC consults isFromAlternateCacheKey.
     */
    public abstract boolean isTransformedCacheable(
            boolean isFromAlternateCacheKey, DataSource dataSource, EncodeStrategy encodeStrategy);
}
