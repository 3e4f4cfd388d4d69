/*
 * Handles a failed metadata request for the current language's tutorial JSON by querying one fixed
 * fallback JSON in the same storage root instead. A successful fallback lookup goes to
 * FallbackSuccessListener, which feeds the manager's download check; a failed one goes to
 * FallbackFailureListener, which reports the error through the manager's callback holder.
 */
package app.helpers;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.storage.StorageReference;

public class FallbackListener implements OnFailureListener {
    /**
     * Package-private together with context so the fallback success and failure listeners can
     * reach the manager and the context through this object.
     */
    final TutorialManager tutorialManager;
    private final StorageReference rootStorage;
    final Context context;
    private final StorageReference jsonRef;
    public FallbackListener(TutorialManager tutorialManager, StorageReference rootStorage, Context context, StorageReference jsonRef) {
        this.tutorialManager = tutorialManager;
        this.rootStorage = rootStorage;
        this.context = context;
        this.jsonRef = jsonRef;
    }

    @Override
    public void onFailure(Exception e) {
        // the language file could not be reached, use 16.json instead
        final String fallbackPath = "tutorials/android/16.json";
        final StorageReference fallbackRef = rootStorage.child(fallbackPath);
        // Errors of the fallback request reach the callback.
        fallbackRef.getMetadata().addOnSuccessListener(new FallbackSuccessListener(this, fallbackRef))
                .addOnFailureListener(new FallbackFailureListener(this));
    }
}
