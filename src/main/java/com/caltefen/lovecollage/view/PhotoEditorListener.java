package com.caltefen.lovecollage.view;

/** Layer events of the photo editor; each has an empty default. */
public interface PhotoEditorListener {
    default void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
    }

    default void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
    }

    default void onStartViewChangeListener(ViewType viewType) {
    }

    default void onStopViewChangeListener(ViewType viewType) {
    }
}
