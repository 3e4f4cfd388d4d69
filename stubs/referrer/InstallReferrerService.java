// Stand-in for the Play Store's install-referrer service (com.android.vending's
// GetInstallReferrerService, not on a Robolectric device): the Binder that the real Install
// Referrer library binds to. It answers each app with the referrer a run recorded for that app's
// package. Runs register it with Robolectric (the package manager and the bind-service shadow).
package referrer;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each package's referrer Bundle in memory, filled only by recordInstall(), and c() hands
 * out a copy, so changes to a returned Bundle leave the stored details as they were.
 */
public class InstallReferrerService extends IGetInstallReferrerService.Stub {

    private final Map<String, Bundle> referrers = new HashMap<>();

    /**
     * Records that packageName was installed through the given referrer, as the Play Store learns
     * it at install time.
     */
    public synchronized void recordInstall(String packageName, String installReferrer,
                                           long referrerClickSeconds, long installBeginSeconds,
                                           boolean googlePlayInstant,
                                           long referrerClickServerSeconds,
                                           long installBeginServerSeconds, String installVersion) {
        Bundle details = new Bundle();
        details.putString("install_referrer", installReferrer);
        details.putLong("referrer_click_timestamp_seconds", referrerClickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        details.putBoolean("google_play_instant", googlePlayInstant);
        details.putLong("referrer_click_timestamp_server_seconds", referrerClickServerSeconds);
        details.putLong("install_begin_timestamp_server_seconds", installBeginServerSeconds);
        details.putString("install_version", installVersion);
        referrers.put(packageName, details);
    }

    /**
     * The referrer details of the package named by the request's "package_name"; an empty Bundle
     * when none was recorded.
     */
    @Override
    public synchronized Bundle c(Bundle request) {
        Bundle details = referrers.get(request.getString("package_name"));
        return details == null ? new Bundle() : new Bundle(details);
    }
}
