package app.pool;

/**
 * Records whether a pooled object is in its pool; Pools sets it on acquire and release. Glide's own
 * StateVerifier keeps its setter package-private, so it cannot serve here.
 */
public class StateVerifier {
    private volatile boolean inPool;

    public void setInPool(boolean inPool) {
        this.inPool = inPool;
    }
}
