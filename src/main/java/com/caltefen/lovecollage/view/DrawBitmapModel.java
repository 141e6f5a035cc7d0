package com.caltefen.lovecollage.view;

import java.util.List;

/** A stamp brush: the drawables it prints in turn along a stroke. */
public class DrawBitmapModel {
    private final List<Integer> iconIds;

    public DrawBitmapModel(List<Integer> iconIds) {
        this.iconIds = iconIds;
    }

    public List<Integer> getIconIds() {
        return iconIds;
    }
}
