/*
 * Wraps the platform SpeechRecognizer for single recognitions and hands the top result, with
 * listed slang masked, to a callback. When no recognizer exists, start creates one and begins
 * listening with the configured language and result count. When one already exists, start releases
 * it and starts over only if the previous session has ended. The listening flag ties the callbacks
 * together: results are accepted only while it is set, and both results and errors clear it. The
 * slang list is read from assets on the first start and sorted longest first for censor.
 */
package app.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;

import reporting.CrashReporter;

public class SpeechInput implements RecognitionListener {

    /**
     * True from start until a result or an error arrives. release does not clear it, which lets
     * start tell an active session from a finished one.
     */
    boolean listening;
    private SpeechRecognizer recognizer;
    private String language = "en";
    private int maxResults = 1;
    /**
     * Null until the first start, then loaded once and kept.
     */
    private ArrayList slangs;
    private ListenerHolder holder;

    private ListenerHolder ensureHolder() {
        if (holder != null) return holder;
        return holder = new ListenerHolder();
    }

    public boolean isAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    /**
     * Always drops the recognizer and notifies the callback, even when destroy was skipped or
     * threw.
     */
    public void release(Context context) {
        try {
            if (recognizer != null && SpeechRecognizer.isRecognitionAvailable(context)) {
                recognizer.destroy();
            }
        } catch (IllegalArgumentException ignored) {
        }
        recognizer = null;
        if (holder != null && holder.listener != null) {
            holder.listener.onReleased();
        }
    }

    public void start(Context context) {

        CrashReporter.getInstance().log("sdfjifrekuvhbrke","call open speech");
        if (slangs == null) {
            slangs = loadSlangs(context);
        }

        if (recognizer == null) {
            try {
                // Set before the recognizer is created, so a result for this session is accepted
                // in onResults.
                listening = true;
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);

                Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);

                recognizer.setRecognitionListener(this);
                recognizer.startListening(speechRecognizerIntent);
            } catch (SecurityException ignored) {
                // The recognizer is dropped without any callback being notified, so the next start
                // tries to create one again.
                recognizer = null;
            }
        } else {
            // Works as a toggle. While a session is still listening this only stops it; after a
            // result or error it stops the old recognizer and, since release nulled it, the
            // recursive call starts a new one.
            release(context);
            if (!listening) start(context);
        }
    }

    // masks every character after the first of the first matching slang
    private String censor(String input) {
        String result = input;
        // Any exception returns the input unchanged.
        try {
            for (String slang : (ArrayList<String>) slangs) {
                // An exact match ignores case but the substring test does not. Because the list is
                // sorted longest first, the longest matching slang wins. With slang abc, the input
                // Abc becomes A** and x abc y becomes x a** y.
                if (slang.equalsIgnoreCase(input) || input.contains(slang)) {
                    final String stars = slang.substring(1).replaceAll(".", "*");
                    result = slang.equalsIgnoreCase(input) ? input.substring(0, 1) + stars
                            : input.replace(slang, slang.substring(0, 1) + stars);
                    break;
                }
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    private ArrayList loadSlangs(Context context) {

        final ArrayList slangs = new ArrayList();
        try {
            AssetManager assets = context.getAssets();
            if (assets != null) {
                // Read as whitespace-separated tokens, one slang per token.
                InputStream inputStream = assets.open("slangs.txt");
                Scanner s = new Scanner(inputStream);
                while (s.hasNext()) {
                    slangs.add(s.next().trim());
                }
                s.close();
                inputStream.close();
            }

            // longest slangs first
            Collections.sort(slangs, new Comparator() {
                @Override
                public int compare(Object first, Object second) {
                    // Longer strings sort first and equal lengths compare as 0; Collections.sort
                    // is stable, so words of the same length keep their file order.
                    return compareLengths((String) first, (String) second);
                }
                private int compareLengths(String first, String second) {
                    if (first.length() == second.length()) return 0;
                    if (first.length() > second.length()) return -1;
                    return 1;
                }
            });
        } catch (Exception ignore) {
        }
        // A missing asset or read error returns whatever was collected, possibly nothing, and
        // skips the sort.
        return slangs;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMaxResults(int maxResults) {
        // Sent to the recognizer as EXTRA_MAX_RESULTS, yet onResults passes on only the first
        // result.
        this.maxResults = maxResults;
    }

    public void setListener(RecognitionCallback listener) {
        ensureHolder().listener = listener;
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        CrashReporter.getInstance().log("sdfjifrekuvhbrke","onReadyForSpeech");
        if (holder != null && holder.listener != null) {
            holder.listener.onReady();
        }
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float v) {
    }

    @Override
    public void onBufferReceived(byte[] bytes) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
        CrashReporter.getInstance().log("sdfjifrekuvhbrke","onError");
        // Clearing the flag makes the next start open a new session instead of only releasing.
        listening = false;
        if (holder != null && holder.listener != null) {
            holder.listener.onFailure(error);
        }
    }

    @Override
    public void onResults(Bundle bundle) {
        // A result that arrives after the session already ended with an error or an earlier result
        // is reported as failure code -1.
        if (listening) {
            listening = false;
            if (holder != null && holder.listener != null) {
                final ArrayList<String> results = bundle.getStringArrayList("results_recognition");
                String result = null;
                // A missing list, an empty list or an empty first string is passed on as null.
                if (results != null && results.size() > 0 && !results.get(0).isEmpty()) {
                    result = censor(results.get(0));
                    CrashReporter.getInstance().log("sdfjifrekuvhbrke","onResults: " + result);
                    holder.listener.onResult(result);
                } else {
                    holder.listener.onResult(result);
                }
            }
        } else {
            if (holder != null && holder.listener != null) {
                holder.listener.onFailure(-1);
            }
        }
    }

    @Override
    public void onPartialResults(Bundle bundle) {
    }

    @Override
    public void onEvent(int i, Bundle bundle) {
    }

    private static class ListenerHolder {
        RecognitionCallback listener;
    }

    public interface RecognitionCallback {
        void onReady();

        void onReleased();

        void onFailure(int error);

        void onResult(String text);
    }
}
