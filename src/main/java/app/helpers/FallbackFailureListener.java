/*
 * Reports a failed metadata request for the fallback tutorial JSON to the callback set on the
 * tutorial manager, passing along the exception message; nothing is reported when no callback is
 * registered.
 */
package app.helpers;

import com.google.android.gms.tasks.OnFailureListener;

public class FallbackFailureListener implements OnFailureListener {
    private final FallbackListener listener;

    public FallbackFailureListener(FallbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception e) {
        if (listener.tutorialManager.getCallbackHolder() != null && listener.tutorialManager.getCallbackHolder().callback != null) {
            // Concatenating with an empty string turns a null exception message into the text
            // "null" instead of passing null on.
            listener.tutorialManager.getCallbackHolder().callback.onError("" + e.getMessage());
        }
    }
}
