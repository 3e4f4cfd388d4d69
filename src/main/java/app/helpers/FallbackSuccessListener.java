/*
 * Continues the fallback path once the fallback JSON's metadata is known, handing that reference
 * and metadata to the tutorial manager's download check.
 */
package app.helpers;

import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

public class FallbackSuccessListener implements OnSuccessListener<StorageMetadata> {
    private final FallbackListener listener;
    private final StorageReference fallbackRef;

    public FallbackSuccessListener(FallbackListener listener, StorageReference fallbackRef) {
        this.listener = listener;
        this.fallbackRef = fallbackRef;
    }

    @Override
    public void onSuccess(StorageMetadata metadata) {
        // The cache name is the current language id rather than the fallback's own name, so the
        // fallback content is saved under the file name that getTutorialValues and
        // buildTutorialList look up first.
        listener.tutorialManager.onTutorialDownloaded(listener.context, fallbackRef, metadata, String.valueOf(AppUtils.getLanguageId(listener.context)));
    }
}
