package items;

/**
 * One item of the list that LaunchParams holds.
 */
public interface LaunchItem {
}
