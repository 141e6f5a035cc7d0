package injection;

import android.content.Context;

/**
 * The store of one session, made by StoreFactory.
 */
public final class Store {
    private final Context context;
    private final Session session;

    public Store(Context context, Session session) {
        this.context = context;
        this.session = session;
    }
}
