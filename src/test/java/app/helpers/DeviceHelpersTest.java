/*
 * Drives each device helper with platform input made through Robolectric shadows or through real
 * crypto and network objects, then asserts on its callbacks or stored results. The tests are
 * independent. Each builds its own helper and feeds it one input: sensor events, volume changes, a
 * signed payload, stored language ids, an SNTP reply, an activity or a handler message. It then
 * idles the main looper or polls until the result arrives.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.instacart.library.truetime.TrueTime;
import com.norvotix.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import ntp.SntpResponder;
import testing.TestSupport;

/**
 * The device and platform helpers: shake, volume, purchase signature, region, NTP time, screen
 * views and message forwarding, each on real input.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {

    /**
     * Application context used for system services and shared preferences.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void shakeAboveOneAndAHalfGFiresOncePerQuarterSecond() throws InterruptedException {
        SensorManager sensors = ctx.getSystemService(SensorManager.class);
        // Added before the detector is built, so getDefaultSensor finds an accelerometer for the
        // detector and for the events below.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShakeDetector detector = new ShakeDetector(ctx);
        int[] shakes = {0};
        detector.setListener(() -> shakes[0]++);
        // The first reading's magnitude is √(9.81² + 9.81²) ≈ 13.87 m/s², which is 13.87 / 9.81 ≈
        // 1.41 g; each other reading gives 15 / 9.81 ≈ 1.53 g.
        float[][] readings = {{0, 9.81f, 9.81f}, {0, 0, 15}, {0, 0, 15}, {0, 0, 15}};
        // pauses[i] runs after reading i, so readings 2 and 3 arrive back to back and reading 4
        // comes 300 ms after reading 3.
        long[] pauses = {0, 0, 300, 0};
        for (int i = 0; i < readings.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(readings[i]).build());
            Thread.sleep(pauses[i]); // the detector reads the wall clock
        }
        // 1.41 g is no shake, 1.53 g is; one right after it is ignored, one 300 ms later is not
        assertEquals(2, shakes[0]);
    }

    @Test
    public void volumeAboveATenthOfTheMaximumIsAudible() {
        AudioManager audio = ctx.getSystemService(AudioManager.class);
        List<Boolean> audible = new ArrayList<>();
        // Each notifyChange below queues the observer's onChange on the main-looper handler;
        // idling runs it, which appends one verdict per change.
        ctx.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                new VolumeObserver(ctx, new Handler(Looper.getMainLooper()), audible::add));
        for (int volume = 1; volume <= 2; volume++) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            ctx.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The maximum is 15, so a tenth is 1.5: volume 1 is below it and not audible, and volume 2
        // is above it and audible.
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        assertEquals(List.of(false, true), audible);
    }

    @Test
    public void purchaseSignatureMustMatchItsData() throws Exception {
        // A fresh RSA pair is made on each run; the public key goes in as Base64 of its X.509
        // encoding, the form verifyPurchase accepts here.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"orderId\":\"GPA.1234\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        // NO_WRAP keeps both Base64 strings free of line breaks.
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        assertTrue(SignatureVerifier.verifyPurchase(key, data, signature));
        // Changing one digit of the data breaks the match, and an empty signature returns false
        // without throwing.
        assertFalse(SignatureVerifier.verifyPurchase(key, data.replace("1234", "1235"), signature));
        assertFalse(SignatureVerifier.verifyPurchase(key, data, ""));
    }

    @Test
    public void regionOfTheSelectedLanguageMapsToItsPrimary() {
        // Language id 80 is stored under selected_language_id, and the mapping checks below follow
        // that stored value.
        ctx.getSharedPreferences("app_preferences", 0).edit().putInt("selected_language_id", 80).commit();
        RegionMapping mapping = new RegionMapping();
        assertTrue(mapping.isRegionUnmapped(ctx));
        // The region derived from the stored language maps to 16, id 65 maps to 47, and id 5 comes
        // back unchanged as its own primary.
        assertEquals(16, mapping.findPrimaryFor(AppUtils.getRegionId(ctx)));
        assertEquals(47, mapping.findPrimaryFor(65));
        assertEquals(5, mapping.findPrimaryFor(5));
        ctx.getSharedPreferences("app_preferences", 0).edit().putInt("selected_language_id", 47).commit();
        // After switching to 47, which the mapping returned as a primary above, the region counts
        // as mapped.
        assertTrue(mapping.isRegionMapped(ctx));
    }

    @Test
    public void ntpTaskSetsTheTrueTime() throws Exception {
        // Port 0 lets the responder take any free port, which is handed to TrueTime through the
        // truetime.port property before the task runs.
        SntpResponder responder = new SntpResponder(0);
        responder.start();
        System.setProperty("truetime.port", String.valueOf(responder.getPort()));
        boolean[] done = {false};
        // onResult sets the shared flag that waitUntil polls.
        new NtpTimeTask() {
            @Override
            public void onResult(Void result) {
                done[0] = true;
            }
        }.execute();
        TestSupport.waitUntil(() -> done[0]);
        responder.stop();
        // TrueTime must now be initialised, with its clock within one second of the local clock.
        assertEquals(System.currentTimeMillis(), TrueTime.build().now().getTime(), 1000);
    }

    @Test
    public void screenViewIsLoggedWithItsName() {
        // A freshly started MainActivity is passed as the activity whose screen is logged.
        new ScreenViewLogger().logScreenView(TestSupport.startApp(), "placement_test");
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(ctx).getEvents();
        // Only the last logged event is checked, so events from the app's own start-up cannot
        // interfere.
        Pair<String, Bundle> last = events.get(events.size() - 1);
        assertEquals("screen_view", last.first);
        assertEquals("placement_test", last.second.getString("screen_name"));
    }

    @Test
    public void messageReachesItsCallback() {
        MessageHandler handler = new MessageHandler();
        List<Integer> received = new ArrayList<>();
        handler.setListener(message -> received.add(message.what));
        // The message goes through the main looper, so nothing arrives until the looper is idled;
        // the listener records each message's what.
        handler.sendEmptyMessage(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(7), received);
    }
}
