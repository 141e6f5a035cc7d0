package app.lazy;

/**
 * Argument checks for the providers in this package.
 */
final class Checks {
    private Checks() {}

    static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
