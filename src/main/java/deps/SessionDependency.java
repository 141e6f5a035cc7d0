package deps;

/**
 * A dependency that SessionFactory hands to each new Session (two per session).
 */
public interface SessionDependency {
}
