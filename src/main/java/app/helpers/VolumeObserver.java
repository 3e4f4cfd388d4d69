/*
 * Content observer that, on each change, tells a listener whether the music stream is above 10% of
 * its maximum volume. Changes caused by this observer are not delivered to it.
 */
package app.helpers;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeObserver extends ContentObserver {

    AudioManager audioManager;
    VolumeListener listener;

    public VolumeObserver(Context context, Handler handler, VolumeListener listener) {
        super(handler);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (listener != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The float cast avoids integer division: 1 of 15 gives 0.067 and counts as not
            // audible, while 2 of 15 gives 0.133 and counts as audible.
            listener.onVolumeChanged(((float) streamVolume / maxVolume) > .1f);
        }
    }

    public interface VolumeListener {
        void onVolumeChanged(boolean audible);
    }
}
