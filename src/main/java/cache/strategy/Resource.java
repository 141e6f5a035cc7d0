/*
 * Extends Glide's engine Resource, redeclaring its class, value, size and recycle methods for Z.
 */
package cache.strategy;

public interface Resource<Z> extends com.bumptech.glide.load.engine.Resource<Z> {
  Class<Z> getResourceClass();

  Z get();

  int getSize();

  void recycle();
}
