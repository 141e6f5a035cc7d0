/*
 * Callback that receives one SortedEntry result.
 */
package app.listener;

import entries.SortedEntry;

public interface ResultListener {
    void onResult(SortedEntry sortedEntry);
}
