/*
 * Callbacks from a filter list; FilterDialogFragment implements both and opens PaywallActivity for
 * the second.
 */
package ui.filter;

import android.graphics.Bitmap;

import editing.EditMode;

public interface FilterListener {
	void onFilterSelected(String filterName);

	void onPaywallRequested(String googlestorage, int id, EditMode mode, String filterName, Bitmap filterPreviewBitmap);
}
