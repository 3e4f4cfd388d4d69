// Stand-in for CameraX (device, not served): the analysis use case. No analyzer is ever set, so it
// only takes part in the binding and the backpressure strategy has nothing to act on.
package androidx.camera.core;

public final class ImageAnalysis extends UseCase {

    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private ImageAnalysis() {
    }

    public static final class Builder {

        /**
         * The strategy is ignored, unlike CameraX, which applies it to the frames given to the
         * analyzer.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
