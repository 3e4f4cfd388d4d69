// Stand-in for CameraX (device, not served): the base of the use cases a camera provider binds.
package androidx.camera.core;

/**
 * A use case works only while a camera provider has bound it to a live lifecycle.
 */
public abstract class UseCase {

    private boolean bound;

    /**
     * Called by the camera provider when it binds this use case (true) or unbinds it (false).
     */
    public void setBound(boolean bound) {
        this.bound = bound;
    }

    boolean isBound() {
        return bound;
    }
}
