package settings;

/**
 * The settings that LaunchParams holds with its items.
 */
public interface LaunchSettings {
}
