/*
 * Exercises SoundPlayer and SpeechInput under Robolectric. Helpers seed preferences, create empty
 * sound files under the app's files directory and register fake durations with the MediaPlayer and
 * MediaMetadataRetriever shadows, so that playback and duration lookups have data to read. A
 * shadow create listener records every MediaPlayer the player builds. An EventBus subscriber and
 * the listener callbacks append to the shared heard list, and the assertions check its order.
 * Speech tests start recognition, fire results on the latest shadow recognizer and drain the main
 * looper before reading the last heard entry.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.TestSupport;

/**
 * Sound playback on course sounds under files/Sounds (language 5) and speech input.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundAndSpeechTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so waitUntil can read the list while the feedback player is being added; the
     * test waits for that player rather than expecting it at once.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Keeps in arrival order the EventBus boxes, playback starts and errors, and speech results
     * and failures.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Language 5 selected, the given "sr" speed for type 2, and a player recording each MediaPlayer.
     */
    private SoundPlayer player(float speed, int muted) {
        // commit() writes synchronously, so the language, the speed and the "dm" flag are stored
        // before SoundPlayer is constructed; a nonzero "dm" gives the muted behaviour tested
        // below.
        ctx.getSharedPreferences("app_preferences", 0).edit().putInt("selected_language_id", 5)
                .putFloat("sr_5_2", speed).putInt("dm", muted).commit();
        // The create listener is static on the shadow, so each call to player replaces the one set
        // by an earlier test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return new SoundPlayer(ctx);
    }

    private void media(Uri uri, int durationMs) {
        // Both shadows are keyed by the same DataSource, so a prepared MediaPlayer and a metadata
        // duration query report the same length for this URI.
        DataSource source = DataSource.toDataSource(ctx, uri);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    private void sound(String path, int durationMs) throws Exception {
        // The file stays empty; only its URI matters, because the shadows answer by data source.
        File file = new File(ctx.getFilesDir(), "Sounds/5/" + path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        media(Uri.fromFile(file), durationMs);
    }

    /**
     * Only receives boxes while this test is registered on the default bus, around playSound.
     */
    @Subscribe
    public void onValueBox(ValueBox box) {
        heard.add("box " + box.getValue());
    }

    @Test
    public void wordSoundPlaysForItsSpeedAndFeedbackSoundPlays() throws Exception {
        sound("2/77.mp3", 1500);
        media(Uri.parse("android.resource://com.norvotix/raw/correct"), 300);
        SoundPlayer sounds = player(0.75f, 0);
        sounds.setListeners(new SoundPlayer.PlaybackListener() {
            @Override
            public boolean onComplete(int index) {
                return false;
            }

            @Override
            public boolean onStart(int index) {
                // List.add returns true, so these callbacks report true to SoundPlayer.
                return heard.add("start " + index);
            }

            @Override
            public boolean onError(int index) {
                return heard.add("error " + index);
            }
        });
        EventBus.getDefault().register(this);
        // Unregistering straight after the call means only boxes posted synchronously by playSound
        // reach heard.
        long duration = sounds.playSound(5, 77, null, 2, 1f, 0);
        EventBus.getDefault().unregister(this);
        // 1500 ms at speed 0.75 lasts 1.25 times as long
        assertEquals(1875, duration);
        // The box is posted before the start callback, and both arrive before playSound returns.
        assertEquals(List.of("box 1", "start 2"), heard);
        assertTrue(players.get(0).isPlaying());
        // Feedback playback is asynchronous, so the second player is awaited instead of asserted
        // at once.
        sounds.playFeedback(1);
        TestSupport.waitUntil(() -> players.size() == 2 && players.get(1).isPlaying());
    }

    @Test
    public void mutedPlayerPlaysNothing() throws Exception {
        sound("2/77.mp3", 1500);
        SoundPlayer sounds = player(1f, 1);
        // A muted player returns 2000 even though the file exists and lasts 1500 ms at speed 1.
        assertEquals(2000, sounds.playSound(5, 77, null, 2, 1f, 0));
        sounds.playFeedback(1);
        // Gives any asynchronous feedback time to create a player, so the empty list proves that
        // nothing was started.
        Thread.sleep(200);
        assertTrue(players.isEmpty());
    }

    @Test
    public void durationsUseTheStoredSpeedOfTheLanguageAndTypeAndLastAtLeastOneSecond() throws Exception {
        sound("2/40.mp3", 1200);
        sound("2/9/41.mp3", 400);
        SoundPlayer sounds = player(0.5f, 0);
        // The stored speed 0.5 scales the duration by 1.5: 1200 × 1.5 = 1800.
        assertEquals(1800, sounds.getSoundDuration(40, 2));
        // 400 ms is raised to 1000 ms before scaling, and 1000 × 1.5 = 1500.
        assertEquals(1500, sounds.getSoundDurationFor(9, 41, 2));
        // A missing sound gives 2000 unscaled; scaling 1000 ms would have given 1500.
        assertEquals(2000, sounds.getSoundDuration(99, 2));
    }

    private String recognise(SpeechInput speech, String text) {
        speech.start(ctx);
        Bundle results = new Bundle();
        // This key is the value of SpeechRecognizer.RESULTS_RECOGNITION.
        results.putStringArrayList("results_recognition", new ArrayList<>(List.of(text)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // Runs the callbacks the recognizer posted to the main thread, so heard holds the result
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if nothing was heard, which fails the test.
        return heard.get(heard.size() - 1);
    }

    private SpeechInput speech() {
        SpeechInput speech = new SpeechInput();
        speech.setListener(new SpeechInput.RecognitionCallback() {
            @Override
            public void onReady() {
            }

            @Override
            public void onReleased() {
            }

            @Override
            public void onFailure(int error) {
                heard.add("failure " + error);
            }

            @Override
            public void onResult(String text) {
                heard.add(text);
            }
        });
        return speech;
    }

    @Test
    public void recognisedSpeechArrivesMaskedAndALateResultFails() {
        SpeechInput speech = speech();
        assertEquals("you z*****", recognise(speech, "you zorbix"));
        // An empty result after the session has already delivered its result is reported as
        // failure -1.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failure -1", heard.get(heard.size() - 1));
    }

    @Test
    public void onlyTheLongestMatchingSlangIsMaskedAtEachOccurrence() {
        SpeechInput speech = speech();
        // Each occurrence is masked separately, keeping its first letter and its length.
        assertEquals("z*** and z***", recognise(speech, "zorb and zorb"));
        // When the longer slang matches, only that word is masked and the shorter matches around
        // it stay as they are.
        assertEquals("zorb z***** zorb", recognise(speech, "zorb zorbix zorb"));
        assertEquals("hello there", recognise(speech, "hello there"));
    }
}
