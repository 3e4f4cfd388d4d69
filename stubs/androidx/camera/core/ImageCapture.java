// Stand-in for CameraX (device, not served): the capture use case; a picture is a plain JPEG of the
// camera's frame colour, written to the file the caller names.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {

    /**
     * Size of a picture in the natural (portrait) orientation of the device.
     */
    private static final int WIDTH = 48;
    private static final int HEIGHT = 64;

    private final int targetRotation;

    private ImageCapture(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    /**
     * Writes the picture to the file of the options and reports on the executor: onImageSaved, or
     * onError when this use case is not bound or the file cannot be written.
     */
    public void takePicture(OutputFileOptions outputFileOptions, Executor executor,
                            OnImageSavedCallback callback) {
        if (!isBound()) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException("Not bound to a valid camera", null)));
            return;
        }

        // A picture taken in landscape is wider than high.
        boolean landscape = targetRotation == Surface.ROTATION_90 || targetRotation == Surface.ROTATION_270;
        // Unlike CameraX, which saves the sensor's image, every picture is a flat grey JPEG of
        // fixed size. Its sides swap for ROTATION_90 and ROTATION_270, so it is 64 wide by 48 high
        // instead of 48 by 64.
        Bitmap bitmap = Bitmap.createBitmap(landscape ? HEIGHT : WIDTH, landscape ? WIDTH : HEIGHT,
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Preview.FRAME_COLOR);

        try (OutputStream out = new FileOutputStream(outputFileOptions.file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("JPEG encoding failed");
            }
        } catch (IOException e) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException("Cannot save the picture: " + e.getMessage(), e)));
            return;
        }
        executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {

        private final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {

            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
    }

    public static final class Builder {

        private int targetRotation = Surface.ROTATION_0;

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(targetRotation);
        }
    }
}
