/*
 * Injection factory that builds a new Store on each get from the provided context and Session.
 */
package injection;

import android.content.Context;

import javax.inject.Provider;
import app.lazy.ScopedProvider;

@SuppressWarnings({"javadoc", "all"})
public final class StoreFactory implements ScopedProvider<Store> {
  private final Provider<Context> contextProvider;
  private final Provider<Session> dataProvider;

  public StoreFactory(Provider<Context> contextProvider,
      Provider<Session> dataProvider) {
    this.contextProvider = contextProvider;
    this.dataProvider = dataProvider;
  }

  public static StoreFactory create(Provider<Context> contextProvider,
      Provider<Session> dataProvider) {
    return new StoreFactory(contextProvider, dataProvider);
  }

  // The data argument is typed Object but cast to Session, so any other type throws
  // ClassCastException.
  public static Store newInstance(Context context, Object data) {
    return new Store(context, (Session) data);
  }

  @Override
  public Store get() {
    return newInstance(contextProvider.get(), dataProvider.get());
  }
}
