// Stand-in for ML Kit's com.google.mlkit.vision.face.Face (not served by Maven Central): one
// detected face with its box, head angles, landmarks and contours.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import java.util.Map;

public class Face {
    private final Rect boundingBox;
    private final float headEulerAngleY;
    private final float headEulerAngleZ;
    private final Map<Integer, FaceLandmark> landmarks;
    private final Map<Integer, FaceContour> contours;

    Face(Rect boundingBox, float headEulerAngleY, float headEulerAngleZ,
            Map<Integer, FaceLandmark> landmarks, Map<Integer, FaceContour> contours) {
        this.boundingBox = boundingBox;
        this.headEulerAngleY = headEulerAngleY;
        this.headEulerAngleZ = headEulerAngleZ;
        this.landmarks = landmarks;
        this.contours = contours;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getHeadEulerAngleZ() {
        return headEulerAngleZ;
    }

    /** Null when landmarks were not asked for in the options. */
    public FaceLandmark getLandmark(int landmarkType) {
        return landmarks.get(landmarkType);
    }

    /** Null when contours were not asked for in the options. */
    public FaceContour getContour(int contourType) {
        return contours.get(contourType);
    }
}
