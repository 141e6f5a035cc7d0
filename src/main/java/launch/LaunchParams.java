/*
 * Keeps the context, launch items, argument bundle and launch settings given to the constructor in
 * final fields. The list is stored as the same reference, so later changes by the caller show
 * through.
 */
package launch;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import items.LaunchItem;
import settings.LaunchSettings;

public class LaunchParams {

    private final Context context;

    private final List items;

    private final Bundle arguments;

    private final LaunchSettings settings;

    public LaunchParams(Context context,
                        List<LaunchItem> items,
                        Bundle arguments,
                        LaunchSettings settings
                        ) {
        this.context = context;
        this.items = items;
        this.arguments = arguments;
        this.settings = settings;
    }
}
