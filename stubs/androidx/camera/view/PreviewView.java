// Stand-in for CameraX (device, not served): the view that shows the camera preview; each frame it
// receives becomes its background.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        // CameraX draws the stream through a SurfaceView or TextureView, while here only the
        // background colour changes.
        return this::setBackgroundColor;
    }
}
