// Stand-in for the crash reporting SDK (not served): keeps the exceptions, log lines and user id
// it is given in memory.
package reporting;

import java.util.ArrayList;
import java.util.List;

/**
 * One lazily created instance holds everything; nothing is reported anywhere or cleared between
 * uses.
 */
public class CrashReporter {
    private static CrashReporter instance;

    private final List<Throwable> exceptions = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();
    private String userId;

    private CrashReporter() {
    }

    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    /**
     * Kept as "tag: message".
     */
    public synchronized void log(String tag, String message) {
        logs.add(tag + ": " + message);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }
}
