package com.caltefen.lovecollage.view;

/** Told by ZoomLayout when a pinch zoom ends. */
public interface ZoomEndListener {
    void onZoomEnd();
}
