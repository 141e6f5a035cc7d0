/*
 * Holds the app theme's resource ID as a compile-time int constant.
 */
package app.resources;

public final class AppResIds {

    public static final int appTheme = 2131951679;
}
