/*
 * Runs every sign-in flow for its subclasses (Google credentials, Facebook, Microsoft, Yahoo,
 * Apple, email and password, email link and custom token) and logs Firebase Analytics events. Each
 * flow records a provider code through recordSignInProvider, settles the uid in
 * resolveSignedInUser and completeSignIn, then runs the SignInSyncJob in runSignInJob. The outcome
 * is reported either to a CompletionListener or as EventBus ProfileEvent(2, …). Shared state is
 * firebaseAuth, which recordUserCreationTime assigns lazily and most entry points call first;
 * signInType, set by the start methods and read when the sync job ends; the static
 * pendingAccountCheck; and one reusable progress dialog. initSignInServices must run before the
 * Google credential and Facebook flows, and onActivityResult passes results on to Facebook.
 * Sign-out wipes local data through clearUserData, and uploadProgressData decides whether unsynced
 * words and phrases progress should be downloaded or prompted for.
 */
package com.norvotix.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import bc.ProgressDatabase;
import bc.StreakTracker;
import bc.SubscriptionDatabase;
import settings.UserSettings;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ContentDownloader;
import com.norvotix.utils.SyncStateManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import ib.WorkScheduler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import app.resources.Strings;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;

import com.google.firebase.database.FirebaseDatabase;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import org.json.JSONObject;

import com.android.volley.VolleyError;

import app.helpers.AppSettings;
import rb.AuthCheckResult;
import events.EventMessage;

import s8.AlphabetDatabase;
import s8.DatabaseManager;
import s8.PhrasesDatabase;
import s8.WordsDatabase;

import sb.LastSession;
import events.ProfileEvent;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.GetTokenResult;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import app.helpers.AccountDetails;
import app.helpers.InstallReferrerTracker;
import app.helpers.ReferralManager;

import reporting.CrashReporter;

import org.greenrobot.eventbus.EventBus;

import x9.CourseUpdateEvent;

import dialogs.AlertDialogHelper;
import dialogs.ConfirmDialog;
import dialogs.LoadingDialog;

import yb.SignInSyncJob;
import yb.SyncTask;

/**
 * Abstract base for concrete screens: subclasses inherit every sign-in entry point, the analytics
 * helpers and the back-key handling for the auth fragments, and the public fields below are
 * reachable from outside the class.
 */
