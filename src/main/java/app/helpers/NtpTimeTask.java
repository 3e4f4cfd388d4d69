package app.helpers;

import wm.f_2;

/**
 * Every exception is swallowed, and the task always returns null.
 */
public class NtpTimeTask extends RxAsyncTask<Void, Void, Void> {

    @Override
    public Void doInBackground(Void... voids) {
        try {
            f_2.c()
                    .m("ntp0.ntp-servers.net")
                    .l(false)
                    .k(31428)
                    .e();
        } catch (Exception ignore) {
        }
        return null;
    }
}
