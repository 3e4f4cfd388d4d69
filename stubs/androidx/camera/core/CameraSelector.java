// Stand-in for CameraX (device, not served): picks the camera by the side it faces.
package androidx.camera.core;

/**
 * The stand-in device has a single camera, the front one, so every selector picks it.
 */
public final class CameraSelector {

    public static final int LENS_FACING_FRONT = 0;

    private CameraSelector() {
    }

    public static final class Builder {

        /**
         * The lens facing is ignored, unlike CameraX, which keeps only cameras facing that way.
         */
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
