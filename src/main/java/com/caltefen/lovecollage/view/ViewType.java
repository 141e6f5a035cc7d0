package com.caltefen.lovecollage.view;

/** Kind of layer a PhotoEditorListener event is about. */
public enum ViewType {
    BRUSH_DRAWING, TEXT, IMAGE
}
