/*
 * Injection factory that builds a Session from a context and two SessionDependency values. get
 * asks each provider once, in the order context, first, second, and passes the results to
 * newInstance, so every get yields a new Session. create is a static shortcut for the constructor,
 * and newInstance builds directly from plain values.
 */
package injection;

import android.content.Context;

import deps.SessionDependency;
import javax.inject.Provider;
import app.lazy.ScopedProvider;

@SuppressWarnings({"javadoc", "all"})
public final class SessionFactory implements ScopedProvider<Session> {
  private final Provider<Context> contextProvider;
  private final Provider<SessionDependency> firstProvider;
  private final Provider<SessionDependency> secondProvider;

  public SessionFactory(Provider<Context> contextProvider,
      Provider<SessionDependency> firstProvider, Provider<SessionDependency> secondProvider) {
    this.contextProvider = contextProvider;
    this.firstProvider = firstProvider;
    this.secondProvider = secondProvider;
  }

  public static SessionFactory create(Provider<Context> contextProvider,
      Provider<SessionDependency> firstProvider, Provider<SessionDependency> secondProvider) {
    return new SessionFactory(contextProvider, firstProvider, secondProvider);
  }

  public static Session newInstance(Context context, SessionDependency first,
      SessionDependency second) {
    return new Session(context, first, second);
  }

  @Override
  public Session get() {
    return newInstance(contextProvider.get(), firstProvider.get(), secondProvider.get());
  }
}
