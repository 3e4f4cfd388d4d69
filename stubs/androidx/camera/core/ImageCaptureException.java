// Stand-in for CameraX (device, not served): the error a picture capture reports.
package androidx.camera.core;

public class ImageCaptureException extends Exception {

    /**
     * Takes no error code, unlike CameraX, whose constructor and getImageCaptureError carry one.
     */
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
