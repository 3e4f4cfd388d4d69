// Stand-in for CameraX (device, not served): the preview use case; while bound, it sends the
// camera's frame to the surface provider.
package androidx.camera.core;

public final class Preview extends UseCase {

    /**
     * Colour of the frames this stand-in camera produces (a plain grey picture).
     */
    static final int FRAME_COLOR = 0xFF808080;

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        sendFrame();
    }

    @Override
    public void setBound(boolean bound) {
        super.setBound(bound);
        sendFrame();
    }

    private void sendFrame() {
        if (surfaceProvider != null && isBound()) {
            surfaceProvider.showFrame(FRAME_COLOR);
        }
    }

    /**
     * Receives the frames of a bound preview.
     */
    public interface SurfaceProvider {
        /**
         * CameraX's provider receives a SurfaceRequest through onSurfaceRequested, while this one
         * gets a single colour on each call.
         */
        void showFrame(int color);
    }

    public static final class Builder {

        public Preview build() {
            return new Preview();
        }
    }
}