public abstract class AuthActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Null until initCredentialManager succeeds. While it is null, startGoogleCredentialSignIn
     * does nothing after its connection check, and signOutFirebase skips the credential clear and
     * with it the local data reset.
     */
    public CredentialManager credentialManager;
    /**
     * Created in registerFacebookCallback. onActivityResult forwards results to it, which is how
     * the LoginManager callback learns the outcome of startFacebookSignIn.
     */
    public CallbackManager callbackManager;
    /**
     * Assigned lazily by recordUserCreationTime and directly by startAppleSignIn.
     * signInWithCustomToken and signUpWithEmail use it without assigning it, so an earlier entry
     * point must have run first.
     */
    public FirebaseAuth firebaseAuth;
    /**
     * Set from start_type by each start method. runSignInJob restores the referral backup only
     * when it is 4, and showServerResponse posts its type-2 close event only when it is 2, which
     * is also the value before any start method runs.
     */
    private int signInType = 2;
    // Set once the user registers; checked on the next sign-in.
    public static boolean pendingAccountCheck = false;
    /**
     * Created on first use by ensureAnalytics. Every log method calls that helper first, except
     * logScreenView, which goes through FirebaseAnalytics.getInstance directly.
     */
    private FirebaseAnalytics analytics;
    /**
     * Set true when a flow begins and false through resolveSignedInUser, onSignInFailure,
     * showErrorDialog or the credential failure branches. This class only writes it and never
     * reads it.
     */
    public boolean signInInProgress = false;
    /**
     * One LoadingDialog shared across all flows: showProgressDialog creates it on first use and
     * hideProgressDialog dismisses it.
     */
    public LoadingDialog progressDialog;
    /**
     * Created on demand by ensureListenerHolder. When a flow ends with fromCustomLink or
     * doCompleteListener true, its listener is notified instead of ProfileEvent(2, …) being
     * posted.
     */
    private ListenerHolder listenerHolder;


    /**
     * Each log method below follows one pattern: ensureAnalytics guarantees a non-null instance,
     * then a Bundle of fixed-name string or int parameters is logged under a fixed event name.
     */
    public void logViewPromotion(String item_name) {
        ensureAnalytics();


        Bundle params = new Bundle();
        params.putString("item_name", item_name);

        analytics.logEvent("view_promotion", params);
    }

    /**
     * The event name is upper-case RATE_APP, unlike most names here, and analytics keeps event
     * names exactly as given, so reports must use this spelling.
     */
    public void logRateApp(String method) {
        ensureAnalytics();


        Bundle params = new Bundle();
        params.putString("method", method);

        analytics.logEvent("RATE_APP", params);
    }

    /**
     * search_term is passed as given; an empty string is logged as an empty value, not skipped.
     */
    public void logSearch(String search_term) {
        ensureAnalytics();


        Bundle params = new Bundle();
        params.putString("search_term", search_term);

        analytics.logEvent("search", params);
    }

    /**
     * Only item_name is attached; the share method and content type are not recorded.
     */
    public void logShare(String item_name) {
        ensureAnalytics();


        Bundle params = new Bundle();
        params.putString("item_name", item_name);

        analytics.logEvent("share", params);
    }

    /**
     * num picks the COURSE label: 1 gives Alphabet, 2 gives Words, and any other value, 0 or 3
     * alike, gives Phrases. The three names are put unchanged, so a null name is stored as a null
     * string in the Bundle.
     */
    public void logSelectContent(int num, String topicName, String subtopicName, String gameName) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("COURSE", num == 1 ? "Alphabet" : num == 2 ? "Words" : "Phrases");
        params.putString("TOPIC", topicName);
        params.putString("SUBTOPIC", subtopicName);
        params.putString("GAME", gameName);

        analytics.logEvent("select_content", params);
    }

    /**
     * The course number goes in as an int parameter, unlike the string value fields used by the
     * referee and offer events.
     */
    public void logFlowerSubscribe(int num) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putInt("course", num);

        analytics.logEvent("flower_subscribe", params);
    }

    /**
     * Mirrors logFlowerSubscribe with the same int course parameter, so the two events can be
     * compared per course.
     */
    public void logFlowerUnsubscribe(int num) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putInt("course", num);

        analytics.logEvent("flower_unsubscribe", params);
    }

    /**
     * Besides the analytics event, posts EventMessage(26) on the default EventBus, so subscribers
     * react whenever this logger runs; logPaidUnsubscribe posts nothing.
     */
    public void logPaidSubscribe(String product) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("product", product);

        analytics.logEvent("paid_subscribe", params);
        EventBus.getDefault().post(new EventMessage(26));
    }

    /**
     * Logs only; unlike logPaidSubscribe, no EventBus message is posted for an unsubscribe.
     */
    public void logPaidUnsubscribe(String product) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("product", product);

        analytics.logEvent("paid_unsubscribe", params);
    }

    /**
     * Logged with a null Bundle, which logEvent accepts as an event without parameters.
     */
    public void logAllowNotifications() {
        ensureAnalytics();

        analytics.logEvent("allow_notifications", null);
    }

    /**
     * value is the string "1", not a number, as in the two offer shake events below.
     */
    public void logReferee() {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("value", "1");

        analytics.logEvent("REFEREE", params);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity attaches to it, so the strings and resources
        // every subclass resolves go through AppUtils.wrapLocaleContext.
        super.attachBaseContext(AppUtils.wrapLocaleContext(newBase));
    }

    /**
     * No parameters are attached; the event only marks that onboarding reached a new user.
     */
    public void logOnboardingNewUser() {
        ensureAnalytics();
        analytics.logEvent("onboarding_new_user", null);
    }

    /**
     * params is passed through unchanged and may be null.
     */
    public void logSessionStarted(Bundle params) {
        ensureAnalytics();
        analytics.logEvent("session_started", params);
    }

    /**
     * logOfferShakeStart and logOfferShakeEnd send the same "1" value and differ only in event
     * name.
     */
    public void logOfferShakeStart() {
        ensureAnalytics();
        Bundle params = new Bundle();
        params.putString("value", "1");

        analytics.logEvent("offer_shake_start", params);
    }

    public void logOfferShakeEnd() {
        ensureAnalytics();
        Bundle params = new Bundle();
        params.putString("value", "1");

        analytics.logEvent("offer_shake_end", params);
    }

    /**
     * method is read from AppUtils.getSignUpMethod when the event is logged; runSignInJob calls
     * this at the start of every sync job.
     */
    public void logLoginEvent() {
        ensureAnalytics();
        Bundle params = new Bundle();
        String loginMethod = AppUtils.getSignUpMethod(this);
        params.putString("method", loginMethod);
        analytics.logEvent("login", params);
    }

    /**
     * Uses the same getSignUpMethod value as logLoginEvent, only under the sign_up event name.
     */
    public void logSignUp() {
        ensureAnalytics();
        Bundle params = new Bundle();
        params.putString("method", AppUtils.getSignUpMethod(this));
        analytics.logEvent("sign_up", params);
    }

    public void logFamilyInvite() {
        ensureAnalytics();
        analytics.logEvent("family_invite", null);
    }

    /**
     * Copies the raw map into a Bundle: entries with a null key or value are skipped, Long values
     * keep their type through putLong, and every other value is stored as its toString(). For
     * example, an Integer 7 is not a Long, so it becomes the string "7".
     */
    public void logInstallReferrerInfo(Map referrerData) {
        ensureAnalytics();
        Bundle params = new Bundle();
        for (Object item : referrerData.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
            if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                if (entry.getValue() instanceof Long) {
                    // The value is already a Long; parsing its string form gives back the same
                    // number.
                    params.putLong((String) entry.getKey(), Long.parseLong(entry.getValue().toString()));
                    continue;
                }
                // Keys are cast to String, so the map must be keyed by strings.
                params.putString((String) entry.getKey(), entry.getValue().toString());
            }
        }
        analytics.logEvent("install_referrer_info", params);
    }

    /**
     * Shared lazy initializer used by the log methods, setUserIdentity, resetAnalyticsData and
     * openDashboardDelayed.
     */
    private void ensureAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
    }

    /**
     * Called at the start of setAnalyticsUserProperties, so each property refresh also logs
     * app_open.
     */
    public void logAppOpen() {
        ensureAnalytics();
        analytics.logEvent("app_open", null);
    }

    /**
     * The language label comes from AppUtils.getLanguageName with the same third argument, 16,
     * that the Course and Native_Language user properties use.
     */
    public void logDailyChallengeEnter(int languageId) {
        ensureAnalytics();
        Bundle params = new Bundle();
        params.putString("language", AppUtils.getLanguageName(this, languageId, 16));
        analytics.logEvent("daily_challenge_enter", params);
    }

    /**
     * score is logged under the nr_tries key as an int.
     */
    public void logDailyChallengeCompleted(int languageId, int score) {
        ensureAnalytics();
        Bundle params = new Bundle();
        params.putString("language", AppUtils.getLanguageName(this, languageId, 16));
        params.putInt("nr_tries", score);
        analytics.logEvent("daily_challenge_completed", params);
    }

    /**
     * The amount is sent as a string and the currency name is fixed to Flower.
     */
    public void logEarnVirtualCurrency(int value) {
        ensureAnalytics();
        Bundle params = new Bundle();
        params.putString("virtual_currency_name", "Flower");
        params.putString("value", String.valueOf(value));
        analytics.logEvent("earn_virtual_currency", params);
    }

    public void logPlacementTestStart() {
        ensureAnalytics();
        analytics.logEvent("placement_test_start", null);
    }

    /**
     * level is logged as an int under the level key.
     */
    public void logPlacementTestEnd(int level) {
        ensureAnalytics();
        Bundle params = new Bundle();
        params.putInt("level", level);
        analytics.logEvent("placement_test_end", params);
    }

    /**
     * When isAnalyticsDisabled, collection is disabled and no consent map is sent. Otherwise
     * collection is enabled, then all four consent types are granted unless consent is managed, in
     * which case applyConsentSettings applies it. The user key is set only for a signed-in user.
     * "Streak" takes index 0 of getStreak.
     */
    public void setAnalyticsUserProperties() {
        // logAppOpen runs first and already ensures analytics, so an app_open event is logged
        // every time the user properties are refreshed.
        logAppOpen();
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        UserSettings userSettings = new UserSettings(this);
        AppSettings userDB = AppPreferences.getAppSettings(this);

        if (analytics != null) {
            // The user id is set only for a signed-in, non-anonymous user; otherwise analytics
            // keeps whatever id it already holds.
            if (isUserSignedIn() && getCurrentUser() != null) {
                analytics.setUserId(AppUtils.getUserId(this, getCurrentUser()));
            }
            // Setting flags become labels: AD_PERSONALIZATION is No only when the setting is 0,
            // while Article and Learn_Just_Speak are On only when the value is exactly 1.
            analytics.setUserProperty("AD_PERSONALIZATION", userDB.getAdPersonalization() == 0 ? "No" : "Yes");
            analytics.setUserProperty("SIGN_UP_METHOD", AppUtils.getSignUpMethod(this));
            // Appearance is a constant label and reads no setting.
            analytics.setUserProperty("Appearance", "Light");
            analytics.setUserProperty("Article", (userDB.getArticleMode() == 1 ? "On" : "Off"));
            analytics.setUserProperty("Course", AppUtils.getLanguageName(this, AppUtils.getSelectedLanguageId(this), 16));
            analytics.setUserProperty("Flowers", String.valueOf(AppPreferences.getFlowers(this)));
            analytics.setUserProperty("Learn_Just_Speak", (userDB.getLearnJustSpeak() == 1 ? "On" : "Off"));
            analytics.setUserProperty("Native_Language", AppUtils.getLanguageName(this, AppPreferences.getNativeLanguageId(this), 16));
            analytics.setUserProperty("Number_Courses", String.valueOf(userSettings.getCourseCount()));
            analytics.setUserProperty("Streak", String.valueOf(new StreakTracker().getStreak(this, AppUtils.getSelectedLanguageId(this))[0]));
            // Subscription follows getSubscriptionStatus, whose result is decided by the last
            // subscription row.
            analytics.setUserProperty("Subscription", getSubscriptionStatus());
            analytics.setUserProperty("user_type", SubscriptionDatabase.getInstance(this).getUserType());

            if (AppUtils.isAnalyticsDisabled(this)) {
                analytics.setAnalyticsCollectionEnabled(false);
            } else {
                analytics.setAnalyticsCollectionEnabled(true);
                if (!AppPreferences.isConsentManaged(this)) {
                    // setConsent only changes the consent types present in the map, so all four
                    // are listed to grant each of them.
                    Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> map = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                    map.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                    map.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                    map.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                    map.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
                    FirebaseAnalytics.getInstance(AuthActivity.this).setConsent(map);
                } else {
                    AppUtils.applyConsentSettings(AuthActivity.this);
                }
            }
        }
    }

    /**
     * Walks every subscription row for the selected language and overwrites the result each time,
     * so the last row decides: rows [2], [1] give Paid, and rows [1], [2] give Free. Codes 0, 1, 3
     * and 5 mean Paid, 2 means Free, any other code means No, and an empty list returns the empty
     * string.
     */
    private String getSubscriptionStatus() {
        ArrayList<int[]> subscriptions = SubscriptionDatabase.getInstance(this).getSubscriptions(AppUtils.getSelectedLanguageId(this));
        String status_purchase = "";

        for (int[] item : subscriptions) {
            switch (item[0]) {
                case 1:
                case 0:
                case 3:
                case 5:
                    status_purchase = "Paid";
                    break;
                case 2:
                    status_purchase = "Free";
                    break;
                default:
                    status_purchase = "No";
            }
        }

        return status_purchase;
    }

    /**
     * Creates the analytics instance inline rather than through ensureAnalytics, so the analytics
     * field stays as it was.
     */
    public void logScreenView(String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        FirebaseAnalytics.getInstance(this).logEvent("screen_view", params);
    }

    /**
     * Posts {email, lang_id} as JSON through Volley. PasswordResetListener handles the reply, and
     * a transport error hides the progress dialog and shows the requestFailed toast.
     */
    private void sendPasswordResetRequest(String email) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("email", email);
            jsonBody.put("lang_id", AppUtils.getAppLanguageId(this));

            final String mRequestBody = jsonBody.toString();
            // Both the reply listener and the error path get this reference, and the error path
            // checks it before touching the UI of an activity that may be gone.
            final WeakReference<AuthActivity> reference = new WeakReference<>(this);

            // Method 1 is Volley's POST. The getBodyContentType and getBody overrides below
            // replace the form encoding that StringRequest would otherwise send.
            com.android.volley.Request stringRequest = new com.android.volley.toolbox.StringRequest(1, "https://auth-functions.example/Register_Auth_Action/resetPassword", new PasswordResetListener(this, reference, email), new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (reference.get() != null) {
                        hideProgressDialog();
                        AppUtils.showErrorToast(reference.get(), getResources().getString(Strings.requestFailed));
                    }
                }

            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    return mRequestBody == null ? null : mRequestBody.getBytes(StandardCharsets.UTF_8);
                }
            };
            // A new RequestQueue is created on every call, and the request is added to it once it
            // is configured.
            com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(this);
            // DefaultRetryPolicy(0, 1, 1f) means an initial timeout of 0 ms, at most one retry and
            // a backoff multiplier of 1.
            stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1f));
            queue.add(stringRequest);
        } catch (Exception ignored) {
        }
    }


    /**
     * Does nothing when getCurrentUser() returns null; exceptions while building the body are swallowed.
     */
    private void sendVerificationEmail(String email) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("email", email);
            jsonBody.put("lang_id", AppUtils.getAppLanguageId(this));

            final String mRequestBody = jsonBody.toString();

            // The body is built before the user check. The ID token is then force-refreshed with
            // getIdToken(true), and VerificationEmailListener receives the token result together
            // with the JSON body and the email.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                final WeakReference<AuthActivity> reference = new WeakReference<>(this);
                user.getIdToken(true).addOnCompleteListener(new VerificationEmailListener(this, reference, email, mRequestBody));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * recordUserCreationTime runs first because it assigns firebaseAuth, which is used just below.
     * An unfinished result from getPendingAuthResult() is completed instead of starting a second flow.
     */
    public void startMicrosoftSignIn(final int start_type) {
        recordUserCreationTime();
        this.signInType = start_type;
        signInInProgress = true;
        if (checkConnectionAndWarn()) return;
        showProgressDialog();

        // Firebase returns a pending result when a provider sign-in started earlier has not been
        // delivered yet, for example after the activity was recreated. Both branches then share
        // the same success and failure handling under provider code 1.
        Task<AuthResult> pendingResultTask = firebaseAuth.getPendingAuthResult();
        if (pendingResultTask != null) {
            // There's something already here! Finish the sign-in for your user.
            pendingResultTask
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    // Provider code 1 runs the microsoft.com display-name fallback
                                    // chain in recordSignInProvider before the uid is resolved.
                                    recordSignInProvider(authResult, 1);
                                    resolveSignedInUser(authResult, false);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    onSignInFailure(e.getMessage());
                                }
                            });
        } else {
            // There's no pending result so you need to start the sign-in flow.
            OAuthProvider.Builder provider =
                    OAuthProvider.newBuilder("microsoft.com");
            // prompt=consent asks the provider to show its consent screen on every sign-in.
            provider.addCustomParameter("prompt", "consent");

            firebaseAuth.startActivityForSignInWithProvider(this, provider.build())
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    recordSignInProvider(authResult, 1);
                                    resolveSignedInUser(authResult, false);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    onSignInFailure(e.getMessage());
                                }
                            });
        }
    }

    /**
     * getPendingAuthResult() is read from FirebaseAuth.getInstance() here, while
     * startActivityForSignInWithProvider() below goes through firebaseAuth, which
     * recordUserCreationTime has assigned above.
     */
    public void startYahooSignIn(final int start_type) {
        this.signInType = start_type;
        signInInProgress = true;
        recordUserCreationTime();
        if (checkConnectionAndWarn()) return;
        showProgressDialog();

        Task<AuthResult> pendingResultTask = FirebaseAuth.getInstance().getPendingAuthResult();
        if (pendingResultTask != null) {
            // There's something already here! Finish the sign-in for your user.
            pendingResultTask
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    // Provider code 2 takes the profile's name field first and
                                    // falls back to the user's email.
                                    recordSignInProvider(authResult, 2);
                                    resolveSignedInUser(authResult, false);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    onSignInFailure(e.getMessage());
                                }
                            });
        } else {
            // There's no pending result so you need to start the sign-in flow.
            OAuthProvider.Builder provider =
                    OAuthProvider.newBuilder("yahoo.com");
            // prompt=login makes the provider ask for credentials again instead of reusing an
            // existing session.
            provider.addCustomParameter("prompt", "login");

            firebaseAuth.startActivityForSignInWithProvider(this, provider.build())
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    recordSignInProvider(authResult, 2);
                                    resolveSignedInUser(authResult, false);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    onSignInFailure(e.getMessage());
                                }
                            });
        }
    }

    /**
     * Must run before startGoogleCredentialSignIn and startFacebookSignIn. It creates the
     * CredentialManager, assigns firebaseAuth and registers the Facebook callback that
     * onActivityResult feeds.
     */
    public void initSignInServices(int start_type) {
        this.signInType = start_type;
        initCredentialManager();
        recordUserCreationTime();
        registerFacebookCallback();
    }

    /**
     * Returns the user_id field of the second dot-separated segment after base64url decoding. For
     * "aaa.bbb.ccc" only "bbb" is decoded. It returns null when the token is null, has fewer than
     * two segments, fails to decode or parse, or has no user_id.
     */
    private String parseUserIdFromToken(String token) {
        if (token != null) {
            // split takes a regex, so the dot is wrapped in a character class to match a literal
            // period.
            String[] split = token.split("[.]");
            if (split.length >= 2) {
                String tokenUID = null;

                try {
                    // Base64.URL_SAFE decodes the alphabet that uses - and _ in place of + and /;
                    // a segment that cannot be decoded throws into the catch below and yields
                    // null.
                    String idTokenBody = new String(Base64.decode(split[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
                    JSONObject jsonBody = new JSONObject(idTokenBody);

                    // isNull is true for a missing key and for a JSON null alike, so either case
                    // leaves tokenUID null.
                    if (!jsonBody.isNull("user_id")) {
                        tokenUID = jsonBody.getString("user_id");
                    }
                } catch (Exception e) {
                    CrashReporter.getInstance().recordException(e);
                    e.printStackTrace();
                }
                return tokenUID;
            } else {
                // A token without two segments reports its segment count, then falls through to
                // return null.
                CrashReporter.getInstance().recordException(new Throwable("idToken split size < 2, length= " + split.length));
            }
        }
        return null;
    }

    /**
     * Acts only on the first call per activity instance: once firebaseAuth is assigned, later
     * calls return at once. On that call it stores the current user's creation timestamp keyed by
     * uid, skipping anonymous users, missing metadata and timestamps of 0 or less. Many entry
     * points call it first just to get firebaseAuth assigned.
     */
    public void recordUserCreationTime() {
        if (firebaseAuth == null) {
            firebaseAuth = FirebaseAuth.getInstance();

            if (firebaseAuth.getCurrentUser() != null && firebaseAuth.getCurrentUser().getMetadata() != null && !firebaseAuth.getCurrentUser().isAnonymous()) {
                long userCreationLong = 0;
                userCreationLong = firebaseAuth.getCurrentUser().getMetadata().getCreationTimestamp();


                if (userCreationLong > 0) {
                    AppPreferences.setUserCreationTime(AuthActivity.this, firebaseAuth.getCurrentUser().getUid(), userCreationLong);
                }
            }
        }
    }

    /**
     * Registers rather than signs in: after local validation, the server check in
     * AppUtils.checkUserAuth decides between creating a Firebase account, showing the
     * account-exists dialog and an invalid-email error.
     */
    public void signInWithEmailAndPassword(String email, String password) {
        recordUserCreationTime();
        if (checkConnectionAndWarn()) return;
        // The progress dialog is shown before validation; every failed check below goes through
        // showErrorDialog, which hides it again and clears signInInProgress.
        showProgressDialog();

        // A null email, or an empty email with an empty password, gives the empty-credentials
        // dialog. The remaining checks run in order, so an address that passes the format check
        // but has a 5-character password reaches the short-password dialog.
        if (email == null || (email.isEmpty() && (password == null || password.isEmpty()))) {
            showErrorDialog(getString(Strings.emptyCredentialsTitle), getString(Strings.emptyCredentialsMessage));
            return;
        }


        if (email.isEmpty()) {
            showErrorDialog(getString(Strings.emptyEmailTitle), getString(Strings.emptyEmailMessage));
        } else if (password.isEmpty()) {
            showErrorDialog(getString(Strings.emptyPasswordTitle), getString(Strings.emptyPasswordMessage));
        } else if (!AppUtils.isValidEmail(email)) {
            showErrorDialog(getString(Strings.invalidEmailTitle), getString(Strings.invalidEmailMessage));
        } else if (password.length() < 6) {
            showErrorDialog(getString(Strings.shortPasswordTitle), getString(Strings.shortPasswordMessage));
        } else
            AppUtils.checkUserAuth(this, email, new com.android.volley.Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    AuthCheckResult responseObj = AppUtils.parseAuthCheckResult(response);
                    int error_code = responseObj.getAuthCode();
                    if (responseObj.getStatus() == 1) {
                        // With status 1, codes 4, 5 and 8 lead to account creation, and 7 does so
                        // only when the verified flag is 1. Code 7 with flag 0 falls to the email
                        // test below.
                        if (error_code == 4 || error_code == 5 || error_code == 8 || (error_code == 7 && responseObj.getVerifiedFlag() == 1)) {
                            //No auth on server, create user on both Firebase and Server
                            signUpWithEmail(email, password);
                        } else {
                            // A non-empty email in the reply means the account already exists, and
                            // the dialog shows the reply's email rather than the typed one.
                            if (!responseObj.getEmail().isEmpty()) {
                                //Account exist on both servers
                                showAccountExistsDialog(responseObj.getEmail(), password);
                            } else {
                                // Logs the email and code before falling back to the invalid-email
                                // dialog.
                                CrashReporter.getInstance().log("createUserWithEmailAndPassword_1:" + email + "=" + error_code);
                                showErrorDialog(getString(Strings.invalidEmailTitle), getString(Strings.invalidEmailMessage));
                            }
                        }
                    } else {
                        CrashReporter.getInstance().log("createUserWithEmailAndPassword_2:" + email + "=" + error_code);
                        showErrorDialog(getString(Strings.invalidEmailTitle), getString(Strings.invalidEmailMessage));
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed server check does not block registration;
                    // createUserWithEmailAndPassword is tried directly.
                    signUpWithEmail(email, password);
                }
            });
    }

    /**
     * Shared validation exit: clears signInInProgress, hides the progress dialog, then shows a
     * plain message dialog.
     */
    private void showErrorDialog(String title, String message) {
        signInInProgress = false;
        hideProgressDialog();
        AppUtils.showMessageDialog(this, title, message);
    }

    /**
     * Returns quietly when the activity is finishing or firebaseAuth has not been assigned, and
     * repeats the connection check because the server callback may arrive later.
     */
    private void signUpWithEmail(String email, String password) {
        if (isFinishing() || firebaseAuth == null) {
            return;
        }
        if (checkConnectionAndWarn()) return;

        firebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // On success, records provider 5 and sends the sign-in link with
                            // manualAction and signInSilent both false, so sendSignInLinkToEmail
                            // shows no progress dialog of its own.
                            recordSignInProvider(task.getResult(), 5);
                            sendSignInLinkToEmail(email, false, false);
                        } else if (task.isComplete()) {
                            // Firebase's message text selects the response in handleAuthError, and
                            // the email and password are kept so the retry dialog can run this
                            // flow again.
                            handleAuthError(task.getException().getMessage(), email, password);
                        }
                    }
                });
    }

    /**
     * A null password means the email-link flow opened this dialog. Confirming posts
     * ProfileEvent(15, email), which opens the sign-in screen for that email.
     */
    private void showAccountExistsDialog(String email, String password) {
        // Skipped while finishing, so no dialog is attached to an activity that is closing.
        if (isFinishing()) {
            return;
        }

        hideProgressDialog();

        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.show(getResources().getString(Strings.accountExistsTitle),
                getResources().getString(Strings.accountExistsMessage, email),
                getResources().getString(Strings.accountExistsConfirm),
                getResources().getString(Strings.accountExistsCancel), false);
        dialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public boolean onConfirm() {
                EventBus.getDefault().post(new ProfileEvent(15, email));
                return false;
            }

            @Override
            public boolean onCancel() {
                // Cancelling is treated as an unresolved registration and shows the generic error
                // dialog.
                showGenericErrorDialog();
                return false;
            }
        });
    }

    private void showGenericErrorDialog() {
        AppUtils.showMessageDialog(this, getResources().getString(Strings.genericErrorTitle), getResources().getString(Strings.genericErrorMessage));
    }

    /**
     * Maps Firebase's English error text to a UI response. Each test uses contains, which also
     * finds the text inside a longer message, plus equalsIgnoreCase for an exact match in
     * different case. A non-null message that matches none of them only hides the progress dialog;
     * a null message, as sent by onSignInFailure(null), shows the unknownError toast.
     */
    private void handleAuthError(String message, String email, String password) {
        String friendlyError = message;
        hideProgressDialog();

        if (friendlyError != null) {
            if (friendlyError.contains("The supplied auth credential is incorrect, malformed or has expired.") ||
                    friendlyError.equalsIgnoreCase("The supplied auth credential is incorrect, malformed or has expired.")) {
                // Toast branches leave signInInProgress untouched, while the showErrorDialog
                // branches clear it.
                AppUtils.showErrorToast(this, getResources().getString(Strings.invalidCredential));
            } else if (friendlyError.contains("The email address is badly formatted.") ||
                    friendlyError.equalsIgnoreCase("The email address is badly formatted.")) {
                showErrorDialog(getString(Strings.invalidEmailTitle), getString(Strings.invalidEmailMessage));
            } else if (friendlyError.contains("The password is invalid or the user does not have a password.") ||
                    friendlyError.equalsIgnoreCase("The password is invalid or the user does not have a password.")) {
                // A wrong password offers a reset through showWrongPasswordDialog instead of a
                // plain error.
                showWrongPasswordDialog(email);
            } else if (friendlyError.contains("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.") ||
                    friendlyError.equalsIgnoreCase("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.")) {
                // The three account-conflict messages all look up the provider registered for the
                // email and tell the user which one to use.
                showExistingProviderDialog(email);
            } else if (friendlyError.contains("The email address is already in use by another account.") ||
                    friendlyError.equalsIgnoreCase("The email address is already in use by another account.")) {
                showExistingProviderDialog(email);
            } else if (friendlyError.contains("This credential is already associated with a different user account.") ||
                    friendlyError.equalsIgnoreCase("This credential is already associated with a different user account.")) {
                showExistingProviderDialog(email);
            } else if (friendlyError.contains("The user account has been disabled by an administrator.") ||
                    friendlyError.equalsIgnoreCase("The user account has been disabled by an administrator.")) {
                // A disabled or missing account offers Retry, which reruns
                // signInWithEmailAndPassword with the same email and password. When the error came
                // through onSignInFailure, both are empty strings, so Retry lands on the
                // empty-credentials dialog.
                showRetrySignInDialog(email, password);
            } else if (friendlyError.contains("There is no user record corresponding to this identifier. The user may have been deleted.") ||
                    friendlyError.equalsIgnoreCase("There is no user record corresponding to this identifier. The user may have been deleted.")) {
                showRetrySignInDialog(email, password);
            } else if (friendlyError.contains("We have blocked all requests from this device due to unusual activity. Try again later.") ||
                    friendlyError.equalsIgnoreCase("We have blocked all requests from this device due to unusual activity. Try again later.")) {
                AppUtils.showErrorToast(this, getResources().getString(Strings.tooManyRequests));
            } else if (friendlyError.contains("The given password is too weak, please choose a stronger password.") ||
                    friendlyError.equalsIgnoreCase("The given password is too weak, please choose a stronger password.")) {
                //The given password is too weak, please choose a stronger password.
                AppUtils.showErrorToast(this, getResources().getString(Strings.weakPassword));
            } else if (friendlyError.contains("The email corresponding to this action failed to send as the provided recipient email address is invalid.") ||
                    friendlyError.equalsIgnoreCase("The email corresponding to this action failed to send as the provided recipient email address is invalid.")) {
                //The email corresponding to this action failed to send as the provided recipient email address is invalid.
                AppUtils.showErrorToast(this, getResources().getString(Strings.invalidRecipientEmail));
            } else if (friendlyError.contains("The API that you are calling is not available on devices without Google Play Services.") ||
                    friendlyError.equalsIgnoreCase("The API that you are calling is not available on devices without Google Play Services.")) {
                AppUtils.showErrorToast(this, getResources().getString(Strings.playServicesRequired));
            } else if (friendlyError.contains("The user's credential has expired. The user must sign in again.") ||
                    friendlyError.equalsIgnoreCase("The user's credential has expired. The user must sign in again.")) {
                //The user's credential has expired. The user must sign in again.
                showErrorDialog(getString(Strings.credentialExpiredTitle), getString(Strings.credentialExpiredMessage));
            }
        } else {
            AppUtils.showErrorToast(this, getResources().getString(Strings.unknownError));
        }
    }

    /**
     * Confirm posts ProfileEvent(14, email) and Cancel only closes; the progress dialog is hidden
     * first so it does not sit over this one.
     */
    private void showWrongPasswordDialog(String email) {
        hideProgressDialog();

        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.show(getString(Strings.wrongPasswordTitle),
                getResources().getString(Strings.wrongPasswordMessage),
                getResources().getString(Strings.resetPassword),
                getResources().getString(Strings.cancel), false);
        dialog.setListener(new ConfirmDialog.Listener() {

            @Override
            public boolean onConfirm() {
                EventBus.getDefault().post(new ProfileEvent(14, email));
                return false;
            }

            @Override
            public boolean onCancel() {
                return false;
            }
        });
    }

    /**
     * Shows the progress dialog again while the EMAIL_get_provider callable runs; the data field
     * of the result is read as an int provider code that picks the message text.
     */
    private void showExistingProviderDialog(String email) {
        showProgressDialog();
        String functionName = "EMAIL_get_provider";

        Map<String, String> data = new HashMap<>();
        data.put("email", email);

        FirebaseFunctions db = FirebaseFunctions.getInstance();

        db.getHttpsCallable(functionName).call(data).addOnCompleteListener(
                new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        hideProgressDialog();
                        String errorTitle = getString(Strings.existingProviderTitle);

                        String errorMessage = getString(Strings.existingProviderMessage);


                        if (task.isSuccessful()) {
                            try {
                                // A parse error or a missing data field throws into the ignored
                                // catch and leaves the generic existingProviderMessage in place.
                                JSONObject responseObj = new JSONObject(task.getResult().getData().toString());
                                int provider = responseObj.getInt("data");
                                // Code 1 names email and password; codes 3 to 9 put a provider
                                // name into the social-provider message; 2 and any other value
                                // keep the generic text.
                                switch (provider) {
                                    case 1:
                                        errorMessage = getResources().getString(Strings.existingPasswordProviderMessage, getString(Strings.emailPassword));
                                        break;

                                    case 9:
                                        errorMessage = getResources().getString(Strings.existingSocialProviderMessage, getString(Strings.providerName9));
                                        break;

                                    case 8:
                                        errorMessage = getResources().getString(Strings.existingSocialProviderMessage, getString(Strings.providerName8));
                                        break;

                                    case 3:
                                        errorMessage = getResources().getString(Strings.existingSocialProviderMessage, getString(Strings.providerName3));
                                        break;

                                    case 7:
                                        errorMessage = getResources().getString(Strings.existingSocialProviderMessage, getString(Strings.providerName7));
                                        break;

                                    case 6:
                                        errorMessage = getResources().getString(Strings.existingSocialProviderMessage, getString(Strings.providerName6));
                                        break;

                                    case 4:
                                        errorMessage = getResources().getString(Strings.existingSocialProviderMessage, getString(Strings.providerName4));
                                        break;

                                    case 5:
                                        errorMessage = getResources().getString(Strings.existingSocialProviderMessage, getString(Strings.providerName5));
                                        break;
                                }
                            } catch (Exception ignored) {
                            }

                        }
                        // On completion the dialog is shown whether or not the call succeeded, and
                        // only its message depends on the result. Confirm posts ProfileEvent(7,
                        // email) with the address.
                        ConfirmDialog dialog = new ConfirmDialog(AuthActivity.this);
                        dialog.show(errorTitle, errorMessage,
                                getResources().getString(Strings.signIn),
                                getResources().getString(Strings.cancel), false);
                        dialog.setListener(new ConfirmDialog.Listener() {

                            @Override
                            public boolean onConfirm() {
                                EventBus.getDefault().post(new ProfileEvent(7, email));
                                return false;
                            }

                            @Override
                            public boolean onCancel() {
                                return false;
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
            // The failure listener builds the generic dialog, also with ProfileEvent(7, email) on
            // confirm.
            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();

                ConfirmDialog dialog = new ConfirmDialog(AuthActivity.this);
                dialog.show(getResources().getString(Strings.existingProviderTitle), getResources().getString(Strings.existingProviderMessage),
                        getResources().getString(Strings.signIn), getResources().getString(Strings.cancel), false);
                dialog.setListener(new ConfirmDialog.Listener() {

                    @Override
                    public boolean onConfirm() {
                        EventBus.getDefault().post(new ProfileEvent(7, email));
                        return false;
                    }

                    @Override
                    public boolean onCancel() {
                        return false;
                    }
                });
            }
        });
    }

    /**
     * manualAction only controls whether the progress dialog is shown here. Nothing is sent when
     * getCurrentUser() returns null, and exceptions are swallowed.
     */
    public void sendSignInLinkToEmail(final String email, final boolean manualAction, final boolean signInSilent) {
        try {
            if (manualAction) {
                showProgressDialog();
            }
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("email", email);
            jsonBody.put("lang_id", AppUtils.getAppLanguageId(this));

            final String mRequestBody = jsonBody.toString();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                final WeakReference<AuthActivity> reference = new WeakReference<>(this);
                // The ID token is force-refreshed first; SignInLinkListener then receives both
                // flags, the JSON body and the email.
                user.getIdToken(true).addOnCompleteListener(new SignInLinkListener(this, reference, signInSilent, mRequestBody, email, manualAction));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * When credentialManager is null, because initSignInServices has not run or
     * CredentialManager.create threw, only the fields above are set.
     */
    public void startGoogleCredentialSignIn(int start_type, boolean showAllAccounts) {
        this.signInType = start_type;
        signInInProgress = true;
        if (checkConnectionAndWarn()) return;

        if (credentialManager != null) {
            showProgressDialog();

            // With showAllAccounts false, setFilterByAuthorizedAccounts(true) limits the picker to
            // Google accounts already used with this app; true lists every account on the device.
            // The server client id names the backend the ID token is issued for, which Firebase
            // needs in order to accept it.
            GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(!showAllAccounts)
                    .setServerClientId(getString(Strings.googleServerClientId))
                    .setNonce(sv.c_2.d(32))
                    .build();
            // Create the Credential Manager request
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();

            // The callback runs on a new single-thread executor, not the main thread, so both
            // paths move to runOnUiThread before touching dialogs or starting Firebase work tied
            // to this activity.
            credentialManager.getCredentialAsync(
                    this,
                    request,
                    new CancellationSignal(),
                    Executors.newSingleThreadExecutor(),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            dispatchResult(result);
                        }

                        @Override
                        public void onError(GetCredentialException exception) {
                            dispatchError(exception);
                        }

                        private void handleCredentialResponse(GetCredentialResponse result) {
                            handleCredential(result.getCredential());
                        }

                        private void handleErrorMessage(String errorMessage) {
                            if (errorMessage != null && !errorMessage.isEmpty()) {
                                // The two known cancellation messages only hide the progress
                                // dialog, so cancelling shows no error. Any other text goes to
                                // handleAuthError through onSignInFailure, and a null or empty
                                // message shows the unknownError toast.
                                if (errorMessage.equalsIgnoreCase("activity is cancelled by the user") ||
                                        errorMessage.equalsIgnoreCase("user cancelled the selector")) {
                                    hideProgressDialog();
                                } else {
                                    onSignInFailure(errorMessage);
                                }
                            } else {
                                onSignInFailure(null);
                            }
                        }

                        public void dispatchResult(GetCredentialResponse result) {
                            runOnUiThread(() -> handleCredentialResponse(result));
                        }

                        public void dispatchError(GetCredentialException exception) {
                            String errorMessage = exception.getMessage();
                            runOnUiThread(() -> handleErrorMessage(errorMessage));
                        }
                    });
        }
    }

    /**
     * Only starts the login; the result arrives later through the callback registered in
     * registerFacebookCallback, once onActivityResult passes it to callbackManager.
     */
    public void startFacebookSignIn(final int start_type) {
        this.signInType = start_type;
        if (checkConnectionAndWarn()) return;
        showProgressDialog();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }

    private void handleFacebookToken(AccessToken token) {
        // The access token string becomes a Firebase credential and joins the shared credential
        // sign-in path.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        signInWithCredential(credential);
    }

    /**
     * The provider string from getProvider() picks code 3, 4 or 6. Any other provider signs in without
     * recording a provider code.
     */
    private void signInWithCredential(AuthCredential credential) {
        signInInProgress = true;
        recordUserCreationTime();

        // The listener is bound to this activity, so Firebase removes it when the activity stops.
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            switch (credential.getProvider()) {
                                case "google.com":
                                    recordSignInProvider(task.getResult(), 3);
                                    break;
                                case "facebook.com":
                                    recordSignInProvider(task.getResult(), 4);
                                    break;
                                case "playgames.google.com":
                                    recordSignInProvider(task.getResult(), 6);
                                    break;
                            }
                            // Every successful credential, including one from a provider not
                            // listed above, continues into resolveSignedInUser.
                            resolveSignedInUser(task.getResult(), false);
                        } else {
                            signInInProgress = false;
                            onSignInFailure(task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Accepts only the Google ID token custom credential type, whose ID token becomes a Firebase
     * Google credential without an access token. Any other credential falls through to
     * onSignInFailure(null), which shows the unknownError toast.
     */
    private void handleCredential(Credential credential) {
        if (credential instanceof CustomCredential) {
            // Create Google ID Token
            if (credential.getType().equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) {

                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                AuthCredential firebaseCredential =
                        GoogleAuthProvider.getCredential(googleIdTokenCredential.getIdToken(), null);
                signInWithCredential(firebaseCredential);
                return;
            }
        }

        // Catch any unrecognized credential type here.
        onSignInFailure(null);
    }

    /**
     * Common failure exit for the provider flows: clears the flag and passes empty email and
     * password, so dialogs reached from handleAuthError carry empty strings.
     */
    private void onSignInFailure(String message) {
        signInInProgress = false;
        handleAuthError(message, "", "");
    }

    /**
     * Offline it only shows a dialog and changes no state. Otherwise it acts only when getCurrentUser() is
     * non-null and isAnonymous() is false.
     */
    public void signOutFirebase(final boolean isAccountDelete) {
        if (AppUtils.getConnectionType(this) == 0) {
            AlertDialogHelper dialog = new AlertDialogHelper();
            dialog.showMessage(this, getString(Strings.noConnectionTitle), getString(Strings.noConnectionMessage));
        } else {
            recordUserCreationTime();
            if (firebaseAuth != null && firebaseAuth.getCurrentUser() != null
                    && !firebaseAuth.getCurrentUser().isAnonymous()) {
                // Firebase sign-out happens first. Local data is wiped only in the onResult
                // callback of the credential clear, so the wipe needs credentialManager to be
                // non-null and the clear to succeed.
                firebaseAuth.signOut();

                if (credentialManager != null) {
                    ClearCredentialStateRequest req = new ClearCredentialStateRequest();
                    credentialManager.clearCredentialStateAsync(
                            req,
                            new CancellationSignal(),
                            Executors.newSingleThreadExecutor(),
                            new CredentialManagerCallback<Void, ClearCredentialException>() {
                                @Override
                                public void onResult(Void result) {
                                    // onResult runs on the background executor, so
                                    // resetAfterLogout and clearUserData start off the main
                                    // thread; clearUserData posts its recreate through
                                    // runOnUiThread, which that thread requires.
                                    resetAfterLogout(isAccountDelete);
                                }

                                @Override
                                public void onError(ClearCredentialException error) {
                                    // A failed clear leaves local data in place, since
                                    // handleClearResult has an empty body.
                                    handleClearResult(error);
                                }

                                private void handleClearResult(ClearCredentialException error) {
                                }
                            }
                    );
                }
            }
        }
    }


    /**
     * The stored key is the encoded uid, or the literal "NULL" when getCurrentUser() is null. completeSignIn
     * compares it with the next signed-in uid. The flag is set after signOutFirebase returns,
     * which can be before its asynchronous reset runs.
     */
    public void markUserRegistered() {
        if (isUserSignedIn()) {
            String userKey = "NULL";

            if (firebaseAuth != null && firebaseAuth.getCurrentUser() != null) {
                userKey = AppUtils.encodeUserId(firebaseAuth.getCurrentUser().getUid());
            }

            AppPreferences.setRegisteredUserKey(AuthActivity.this, userKey);
            signOutFirebase(false);
            pendingAccountCheck = true;
            // ProfileEvent(7) carries a null email here, unlike the posts from the provider
            // dialogs, which carry the address.
            EventBus.getDefault().post(new ProfileEvent(7, null));
        }
    }

    /**
     * Returns the object from getCurrentUser() only when isAnonymous() is false, otherwise null.
     * With getCurrentUser() null and a stored database name other than "languages_user_data.db", it
     * also wipes local user data through clearUserData(false).
     */
    public FirebaseUser getCurrentUser() {
        FirebaseUser user = null;
        recordUserCreationTime();
        if (firebaseAuth != null) {
            if (firebaseAuth.getCurrentUser() != null) {
                if (!firebaseAuth.getCurrentUser().isAnonymous()) {
                    user = firebaseAuth.getCurrentUser();
                }
            } else {
                String lastUserDB = AppPreferences.getUserDatabaseName(this);
                if (!lastUserDB.equalsIgnoreCase("languages_user_data.db")) {
                    clearUserData(false);
                }
            }
        }
        return user;
    }

    /**
     * Logs the active course, clears the stored login state, then runs uploadProgressData before
     * posting EventMessage 9 and then 8. clearUserData calls it after the three progress tables
     * and the user id have been reset.
     */
    private void performLogout() {
        int courses = new UserSettings(AuthActivity.this).getActiveCourse();
        CrashReporter.getInstance().log("fewfwfew", "logout course: " + courses);
        AppUtils.clearLoginState(AuthActivity.this);
        uploadProgressData();
        EventBus.getDefault().post(new EventMessage(9));
        EventBus.getDefault().post(new EventMessage(8));
    }

    /**
     * Assigns firebaseAuth through recordUserCreationTime when needed, then treats an anonymous
     * Firebase user the same as no user.
     */
    public boolean isUserSignedIn() {
        if (firebaseAuth == null) {
            recordUserCreationTime();
        }

        return firebaseAuth.getCurrentUser() != null && !firebaseAuth.getCurrentUser().isAnonymous();
    }

    /**
     * A failure in CredentialManager.create is swallowed and leaves credentialManager null.
     */
    private void initCredentialManager() {
        try {
            credentialManager = CredentialManager.create(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancellation through onCancel() only hides the progress dialog; errors go to onSignInFailure.
     */
    private void registerFacebookCallback() {
        try {
            callbackManager =
                    CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // A success without a result or an access token is ignored.
                    if (loginResult != null && loginResult.getAccessToken() != null) {
                        handleFacebookToken(loginResult.getAccessToken());
                    }
                }

                @Override
                public void onCancel() {
                    hideProgressDialog();
                }

                @Override
                public void onError(FacebookException exception) {
                    onSignInFailure(exception.getMessage());
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores a display name and the provider code after a successful sign-in. Codes follow the
     * callers: 1 microsoft.com, 2 yahoo.com, 3 Google and custom token, 4 Facebook, 5 email, 6
     * Play Games, 7 apple.com. Each case tries fields in order until one is non-empty; for
     * example, a code-1 user with no display name but an email stores the email. An exception,
     * such as a null getAdditionalUserInfo, is swallowed and keeps whatever was found before it.
     */
    public void recordSignInProvider(AuthResult authResult, int providerCode) {
        if (authResult == null || authResult.getUser() == null) return;
        String storeUserDisplayName = null;
        try {
            switch (providerCode) {
                case 1:
                    storeUserDisplayName = authResult.getUser().getDisplayName();
                    if (storeUserDisplayName == null || storeUserDisplayName.isEmpty()) {
                        storeUserDisplayName = authResult.getUser().getEmail();
                    }

                    if (storeUserDisplayName == null || storeUserDisplayName.isEmpty()) {
                        storeUserDisplayName = (String) authResult.getAdditionalUserInfo().getProfile().get("displayName");
                    }

                    if (storeUserDisplayName == null || storeUserDisplayName.isEmpty()) {
                        storeUserDisplayName = (String) authResult.getAdditionalUserInfo().getProfile().get("userPrincipalName");
                    }
                    break;
                case 2:
                    storeUserDisplayName = (String) authResult.getAdditionalUserInfo().getProfile().get("name");
                    if (storeUserDisplayName == null || storeUserDisplayName.isEmpty()) {
                        storeUserDisplayName = authResult.getUser().getEmail();
                    }
                    break;
                case 3:
                case 5:
                case 6:
                    storeUserDisplayName = authResult.getUser().getDisplayName();
                    break;
                case 4:
                    storeUserDisplayName = authResult.getUser().getDisplayName();
                    if (storeUserDisplayName == null || storeUserDisplayName.isEmpty()) {
                        storeUserDisplayName = authResult.getUser().getEmail();
                    }
                    break;
                case 7:
                    storeUserDisplayName = authResult.getUser().getDisplayName();
                    if (storeUserDisplayName == null || storeUserDisplayName.isEmpty()) {
                        storeUserDisplayName = (String) authResult.getAdditionalUserInfo().getProfile().get("name");
                    }
                    if (storeUserDisplayName == null || storeUserDisplayName.isEmpty()) {
                        storeUserDisplayName = authResult.getUser().getEmail();
                    }
                    break;
            }
        } catch (Exception ignored) {
        }

        // An empty result leaves the previously stored name in place, and the provider type is
        // saved in either case.
        if (storeUserDisplayName != null && !storeUserDisplayName.isEmpty()) {
            AppPreferences.setUserDisplayName(AuthActivity.this, storeUserDisplayName);
        }
        saveProviderType(authResult, providerCode);
    }

    /**
     * Codes outside 1–7 store no provider. Codes 3 and 5 also save getEmail() through
     * saveUserNameFromUser.
     */
    private void saveProviderType(AuthResult authResult, int providerCode) {
        switch (providerCode) {
            case 1:
                AppPreferences.setSignInProvider(AuthActivity.this, 1);
                break;
            case 2:
                AppPreferences.setSignInProvider(AuthActivity.this, 2);
                break;
            case 3:
                AppPreferences.setSignInProvider(AuthActivity.this, 3);
                saveUserNameFromUser(authResult);
                break;
            case 4:
                AppPreferences.setSignInProvider(AuthActivity.this, 4);
                break;
            case 5:
                AppPreferences.setSignInProvider(AuthActivity.this, 5);
                saveUserNameFromUser(authResult);
                break;
            case 6:
                AppPreferences.setSignInProvider(AuthActivity.this, 6);
                break;
            case 7:
                AppPreferences.setSignInProvider(AuthActivity.this, 7);
                break;
        }
    }

    /**
     * Only a non-null email is written, so a user without one keeps the address stored before.
     */
    private void saveUserNameFromUser(AuthResult authResult) {
        if (authResult != null && authResult.getUser() != null && authResult.getUser().getEmail() != null) {
            AppPreferences.setUserEmail(AuthActivity.this, authResult.getUser().getEmail());
        }
    }

    /**
     * Skipped once the activity is finishing; otherwise dismiss is called without checking whether
     * the dialog is showing.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && !isFinishing()) {
            CrashReporter.getInstance().log("fefrefe", "hide progress");
            progressDialog.dismiss();
        }
    }

    /**
     * Reuses one LoadingDialog per activity, so repeated calls show the same instance.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog();
        }
        progressDialog.show(this);
    }

    /**
     * True only for provider code 5 with getCurrentUser() non-null, isAnonymous() false and
     * isEmailVerified() false.
     */
    public boolean needsPostLoginSetup() {
        int state = AppPreferences.getSignInProvider(AuthActivity.this);
        return firebaseAuth != null && firebaseAuth.getCurrentUser() != null
                && !firebaseAuth.getCurrentUser().isAnonymous()
                && !firebaseAuth.getCurrentUser().isEmailVerified()
                && state == 5;
    }

    /**
     * When getUid() fails isValidUserId, the uid is re-read from the user_id claim. If that is missing
     * or invalid too, it is parsed from the raw token by parseUserIdFromToken. Every branch, including
     * the failure listener, still calls completeSignIn, with getUid() as the last fallback.
     */
    public void resolveSignedInUser(AuthResult result, final boolean fromCustomLink) {
        // Cleared at once, and with a null result or a null user nothing else happens.
        signInInProgress = false;
        if (result != null) {
            if (result.getUser() != null) {
                String uid = result.getUser().getUid();
                // Only a uid that fails isValidUserId triggers the crash report and the token
                // round trip; a valid uid goes straight to completeSignIn.
                if (!AppUtils.isValidUserId(uid)) {
                    CrashReporter.getInstance().recordException(new Throwable("Incorrect userId for user: " + result.getUser().getUid()));
                    // getIdToken(true) forces a fresh token, so its claims come from the server
                    // rather than from the cache.
                    result.getUser().getIdToken(true)
                            .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                @Override
                                public void onSuccess(GetTokenResult getTokenResult) {
                                    if (getTokenResult != null && getTokenResult.getToken() != null) {
                                        Map<String, Object> idTokenClaims = getTokenResult.getClaims();
                                        String tokenUID = null;
                                        // The claim is turned into text with String.valueOf, so a
                                        // non-string claim still becomes a string and a null value
                                        // becomes "null".
                                        if (idTokenClaims.containsKey("user_id")) {
                                            tokenUID = String.valueOf(idTokenClaims.get("user_id"));
                                        }
                                        if (AppUtils.isValidUserId(tokenUID)) {
                                            completeSignIn(result, tokenUID, fromCustomLink);
                                        } else {
                                            // Claims without a valid user_id fall back to decoding
                                            // the raw token; a null from parseUserIdFromToken
                                            // makes completeSignIn use getUid().
                                            tokenUID = parseUserIdFromToken(getTokenResult.getToken());
                                            completeSignIn(result, tokenUID, fromCustomLink);
                                        }
                                    } else {
                                        CrashReporter.getInstance().recordException(new Throwable("Null value for GetTokenResult"));
                                        completeSignIn(result, result.getUser().getUid(), fromCustomLink);
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            CrashReporter.getInstance().recordException(new Throwable("onFailure for GetTokenResult. error: " + e.getMessage()));
                            completeSignIn(result, result.getUser().getUid(), fromCustomLink);
                        }
                    });
                } else {
                    completeSignIn(result, uid, fromCustomLink);
                }
            }
        }
    }

    /**
     * The identity uses useruid, falling back to getUid() when useruid is null.
     */
    private void completeSignIn(AuthResult result, String useruid, final boolean fromCustomLink) {
        if (result != null) {
            if (result.getUser() != null) {
                setUserIdentity(useruid != null ? useruid : result.getUser().getUid());
                if (result.getUser().getMetadata() != null && !result.getUser().isAnonymous()) {
                    long userCreationDate = result.getUser().getMetadata().getCreationTimestamp();

                    if (userCreationDate > 0) {
                        // Creation time is keyed by useruid, which differs from getUid() when
                        // resolveSignedInUser had to correct it.
                        AppPreferences.setUserCreationTime(AuthActivity.this, useruid, userCreationDate);
                    }
                }
            }

            // Task 52 is scheduled here and again at the end of runSignInJob.
            new WorkScheduler().scheduleTask(AuthActivity.this, 52);

            // A null getAdditionalUserInfo() counts as not new.
            boolean isNewUser = (result.getAdditionalUserInfo() != null && result.getAdditionalUserInfo().isNewUser());
            // Session preparation and the content check run before the connection test, so they
            // also happen offline; the downloader is given the full-access status of the selected
            // language.
            AppUtils.prepareUserSession(AuthActivity.this);
            ContentDownloader contentDownloaderService = ContentDownloader.getInstance(AuthActivity.this, SubscriptionDatabase.getInstance(AuthActivity.this).hasFullAccess(AppUtils.getSelectedLanguageId(AuthActivity.this)));
            contentDownloaderService.checkContent(AuthActivity.this);
            // Offline, the sync job is skipped: the dialog is hidden and either the completion
            // listener or ProfileEvent(2, 0) reports the result.
            if (AppUtils.getConnectionType(AuthActivity.this) == 0) {
                hideProgressDialog();
                if (fromCustomLink) {
                    if (listenerHolder != null && listenerHolder.listener != null) {
                        listenerHolder.listener.onSignInComplete();
                    }
                } else {
                    EventBus.getDefault().post(new ProfileEvent(2, 0));
                }
            } else {
                // pendingAccountCheck is static, so it outlives this activity instance. When
                // markUserRegistered set it and the stored key equals this user's encoded uid, the
                // user chooses: Confirm continues into the sync job, and Cancel deletes the
                // account through saveUserToDatabase.
                if (pendingAccountCheck && AppPreferences.getRegisteredUserKey(AuthActivity.this).equals(AppUtils.encodeUserId(result.getUser().getUid()))) {
                    pendingAccountCheck = false;
                    ConfirmDialog dialog = new ConfirmDialog(AuthActivity.this);
                    dialog.show(getString(Strings.registeredAccountTitle),
                            getString(Strings.registeredAccountMessage),
                            getString(Strings.registeredAccountConfirm),
                            getString(Strings.registeredAccountCancel), true);
                    dialog.setListener(new ConfirmDialog.Listener() {
                        @Override
                        public boolean onConfirm() {
                            runSignInJob(isNewUser, fromCustomLink);
                            return false;
                        }

                        @Override
                        public boolean onCancel() {
                            saveUserToDatabase(result);
                            return false;
                        }
                    });
                } else {
                    // Any other case clears the flag, so a later sign-in is not compared with the
                    // stored key again.
                    pendingAccountCheck = false;
                    runSignInJob(isNewUser, fromCustomLink);
                }
            }
        } else {
            // A null result skips identity and sync and reports completion the same way as the
            // offline path.
            if (fromCustomLink) {
                if (listenerHolder != null && listenerHolder.listener != null) {
                    listenerHolder.listener.onSignInComplete();
                }
            } else {
                EventBus.getDefault().post(new ProfileEvent(2, 0));
            }
        }
    }

    /**
     * The resolved uid goes to preferences, analytics and crash reporting, so all three record the
     * same id.
     */
    private void setUserIdentity(String uid) {
        AppPreferences.setUserId(this, uid);
        ensureAnalytics();
        analytics.setUserId(uid);
        CrashReporter.getInstance().setUserId(uid);
    }

    /**
     * Skipped while finishing. CreateAccountPromptListener receives startSyncAfterMerge and
     * handles both buttons of the merge-progress dialog.
     */
    private void showCreateAccountPrompt(final boolean startSyncAfterMerge) {
        if (isFinishing()) return;
        ConfirmDialog dialog = new ConfirmDialog(AuthActivity.this);
        dialog.show(
                getResources().getString(Strings.mergeProgressTitle),
                getResources().getString(Strings.mergeProgressMessage),
                getResources().getString(Strings.mergeProgressConfirm),
                getResources().getString(Strings.mergeProgressCancel), true);
        dialog.setListener(new CreateAccountPromptListener(AuthActivity.this, startSyncAfterMerge));
    }

    /**
     * completeSignIn's isNewUser arrives as forceAdRefresh and goes to job.start with signInType;
     * doCompleteListener chooses how onEnd reports completion.
     */
    private void runSignInJob(boolean forceAdRefresh, final boolean doCompleteListener) {
        logLoginEvent();
        EventBus.getDefault().post(new EventMessage(22));
        SignInSyncJob job = new SignInSyncJob();
        job.setListener(new SyncTask.OnEndListener() {
            @Override
            public boolean onEnd(boolean success) {
                // Only start type 4 triggers the referral reward request in restoreBackup.
                if (signInType == 4) {
                    restoreBackup();
                }
                WorkScheduler wTimer = new WorkScheduler();
                // Resets task 12 to time 0, as clearUserData does with setTaskTime(this, 12, 0).
                wTimer.setTaskTime(AuthActivity.this, 12, 0L);
                // After the job ends, database instances are reset, the refresh state is set to 0
                // and the sync state to 2, the same resets that resetAfterLogout and clearUserData
                // apply.
                DatabaseManager.reset(AuthActivity.this);
                SubscriptionDatabase userDB = SubscriptionDatabase.getInstance(AuthActivity.this);
                userDB.setRefreshState(0);
                SyncStateManager.getInstance(getApplicationContext()).setState(2);
                hideProgressDialog();
                if (doCompleteListener) {
                    if (listenerHolder != null && listenerHolder.listener != null) {
                        listenerHolder.listener.onSignInComplete();
                    }
                } else {
                    // Without a completion listener, success is reported as 1 and failure as 0 in
                    // ProfileEvent(2, …).
                    EventBus.getDefault().post(new ProfileEvent(2, (success ? 1 : 0)));
                }

                EventBus.getDefault().post(new EventMessage(8));
                EventBus.getDefault().post(new EventMessage(9));

                // Install referrer tracking runs at the end of every finished sync job.
                InstallReferrerTracker tracker = new InstallReferrerTracker();
                tracker.trackInstallReferrer(AuthActivity.this);
                return false;
            }
        });
        job.start(AuthActivity.this, forceAdRefresh, signInType);
        WorkScheduler timer = new WorkScheduler();
        timer.scheduleTask(AuthActivity.this, 52);
    }

    /**
     * Removes v1/users/<id> from the realtime database, then deletes the Firebase user once that
     * removal completes, whether it succeeded or not. Only after the delete completes does it sign
     * out, hide the progress dialog, post ProfileEvent(8) and show the account-deleted message.
     */
    private void saveUserToDatabase(final AuthResult result) {
        if (result.getUser() != null) {
            FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(this, result.getUser())).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    result.getUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                            signOutFirebase(false);
                            hideProgressDialog();

                            EventBus.getDefault().post(new ProfileEvent(8));

                            AlertDialogHelper dialog = new AlertDialogHelper();
                            dialog.showMessage(AuthActivity.this, getString(Strings.accountDeletedTitle), getString(Strings.accountDeletedMessage));

                        }
                    });
                }
            });
        }

        // Runs right away, before either asynchronous step finishes, and also when getUser() is
        // null.
        resetAnalyticsData();
    }

    private void resetAnalyticsData() {
        ensureAnalytics();
        analytics.resetAnalyticsData();
    }

    /**
     * Needs firebaseAuth assigned by an earlier entry point. Success records provider 3 and
     * resolves with fromCustomLink true, so completion goes to the CompletionListener rather than
     * to ProfileEvent(2, …).
     */
    public void signInWithCustomToken(String idToken) {
        firebaseAuth.signInWithCustomToken(idToken).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    recordSignInProvider(task.getResult(), 3);
                    resolveSignedInUser(task.getResult(), true);
                } else {
                    signInInProgress = false;
                    onSignInFailure(task.getException().getMessage());
                }
            }
        });
    }

    public void openDashboardDelayed() {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread; after 1000 ms it only logs app_dashboard.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ensureAnalytics();
                analytics.logEvent("app_dashboard", null);
            }
        }, 1000);
    }

    /**
     * Returns true when offline (connection type 0) after showing the no-connection dialog;
     * callers return at once in that case.
     */
    private boolean checkConnectionAndWarn() {
        if (AppUtils.getConnectionType(this) == 0) {
            AlertDialogHelper dialog = new AlertDialogHelper();
            dialog.showMessage(this, getResources().getString(Strings.noConnectionTitle), getResources().getString(Strings.noConnectionMessage));
            return true;
        }
        return false;
    }

    private void recreateAfterDelay() {
        // Posts recreate 100 ms later through a Handler on the calling thread's Looper.
        new Handler().postDelayed(this::recreate, 100);
    }

    /**
     * Runs from the credential-clear callback after sign-out: wipes local data, then sets the
     * subscription refresh state to 0 and the sync state to 2.
     */
    private void resetAfterLogout(boolean isAccountDelete) {
        clearUserData(isAccountDelete);
        SubscriptionDatabase userDB = SubscriptionDatabase.getInstance(AuthActivity.this);
        userDB.setRefreshState(0);
        SyncStateManager.getInstance(getApplicationContext()).setState(2);
    }

    /**
     * performLogout runs only after the progress tables, the user id and the default database have
     * been reset, and before AppPreferences.clearAccountData.
     */
    private void clearUserData(boolean isAccountDelete) {
        WordsDatabase wordsDB = WordsDatabase.getInstance(this);
        wordsDB.clearUserProgress();
        AlphabetDatabase alphabetDB = AlphabetDatabase.getInstance(this);
        alphabetDB.clearUserProgress();
        PhrasesDatabase phrasesDB = PhrasesDatabase.getInstance(this);
        phrasesDB.clearUserProgress();
        AppPreferences.setUserId(this, null);
        AppPreferences.setUserDatabaseName(this, "languages_user_data");
        AppPreferences.setDefaultDatabase(this, true);


        AppPreferences.setAccountState(this, 0);
        performLogout();
        AppPreferences.clearAccountData(AuthActivity.this);
        // Courses 1, 2 and 3 each get a CourseUpdateEvent with 105 and true.
        EventBus.getDefault().post(new CourseUpdateEvent(1, 105, true));
        EventBus.getDefault().post(new CourseUpdateEvent(2, 105, true));
        EventBus.getDefault().post(new CourseUpdateEvent(3, 105, true));
        //Clean user info
        AppPreferences.setUserDisplayName(this, "");
        AppPreferences.setUserPhotoUrl(this, "");

        // Both avatar files are deleted only if they exist; the result of delete is not checked.
        File avatar = new File(this.getFilesDir().getAbsolutePath() + "/" + "avatar.jpg");
        if (avatar.exists()) {
            avatar.delete();
        }
        File bigAvatar = new File(this.getFilesDir().getAbsolutePath() + "/" + "big.png");
        if (bigAvatar.exists()) {
            bigAvatar.delete();
        }

        AppPreferences.setUserEmail(this, "");
        EventBus.getDefault().post(new ProfileEvent(4));
        EventBus.getDefault().post(new ProfileEvent(6));
        EventBus.getDefault().post(new EventMessage(39));
        DatabaseManager.reset(this);
        SubscriptionDatabase.getInstance(this);
        // All scheduled work is cancelled here, and task 12's time is set to 0 further down.
        new WorkScheduler().cancelAll(this);

        AppPreferences.resetUserSettings(this);
        AppPreferences.setProfileSynced(this, false);
        WordsDatabase.getInstance(this);

        new WorkScheduler().setTaskTime(this, 12, 0);
        EventBus.getDefault().post(new EventMessage(25));

        // An account deletion skips the recreate; a normal logout recreates the activity 100 ms
        // later from the UI thread.
        if (!isAccountDelete) {
            runOnUiThread(this::recreateAfterDelay);
        }
    }

    /**
     * Replaces any earlier listener, since the holder keeps only one.
     */
    public void setCompletionListener(CompletionListener completeListener) {
        ensureListenerHolder().listener = completeListener;
    }

    /**
     * Creates the holder lazily, so setCompletionListener can be called before any sign-in starts.
     */
    public ListenerHolder ensureListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        }
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    /**
     * Mutable box for the single CompletionListener that completeSignIn and runSignInJob read.
     */
    public static class ListenerHolder {
        public CompletionListener listener;
    }

    /**
     * Codes 4, 5, 7 and 8 send the verification email, without the status and verified-flag checks
     * in signInWithEmailAndPassword. A failed server check sends it anyway. An existing account
     * opens the dialog with a null password.
     */
    public void startEmailLinkSignIn(final String email) {
        if (checkConnectionAndWarn()) return;
        showProgressDialog();

        // A null or empty email gives the empty-email dialog, and then the format is checked, so
        // only a well-formed address reaches the server check.
        if (email == null || email.isEmpty()) {
            showErrorDialog(getString(Strings.emptyEmailTitle), getString(Strings.emptyEmailMessage));
        } else {
            if (!AppUtils.isValidEmail(email)) {
                showErrorDialog(getString(Strings.invalidEmailTitle), getString(Strings.invalidEmailMessage));
            } else {
                AppUtils.checkUserAuth(AuthActivity.this, email, new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        AuthCheckResult result = AppUtils.parseAuthCheckResult(response);
                        int user_auth = result.getAuthCode();
                        if (user_auth == 4 || user_auth == 5 || user_auth == 7 || user_auth == 8) {
                            sendVerificationEmail(email);
                        } else if (!result.getEmail().isEmpty()) {
                            showAccountExistsDialog(result.getEmail(), null);
                        } else {
                            showErrorDialog(getString(Strings.invalidEmailTitle), getString(Strings.invalidEmailMessage));
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sendVerificationEmail(email);
                    }
                });
            }
        }
    }

    /**
     * Signs in an existing email and password account. Unlike the registration path there is no
     * server check and no length rule: after the empty and format checks, Firebase decides.
     */
    public void signInWithEmailPassword(int start_type, String email, String password) {
        this.signInType = start_type;
        signInInProgress = true;

        recordUserCreationTime();

        if (checkConnectionAndWarn()) return;
        showProgressDialog();

        // Only both fields empty gives the empty-credentials dialog; with one field empty, that
        // field gets its own message below, the email being checked first.
        if ((email == null || email.isEmpty()) && (password == null || password.isEmpty())) {
            showErrorDialog(getString(Strings.emptyCredentialsTitle), getString(Strings.emptyCredentialsMessage));
            return;
        }

        // Check for a valid email address.
        if (email == null || email.isEmpty()) {
            showErrorDialog(getString(Strings.emptyEmailTitle), getString(Strings.emptyEmailMessage));
        } else if (!AppUtils.isValidEmail(email)) {
            showErrorDialog(getString(Strings.invalidEmailTitle), getString(Strings.invalidEmailMessage));
        } else if (password == null || password.isEmpty()) {
            showErrorDialog(getString(Strings.emptyPasswordTitle), getString(Strings.emptyPasswordMessage));
        } else {
            firebaseAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(AuthActivity.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Provider 5 marks an email account, and needsPostLoginSetup later
                                // reads this code.
                                recordSignInProvider(task.getResult(), 5);
                                resolveSignedInUser(task.getResult(), false);
                            } else {
                                handleAuthError(task.getException().getMessage(), email, password);
                            }
                        }
                    });
        }
    }

    /**
     * Assigns firebaseAuth directly rather than through recordUserCreationTime, so no creation
     * time is stored on this path. Requests the email and name scopes and records provider 7.
     */
    public void startAppleSignIn(final int start_type) {
        this.signInType = start_type;
        signInInProgress = true;
        if (checkConnectionAndWarn()) return;
        showProgressDialog();

        OAuthProvider.Builder provider =
                OAuthProvider.newBuilder("apple.com");
        provider.setScopes(new ArrayList<String>() {{
            add("email");
            add("name");
        }});

        firebaseAuth = FirebaseAuth.getInstance();
        // Finish any pending result
        Task<AuthResult> task =
                firebaseAuth.getPendingAuthResult();
        if (task != null) {
            // There's something already here! Finish the sign-in for your user.
            task.addOnSuccessListener(
                            authResult -> {
                                recordSignInProvider(authResult, 7);
                                resolveSignedInUser(authResult, false);
                            })
                    .addOnFailureListener(
                            e -> onSignInFailure(e.getMessage()));

        } else {
            // Use the OAuth provider to start the sign-in flow
            firebaseAuth
                    .startActivityForSignInWithProvider(/*activity=*/ this, /*provider=*/ provider.build())
                    .addOnSuccessListener(
                            authResult -> {
                                recordSignInProvider(authResult, 7);
                                resolveSignedInUser(authResult, false);
                            })
                    .addOnFailureListener(
                            e -> onSignInFailure(e.getMessage()));
        }
    }

    /**
     * Retry runs signInWithEmailAndPassword, the registration path with the server check, not
     * signInWithEmailPassword.
     */
    private void showRetrySignInDialog(String email, String password) {
        hideProgressDialog();
        ConfirmDialog dialog = new ConfirmDialog(AuthActivity.this);
        dialog.show(getResources().getString(Strings.accountUnavailableTitle), getResources().getString(Strings.accountUnavailableMessage),
                getResources().getString(Strings.retry),
                getResources().getString(Strings.close), false);
        dialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public boolean onCancel() {
                // Close
                return false;
            }

            @Override
            public boolean onConfirm() {
                signInWithEmailAndPassword(email, password);
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super handles the result first; the Facebook CallbackManager then receives it when
        // present, and any exception it throws is swallowed.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the first auth fragment found, checked in this order: forgot password, sign
        // in, register, and the key is consumed. With none present the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment forgotPasswordFragment = fragmentManager.findFragmentByTag("performance_password_forgot_fragment_tag");
            if (forgotPasswordFragment != null) {
                AppUtils.closeFragment(this, forgotPasswordFragment);
                return true;
            }

            Fragment signInFragment = fragmentManager.findFragmentByTag("performance_sign_in_fragment_tag");
            if (signInFragment != null) {
                AppUtils.closeFragment(this, signInFragment);
                return true;
            }

            Fragment registerFragment = fragmentManager.findFragmentByTag("performance_register_fragment_tag");
            if (registerFragment != null) {
                AppUtils.closeFragment(this, registerFragment);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On every resume, reload() is called on getCurrentUser() for a signed-in user for whom
     * needsPostLoginSetup holds.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isUserSignedIn()) {
            if (needsPostLoginSetup()) {
                if (firebaseAuth != null && firebaseAuth.getCurrentUser() != null) {
                    // reload refreshes the cached user, including isEmailVerified, which
                    // needsPostLoginSetup reads on the next check.
                    firebaseAuth.getCurrentUser().reload();
                }
            }
        }
    }

    /**
     * Validates the email, then posts to the reset endpoint through sendPasswordResetRequest; its
     * error path hides the progress dialog, and PasswordResetListener handles the reply.
     */
    public void resetPassword(final String email) {
        recordUserCreationTime();
        if (checkConnectionAndWarn()) return;

        showProgressDialog();
        // Check for a valid email address.
        if (email == null || email.isEmpty()) {
            showErrorDialog(getString(Strings.emptyEmailTitle), getString(Strings.emptyEmailMessage));
        } else {
            if (!AppUtils.isValidEmail(email)) {
                showErrorDialog(getString(Strings.invalidEmailTitle), getString(Strings.invalidEmailMessage));
            } else {
                sendPasswordResetRequest(email);
            }
        }
    }

    /**
     * Runs only when ReferralManager reports a referral: it requests the reward with the stored
     * referral code and account email, and posts EventMessage(17) when the success callback fires.
     * The callback is set after the request has been sent.
     */
    public void restoreBackup() {
        ReferralManager referralDataClass = new ReferralManager();
        if (referralDataClass.isReferAvailable(this)) {
            String referralCode = referralDataClass.getReferralStatus(this);
            AccountDetails accountDetails = new AccountDetails();
            final String email = accountDetails.getEmail(this);
            referralDataClass.requestReferralReward(this, referralCode, email);
            referralDataClass.setSuccessListener(new ReferralManager.SuccessCallback() {
                @Override
                public void onSuccess() {
                    EventBus.getDefault().post(new EventMessage(17));
                }
            });
        }
    }

    /**
     * commit schedules the fragment removal, so it runs after this method returns; ProfileEvent(3,
     * email) is posted whether or not the fragment was found.
     */
    void dismissPasswordResetFragment(String email) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment forgotPasswordFragment = fragmentManager.findFragmentByTag("first_start_up_password_reset_fragment");
        if (forgotPasswordFragment != null) {
            fragmentManager.beginTransaction().remove(forgotPasswordFragment).commit();
        }
        EventBus.getDefault().post(new ProfileEvent(3, email));
    }

    // Shows the outcome for a server response code; requestType picks the message for code "100".
    void showServerResponse(Context context, String code, int requestType) {
        // Codes are compared with equalsIgnoreCase. For "100", type 1 posts ProfileEvent(2) and
        // runs the sign-in job with forceAdRefresh true when the dialog closes; type 2 posts
        // ProfileEvent(2, 0) on close only when signInType is 2; type 3 only shows its message;
        // any other type shows nothing.
        if (code.equalsIgnoreCase("100")) {
            AlertDialogHelper dialog = new AlertDialogHelper();
            if (requestType == 1) {
                EventBus.getDefault().post(new ProfileEvent(2));
                dialog.showMessage(context, context.getResources().getString(Strings.responseType1Title), getResources().getString(Strings.responseType1Message));
                dialog.setOnCloseListener(new AlertDialogHelper.OnCloseListener() {
                    @Override
                    public void onClose() {
                        runSignInJob(true, false);
                    }
                });
            } else if (requestType == 2) {
                dialog.showMessage(context, context.getResources().getString(Strings.responseType2Title), getResources().getString(Strings.responseType2Message));
                dialog.setOnCloseListener(new AlertDialogHelper.OnCloseListener() {
                    @Override
                    public void onClose() {
                        if (signInType == 2) {
                            EventBus.getDefault().post(new ProfileEvent(2, 0));
                        }
                    }
                });
            } else if (requestType == 3) {
                dialog.showMessage(context, context.getResources().getString(Strings.responseType3Title), getResources().getString(Strings.responseType3Message));
            }
        } else if (code.equalsIgnoreCase("101")) {
            // Codes 101, 103, 105 and 106 each get their own toast, and any other code shows
            // requestFailed.
            AppUtils.showErrorToast(context, context.getResources().getString(Strings.responseError101));
        } else if (code.equalsIgnoreCase("103")) {
            AppUtils.showErrorToast(context, context.getResources().getString(Strings.responseError103));
        } else if (code.equalsIgnoreCase("105")) {
            AppUtils.showErrorToast(context, context.getResources().getString(Strings.responseError105));
        } else if (code.equalsIgnoreCase("106")) {
            AppUtils.showErrorToast(context, context.getResources().getString(Strings.responseError106));
        } else {
            AppUtils.showErrorToast(context, context.getResources().getString(Strings.requestFailed));
        }
    }

    /**
     * userId holds the selected language id. In courses 2 and 3, items in state 2 move to state 5
     * at the last session's level when their level zip exists or isMissingPresentationImages returns
     * true. Exceptions in this marking are reported and do not stop the sync check below.
     */
    public void uploadProgressData() {
        final int userId = AppUtils.getSelectedLanguageId(this);

        SubscriptionDatabase userSettings = SubscriptionDatabase.getInstance(this);

        // Full access for the selected language becomes forceSync, which is passed on to both the
        // sync check and the download queueing.
        boolean forceSync = userSettings.hasFullAccess(userId);

        try {
            LastSession lastSession = AppUtils.getLastSession(this, 2, userId);
            if (lastSession != null) {
                final int level = lastSession.getLevel();
                ProgressDatabase pDB = new ProgressDatabase(this);
                final ArrayList<ProgressDatabase.Item> items = pDB.getItems(userId, 2);

                for (ProgressDatabase.Item item : items) {
                    final int itemId = item.getId();

                    if (item.getState() == 2 && (AppUtils.isLevelZipDownloaded(this, userId, 2, itemId) || isMissingPresentationImages(this, userId, 2, itemId))) {
                        pDB.setState(userId, 2, level, itemId, 5);
                    }
                }
            }

            lastSession = AppUtils.getLastSession(this, 3, userId);
            if (lastSession != null) {
                final int level = lastSession.getLevel();
                ProgressDatabase pDB = new ProgressDatabase(this);
                final ArrayList<ProgressDatabase.Item> items = pDB.getItems(userId, 3);
                for (ProgressDatabase.Item item : items) {
                    final int itemId = item.getId();

                    if (item.getState() == 2 && (AppUtils.isLevelZipDownloaded(this, userId, 3, itemId) || isMissingPresentationImages(this, userId, 3, itemId))) {
                        pDB.setState(userId, 3, level, itemId, 5);
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.getInstance().recordException(e);
        }

        // Offline, only the local state marking above takes place.
        if (AppUtils.getConnectionType(this) == 0) return;//no connection

        if (shouldSyncProgress(forceSync)) {
            // Connection type 1 asks the user first through showCreateAccountPrompt, and any other
            // non-zero type syncs at once. The prompt goes through runOnUiThread because this
            // method is also reached from the credential-clear callback's background thread.
            if (AppUtils.getConnectionType(this) == 1) {
                runOnUiThread(() -> showCreateAccountPrompt(forceSync));
            } else {
                syncLanguageData(forceSync);
            }
        }
    }

    /**
     * Samples up to three image ids at random from the given level's groups and presentations,
     * leaving out excluded ones, and looks for each one's zip under ImagesDirectory. The result is
     * false only when exactly three zips exist: two of three cached, fewer rows returned, or a
     * null cursor all give true. Level 1 returns false without querying.
     */
    private boolean isMissingPresentationImages(Context activityRef, int languageID, int courseID, int currentLevel) {
        boolean needsUpdate = true;

        if (currentLevel == 1) {
            return false;
        }

        int totalCached = 0;
        // The ids are concatenated into the SQL as ints, and random() samples a different set on
        // each call, so two calls can disagree.
        String query = "Select ImageID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in " +
                "(Select GroupID from Groups where LevelID = " + currentLevel +
                " and GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + languageID + ")" +
                " order by random() limit 3) " +
                " and PresentationID not in (select ItemID from ExcludeID where LanguageID = " + languageID + ") " +
                "order by random() limit 3)";

        Cursor cursor = AppUtils.getCourseDatabase(activityRef, courseID).rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(0);
                    File mZip_PresentationImage = new File(activityRef.getFilesDir().getAbsolutePath() + "/" + "ImagesDirectory" + "/" + AppUtils.getImagePrefix(courseID) + id + ".zip");

                    if (mZip_PresentationImage.exists()) {
                        totalCached++;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();

            if (totalCached == 3) {
                needsUpdate = false;
            }
        }

        return needsUpdate;
    }

    /**
     * False for a non-positive language id. Otherwise true when the first item of the last words
     * or phrases session is in state 5, or when the downloader has pending content; for example,
     * stateWords 2 and statePhrases 5 give true. Any exception while reading, such as an empty
     * item list, returns false even when content is pending.
     */
    public boolean shouldSyncProgress(boolean forceSync) {
        final int languageId = AppUtils.getSelectedLanguageId(this);
        final ProgressDatabase local_progress = new ProgressDatabase(this);
        boolean shouldSync = false;

        if (languageId > 0) {
            boolean needsMediaDownload = ContentDownloader.getInstance(this, forceSync).hasPendingContent();

            // -1 stands for no last session, so a course without one never triggers a sync.
            int stateWords = -1;
            int statePhrases = -1;
            try {
                LastSession wordsPresentation = AppUtils.getLastSession(this, 2, languageId);
                if (wordsPresentation != null) {
                    int level = wordsPresentation.getLevel();
                    int itemID = wordsPresentation.getItems().get(0).getId();
                    stateWords = local_progress.getState(languageId, 2, level, itemID, forceSync);
                    CrashReporter.getInstance().log("ferefrre", "stateWords: " + itemID + " " + stateWords);
                }

                LastSession phrasesPresentation = AppUtils.getLastSession(this, 3, languageId);
                if (phrasesPresentation != null) {
                    int level = phrasesPresentation.getLevel();
                    int itemID = phrasesPresentation.getItems().get(0).getId();
                    statePhrases = local_progress.getState(languageId, 3, level, itemID, forceSync);
                    CrashReporter.getInstance().log("ferefrre", "statePhrases: " + itemID + " " + statePhrases);
                }
            } catch (Exception e) {
                CrashReporter.getInstance().recordException(e);
                return false;
            }
            if (stateWords == 5 || statePhrases == 5 || needsMediaDownload) {
                shouldSync = true;
            }
        }
        return shouldSync;
    }

    /**
     * Clears the download queue, queues courses 2 then 3, and only then starts the queue with
     * false, so starting happens after both levels are added.
     */
    void syncLanguageData(boolean forceSync) {
        final ContentDownloader contentDownloaderService = ContentDownloader.getInstance(this, forceSync);

        contentDownloaderService.clearQueue();

        syncCourseProgress(2, forceSync);
        syncCourseProgress(3, forceSync);

        ContentDownloader.getInstance(this, forceSync).startQueue(false);
    }

    /**
     * Queues the last session's level for download when its first item is in state 5; a missing
     * session does nothing, and any exception is reported, not thrown.
     */
    private void syncCourseProgress(final Integer courseID, final boolean forceSync) {
        final int languageId = AppUtils.getSelectedLanguageId(this);
        final ProgressDatabase local_progress = new ProgressDatabase(this);

        LastSession lastSession = AppUtils.getLastSession(this, courseID, languageId);
        if (lastSession != null) {
            try {
                int level = lastSession.getLevel();
                int itemID = lastSession.getItems().get(0).getId();
                int state = local_progress.getState(languageId, courseID, level, itemID, forceSync);
                CrashReporter.getInstance().log("ferefrre", itemID + " " + state);
                if (state == 5) {
                    ContentDownloader.getInstance(this, forceSync).queueLevel(courseID, languageId, level, itemID);
                }
            } catch (Exception e) {
                CrashReporter.getInstance().recordException(e);
            }
        }
    }

    /**
     * Set through setCompletionListener and notified after custom-token sign-ins, on the offline
     * or null-result paths of those, and at the end of a sync job started with doCompleteListener
     * true.
     */
    public interface CompletionListener {

        void onSignInComplete();
    }
}
