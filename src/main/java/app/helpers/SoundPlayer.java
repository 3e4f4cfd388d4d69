/*
 * Plays word sounds and short feedback sounds through two separate MediaPlayer instances.
 * playSound resolves a URI through SoundUriResolver, stops any earlier word sound, then starts
 * playback at once or after a Handler delay, and returns a duration estimate read from the file's
 * metadata; that estimate is kept so getMinimumDelay can report it later. Start, completion and
 * error events go to a single PlaybackListener registered with setListeners. Feedback sounds are
 * created on a background thread and never stop a word sound. The muted state is read once, in the
 * constructor, and blocks both kinds of playback.
 */
package app.helpers;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import settings.UserSettings;
import org.greenrobot.eventbus.EventBus;
import reporting.CrashReporter;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class SoundPlayer {
    /**
     * Paths that use the context either check for null first or catch the failure and fall back to
     * the default duration, so playback does nothing once the context has been collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Fixed at construction, so later changes to the preference do not affect an existing
     * instance.
     */
    private final boolean muted;
    /**
     * Duration in milliseconds reported whenever the real length cannot be determined.
     */
    private final int defaultDuration = 2000;
    private MediaPlayer feedbackPlayer;
    private MediaPlayer wordPlayer;
    private Handler handler;
    private Runnable pendingRunnable;
    /**
     * Estimate from the most recent playSound call; it stays 0 until the first call.
     */
    private long lastDuration = 0;
    private PlayerListeners listeners;

    /**
     * The boolean results of these callbacks are ignored by this class; the int argument is the
     * sound type passed to playSound.
     */
    public interface PlaybackListener {
        boolean onComplete(int index);

        boolean onStart(int index);

        boolean onError(int index);
    }

    private static class PlayerListeners {
        private PlaybackListener startListener;
        private PlaybackListener completeListener;
        private PlaybackListener errorListener;
    }

    public SoundPlayer(Context context) {
        contextRef = new WeakReference<>(context);
        muted = AppPreferences.getIntPreference(context, 0, "dm") == 1;
    }

    /**
     * One object receives all three kinds of events; registering again replaces it.
     */
    public void setListeners(PlaybackListener callback) {
        getListeners().startListener = callback;
        getListeners().completeListener = callback;
        getListeners().errorListener = callback;
    }

    private PlayerListeners getListeners() {
        if (listeners != null) {
            return listeners;
        }

        listeners = new PlayerListeners();
        return listeners;
    }

    /**
     * Before any playSound call this returns 2000; after an estimate of 1500 it returns 1500, and
     * values under 1000 are raised to 1000.
     */
    public long getMinimumDelay() {
        if (lastDuration > 0) {
            return Math.max(lastDuration, 1000);
        }
        return defaultDuration;
    }

    /**
     * Estimates the length of an object's sound without playing it, using the current language
     * from UserSettings; any failure, including a missing context, yields the 2000 ms default.
     */
    public long getSoundDuration(int objectId, int mode) {
        int duration = defaultDuration;

        try {
            if (contextRef.get() != null) {
                UserSettings userSettings = new UserSettings(contextRef.get());
                duration = getDurationMs(
                        SoundUriResolver.getObjectSoundUri(contextRef.get(), mode, objectId),
                        userSettings.getCurrentLanguageId(),
                        mode
                );
            }
        } catch (Exception e) {
            duration = defaultDuration;
        }

        return duration;
    }

    /**
     * Same estimate as getSoundDuration, but for a child sound resolved from both the object and
     * its parent.
     */
    public long getSoundDurationFor(int parentId, int objectId, int mode) {
        int duration = defaultDuration;

        try {
            if (contextRef.get() != null) {
                duration = getDurationMs(
                        SoundUriResolver.getChildSoundUri(contextRef.get(), objectId, parentId, mode),
                        new UserSettings(contextRef.get()).getCurrentLanguageId(),
                        mode
                );
            }
        } catch (Exception e) {
            duration = defaultDuration;
        }

        return duration;
    }

    /**
     * Returns the estimated length in milliseconds; the delay itself is not part of that value.
     */
    public long playSound(
            int languageId,
            int wordId,
            String animationPath,
            int type,
            float customSpeedRate,
            long delayMs
    ) {
        // Reset first so every early return below reports the default rather than an older
        // estimate.
        lastDuration = defaultDuration;

        if (muted) {
            return lastDuration;
        }

        // Type 0 or a collected context counts as a failure and is reported to the error listener
        // with the type as its index.
        if (type == 0 || contextRef.get() == null) {
            if (listeners != null && listeners.errorListener != null) {
                listeners.errorListener.onError(type);
            }
            return lastDuration;
        }

        // Releases the current word player and cancels any delayed start, so at most one word
        // sound is started at a time.
        stopPlayback();

        // Only immediate playback of a word other than id 1 posts this event on the default
        // EventBus.
        if (delayMs == 0 && wordId != 1) {
            EventBus.getDefault().post(new ValueBox(1));
        }

        Uri soundUri = SoundUriResolver.getSoundUri(contextRef.get(), languageId, wordId, animationPath, type);

        // An unresolved URI returns the default without notifying any listener.
        if (soundUri == null) {
            return lastDuration;
        }

        if (delayMs > 0) {
            // The Handler is bound to the calling thread's Looper and is kept along with the
            // runnable so stopPlayback can cancel the start.
            handler = new Handler();
            pendingRunnable = () -> startPlayback(type, soundUri, customSpeedRate);
            handler.postDelayed(pendingRunnable, delayMs);
        } else {
            startPlayback(type, soundUri, customSpeedRate);
        }

        // The duration is measured right away even when playback is delayed.
        lastDuration = getDurationMs(soundUri, languageId, type);

        return lastDuration;
    }

    /**
     * Uses the sound language id, no animation path and no delay; nothing happens when the context
     * is gone.
     */
    public void playSoundSimple(int wordId, int type, float customSpeedRate) {
        if (contextRef.get() != null) {
            playSound(AppUtils.getSoundLanguageId(contextRef.get()), wordId, null, type, customSpeedRate, 0);
        }
    }

    /**
     * Reads the duration from the file metadata, raises it to at least 1000 ms and stretches it
     * for slow stored speed rates; for example, an 800 ms clip with rate 0.75 becomes 1000 times
     * 1.25, giving 1250. The rate comes from the stored preference, not from the custom rate
     * passed to playSound. Missing metadata makes requireNonNull throw, which yields 2000.
     */
    private int getDurationMs(Uri soundUri, int languageId, int type) {
        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(contextRef.get(), soundUri);

            float speedRate = AppPreferences.getFloatPreference(contextRef.get(), languageId, type, "sr");
            int baseDuration = Math.max(
                    Integer.parseInt(Objects.requireNonNull(metaRetriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION))),
                    1000
            );
            metaRetriever.release();

            // slower playback lasts longer
            float multiplier = speedRate < 1.f
                    ? 1.f + (1.f - speedRate)
                    : 1.f;

            return (int) (baseDuration * multiplier);
        } catch (Exception e) {
            return defaultDuration;
        }
    }

    private void startPlayback(int type, Uri soundUri, float customSpeedRate) {
        playUri(type, soundUri, customSpeedRate);
    }

    private void playUri(int type, Uri soundUri, float customSpeedRate) {
        // Checked again because a delayed start can run after the context has been collected.
        if (contextRef.get() == null || muted) {
            return;
        }

        try {
            // MediaPlayer.create returns null when it cannot prepare the URI; the resulting
            // exception is caught below and reported as an error.
            wordPlayer = MediaPlayer.create(contextRef.get(), soundUri);

            // Only rates from 0.5 to 2.0 other than 1.0 are applied; a value of 2.5, for example,
            // plays at normal speed.
            if (customSpeedRate != 1.f && customSpeedRate >= 0.5f && customSpeedRate <= 2.f) {
                PlaybackParams playbackParams = new PlaybackParams();
                playbackParams.setSpeed(customSpeedRate);
                wordPlayer.setPlaybackParams(playbackParams);
            }

            wordPlayer.start();

            if (listeners != null && listeners.startListener != null) {
                listeners.startListener.onStart(type);
            }

            // Completion and error handlers are attached only after start and after the start
            // listener has run.
            wordPlayer.setOnCompletionListener(mp -> onPlaybackComplete(type, mp));
            wordPlayer.setOnErrorListener((mp, what, extra) -> onPlaybackError(soundUri, type, mp, what, extra));
        } catch (Exception e) {
            if (listeners != null && listeners.errorListener != null) {
                listeners.errorListener.onError(type);
            }
        }
    }

    private void onPlaybackComplete(int type, MediaPlayer mp) {
        if (listeners != null && listeners.completeListener != null) {
            listeners.completeListener.onComplete(type);
        }
    }

    /**
     * Logs the URI and both MediaPlayer error codes to CrashReporter, releases the word player and
     * notifies the error listener.
     */
    private boolean onPlaybackError(Uri soundUri, int type, MediaPlayer mp, int what, int extra) {
        CrashReporter.getInstance().recordException(new Throwable("playSoundNow->Error:" + soundUri.toString() + "=" + what + "-" + extra));
        releasePlayer(wordPlayer);
        wordPlayer = null;

        if (listeners != null && listeners.errorListener != null) {
            listeners.errorListener.onError(type);
        }

        // Returning false tells MediaPlayer that the error was not handled here.
        return false;
    }

    /**
     * Types 0 to 3 select one of four raw resources and any other type plays nothing. The call
     * always returns true at once, because the work runs on a new thread.
     */
    public boolean playFeedback(int type) {
        if (contextRef.get() == null || muted) {
            return true;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri feedbackUri = null;

                    switch (type) {
                        case 0:
                            feedbackUri = Uri.parse("android.resource://" +
                                    contextRef.get().getPackageName() + "/raw/wrong");
                            break;
                        case 1:
                            feedbackUri = Uri.parse("android.resource://" +
                                    contextRef.get().getPackageName() + "/raw/correct");
                            break;
                        case 2:
                            feedbackUri = Uri.parse("android.resource://" +
                                    contextRef.get().getPackageName() + "/raw/wingame");
                            break;
                        case 3:
                            feedbackUri = Uri.parse("android.resource://" +
                                    contextRef.get().getPackageName() + "/raw/failgame");
                            break;
                    }

                    if (feedbackUri != null) {
                        // Synchronized so that two feedback threads cannot release and replace
                        // feedbackPlayer at the same time.
                        synchronized (SoundPlayer.this) {
                            releasePlayer(feedbackPlayer);
                            feedbackPlayer = MediaPlayer.create(contextRef.get(), feedbackUri);
                            feedbackPlayer.start();
                        }
                    }
                } catch (Exception e) {
                    // the feedback sound is optional, failures are ignored
                }
            }
        }).start();

        return true;
    }

    private void releasePlayer(MediaPlayer releasePlayer) {
        if (releasePlayer != null) {
            try {
                // a session id of 0 or an exception means the player can't be released
                if (releasePlayer.getAudioSessionId() == 0) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            releasePlayer.release();
        }
    }

    /**
     * Only affects word playback; a feedback sound that is already playing continues.
     */
    public void stopPlayback() {
        releasePlayer(wordPlayer);

        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
    }
}
