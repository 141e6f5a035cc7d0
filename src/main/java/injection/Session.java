package injection;

import android.content.Context;

import deps.SessionDependency;

/**
 * One session, made by SessionFactory from the context and its two dependencies.
 */
public final class Session {
    private final Context context;
    private final SessionDependency first;
    private final SessionDependency second;

    public Session(Context context, SessionDependency first, SessionDependency second) {
        this.context = context;
        this.first = first;
        this.second = second;
    }
}
