/*
 * Builds object pools on top of the androidx SimplePool that make an object through a factory when
 * the pool is empty and reset it on release. ResettingPool wraps the plain pool: acquire takes a
 * stored instance or makes a new one, and release runs the resetter before handing the instance
 * back. For Poolable objects, both paths also set the in-pool flag on their state verifier. List
 * pools clear each list on release, so acquired lists start empty.
 */
package app.pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SimplePool;

import java.util.ArrayList;
import java.util.List;

/**
 * 对象池
 */
public final class Pools {

    /**
     * One shared resetter that does nothing; it serves every type because reset ignores its
     * argument, so the unchecked cast in getNoOpResetter cannot fail at runtime.
     */
    private static final Resetter<Object> NOOP_RESETTER =
            new Resetter<Object>() {
                public void reset(Object object) {}
            };

    public interface Poolable {
        StateVerifier getStateVerifier();
    }

    public interface Resetter<T> {
        void reset(T object);
    }

    public interface Factory<T> {
        T create();
    }

    private static <T extends Poolable> Pool<T> createPoolWithFactory(
            Pool<T> pool, Factory<T> factory) {
        return createPoolWithFactoryAndResetter(pool, factory, Pools.<T>getNoOpResetter());
    }

    private static <T> Pool<T> createPoolWithFactoryAndResetter(
            Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new ResettingPool<T>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> getNoOpResetter() {
        return (Resetter<T>) NOOP_RESETTER;
    }

    //新建对象池
    public static <T extends Poolable> Pool<T> createPool(int size, Factory<T> factory) {
        return createPoolWithFactory(new SimplePool<T>(size), factory);
    }

    //新建默认列表池
    public static <T> Pool<List<T>> createDefaultListPool() {
        // The default list pool keeps up to 20 idle lists; lists released beyond that are not
        // kept.
        return createListPool(20);
    }

    //新建指定大小列表池
    public static <T> Pool<List<T>> createListPool(int size) {
        return createPoolWithFactoryAndResetter(new SimplePool<List<T>>(size), new Factory<List<T>>() {
                    @Override
                    public List<T> create() {
                        return new ArrayList<>();
                    }
                }, new Resetter<List<T>>() {
                    @Override
                    public void reset(List<T> object) {
                        object.clear();
                    }
                });
    }

    private static final class ResettingPool<T> implements Pool<T> {
        private final Pool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        ResettingPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }
        @Override
        public T acquire() {
            T result = pool.acquire();
            // An empty pool is not an error: a fresh object comes from the factory, and this is
            // logged only when verbose logging is enabled for the FactoryPools tag.
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setInPool(false);
            }
            return result;
        }
        @Override
        public boolean release(@NonNull T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setInPool(true);
            }
            // The reset runs before the hand-back, so it still runs when a full pool refuses the
            // instance and release returns false.
            resetter.reset(instance);
            return pool.release(instance);
        }
    }
}
