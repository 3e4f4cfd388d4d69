/*
 * Background task that initializes TrueTime from an NTP server, with logging off.
 */
package app.helpers;

import com.instacart.library.truetime.TrueTime;

public class NtpTimeTask extends RxAsyncTask<Void, Void, Void> {

    @Override
    public Void doInBackground(Void... voids) {
        // Any failure is swallowed and null is returned, so TrueTime simply stays uninitialized.
        try {
            TrueTime.build()
                    .withNtpHost("ntp0.ntp-servers.net")
                    .withLoggingEnabled(false)
                    .withConnectionTimeout(31428)
                    .initialize();
        } catch (Exception ignore) {
        }
        return null;
    }
}
