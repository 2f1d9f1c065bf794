/*
 * Checks two repository behaviours under Robolectric. The first is how PrivacyRepositoryImpl
 * derives the EU purpose-consent flag from the tcf_mode config parameter and the stored
 * IABTCF_PurposeConsents string. The second is how SdkSessionRepositoryImpl, fed lifecycle events
 * by AppLifecycleObserver, counts sessions by time spent in the background. The privacy test
 * reuses one PrivacyDataSource across every sync, so each fetch's outcome shows up in canUseData.
 * The session test moves a private background timestamp back by reflection instead of waiting real
 * minutes.
 */
package io.adn.sdk.internal.data.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import io.adn.sdk.internal.data.api.local.PrivacyDataSource;
import io.adn.sdk.internal.data.api.local.SdkConfigDataSource;
import io.adn.sdk.internal.data.api.local.SharedPreferencesDataSource;
import io.adn.sdk.internal.domain.model.privacy.PrivacyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The privacy state by TCF mode, and sessions across background and foreground. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAndSessionTest {

    /**
     * The Robolectric application, whose default shared preferences file is where the consent
     * string is written before each fetch.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs one fetch against a fresh config. A null tcfMode leaves the parameter unset, so the
     * repository's default mode applies. The caller's PrivacyDataSource is passed in so its state
     * after the fetch can be checked.
     */
    private PrivacyInfo sync(String tcfMode, String purposeConsents, PrivacyDataSource source) {
        SdkConfigDataSource configs = new SdkConfigDataSource();
        if (tcfMode != null) configs.setParameter("tcf_mode", tcfMode);
        // The "<package>_preferences" name is the default shared preferences file. Passing null to
        // putString removes the key, which is how the missing-string case is built. commit writes
        // synchronously, so the value is in place before the fetch reads it.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("IABTCF_PurposeConsents", purposeConsents).commit();
        return new PrivacyRepositoryImpl(source, configs).fetchPrivacyInfo();
    }

    @Test
    public void privacyFollowsTcfMode() {
        PrivacyDataSource source = new PrivacyDataSource(app);
        assertFalse(source.canUseData()); // nothing synced yet

        // TCF read (the default mode): purpose 4's character decides, a missing one means consent.
        assertTrue(sync(null, "1111", source).getHasEUPurposeConsent());
        assertTrue(source.canUseData());
        // In "1110" the fourth character is '0', so purpose 4 is refused: the flag is false, the
        // raw string is kept, and canUseData turns false as well.
        PrivacyInfo refused = sync("enabled", "1110", source);
        assertFalse(refused.getHasEUPurposeConsent());
        assertEquals("1110", refused.getEuPurposeConsents());
        assertFalse(source.canUseData());
        // With the key removed there is no purpose 4 character, and the expected result is
        // consent.
        assertTrue(sync("enabled", null, source).getHasEUPurposeConsent());

        // Fixed answers ignore the stored strings.
        assertTrue(sync("disabled_with_consent", "0000", source).getHasEUPurposeConsent());
        assertTrue(source.canUseData());
        assertFalse(sync("disabled_without_consent", "1111", source).getHasEUPurposeConsent());
        assertFalse(source.canUseData());
        // The fixed mode drops the stored strings: the kept info has both strings null and both
        // flags false, although "1111" was stored.
        assertEquals(source.getPrivacyInfo(), new PrivacyInfo(null, null, false, false));
    }

    /** Moves the moment the app went to the background back by the given minutes. */
    private static void backgroundedMinutesAgo(SdkSessionRepositoryImpl sessions, int minutes) throws Exception {
        // The field is private, so it is opened by reflection; if it is renamed, getDeclaredField
        // throws NoSuchFieldException and the test fails.
        Field field = SdkSessionRepositoryImpl.class.getDeclaredField("appBackgroundDate");
        field.setAccessible(true);
        // The long literal keeps the product in long arithmetic; for example, 6 minutes puts the
        // timestamp 360000 ms in the past.
        field.set(sessions, System.currentTimeMillis() - minutes * 60_000L);
    }

    @Test
    public void newSessionOnlyAfterFiveMinutesInBackground() throws Exception {
        SdkSessionRepositoryImpl sessions = new SdkSessionRepositoryImpl(new SharedPreferencesDataSource(app));
        sessions.initializeInstallDateIfNeeded();
        // Starting a session before the observer is registered makes the count 1 once the activity
        // is set up.
        sessions.startNewSession();
        // The observer is registered on the application, so callbacks from the activity built next
        // reach the session repository.
        new AppLifecycleObserver(sessions).register(app);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, sessions.getSessionCount());

        activity.pause().stop();
        // The rewind comes after the stop, so the background date written on the stop is the one
        // moved back.
        backgroundedMinutesAgo(sessions, 4);
        activity.restart().resume();
        // Four minutes is under the threshold, so resuming continues the same session.
        assertEquals(1, sessions.getSessionCount());

        activity.pause().stop();
        backgroundedMinutesAgo(sessions, 6);
        activity.restart().resume();
        // Six minutes is past the threshold, so resuming starts a second session and its duration
        // restarts at 0.
        assertEquals(2, sessions.getSessionCount());
        assertEquals(0, sessions.getSessionDuration());

        // The counts are kept: a new repository (the next app run) reads them back.
        assertEquals(2, new SdkSessionRepositoryImpl(new SharedPreferencesDataSource(app)).getSessionCount());
    }
}
