/*
 * Resolves a drawable id, preferring AppCompatResources, optionally under a supplied theme, and
 * otherwise falling back to ResourcesCompat. A missing AppCompat class disables that path for
 * good. An IllegalStateException is rethrown unless the resource context is from another package.
 */
package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.res.ResourcesCompat;

import androidx.appcompat.content.res.AppCompatResources;

public final class DrawableLoader {
    /**
     * Cleared on the first NoClassDefFoundError, so later calls skip AppCompat entirely; volatile
     * so other threads see the change.
     */
    private static volatile boolean appCompatAvailable = true;

    public static Drawable getDrawable(Context context, int id, Resources.Theme theme) {
        return loadDrawable(context, context, id, theme);
    }

    /**
     * current is only used to compare package names with resourceContext; no theme is applied.
     */
    public static Drawable getDrawableForContext(Context current, Context resourceContext, int id) {
        return loadDrawable(current, resourceContext, id, null /*theme*/);
    }

    private static Drawable loadDrawable(Context current, Context resourceContext, int id,
                                         Resources.Theme theme) {
        try {
            if (appCompatAvailable) {
                // A supplied theme is applied by wrapping resourceContext, so AppCompat resolves
                // themed attributes against it.
                Context context = (theme == null) ? resourceContext : new ContextThemeWrapper(resourceContext, theme);
                return AppCompatResources.getDrawable(context, id);
            }
        } catch (NoClassDefFoundError e) {
            // Can't find the dependency app compat class, fall through to regular resources.
            appCompatAvailable = false;
        } catch (IllegalStateException e) {
            // resourceContext may be a different package. If it is not, rethrow the original
            // exception.
            if (current.getPackageName().equals(resourceContext.getPackageName())) {
                throw e;
            }
            // Fall through to framework Resources.
            return androidx.core.content.ContextCompat.getDrawable(resourceContext, id);
        } catch (Resources.NotFoundException e) {
            // Fall through to framework Resources.
        }

        // With no theme given, resourceContext's own theme is used, including after a
        // NotFoundException from AppCompat.
        Resources.Theme curentTheme = theme;
        if (theme == null) {
            curentTheme = resourceContext.getTheme();
        }

        return loadFromResources(resourceContext, id, curentTheme);
    }

    private static Drawable loadFromResources(Context context, int id, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), id, theme);
    }
}
