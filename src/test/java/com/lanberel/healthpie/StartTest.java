/*
 * Launches the app the way the home screen would and checks which screen it opens next.
 * launcherIntent asks the package manager for the activity declared for the launcher, and
 * nextScreen reads the next intent the application started. The routing tests fill MTSettings and
 * MTProfiles first, so the stored language, credentials, overview flag and profile decide where
 * Host.start goes. deny answers a permission request with refusals in the same form the system
 * uses. The last test broadcasts a package replacement instead, then reads the upgrade flags it
 * leaves in settings.
 */
package com.lanberel.healthpie;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.lanberel.healthpie.loginRegistration.LoginRegistrationActivity;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.loginRegistration.SplashScreenActivity;
import com.lanberel.healthpie.model.MTKeyValuePreferences;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher activity that the manifest declares, and where it leads on a first run and for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Resolves MAIN plus LAUNCHER inside this package, so the test follows whatever the manifest
     * declares rather than a fixed class; with no launcher declared, resolveActivity gives null
     * and the next line throws.
     */
    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        return intent.setComponent(new ComponentName(app, launcher.activityInfo.name));
    }

    /**
     * Each call takes one started intent off the application shadow's pending list, so two calls
     * read two successive starts; it fails with a message when nothing was started.
     */
    static String nextScreen() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return next.getComponent().getClassName();
    }

    @Test
    public void launcherShowsTheSplashScreenAndAsksForPermissions() {
        // setup() runs create, start and resume, so the permission request made while starting is
        // already recorded when the checks below run.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcherIntent()).setup().get();
        assertEquals(SplashScreenActivity.class.getName(), launcherIntent().getComponent().getClassName());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_screen_progressbar).getVisibility());
        assertNotNull(shadowOf(splash).getLastRequestedPermission());

        // With the rationale flag true, a refusal is expected to leave the splash open and ask
        // again; turning the flag off models a refusal that cannot be asked again, after which the
        // splash must finish.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        deny(splash);
        assertFalse("a refusal asks again", splash.isFinishing());
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        deny(splash);
        assertTrue("refused for good, the splash closes instead of asking without end", splash.isFinishing());
    }

    /**
     * Builds a reply for the last recorded request, with one PERMISSION_DENIED for each requested
     * name; a request for two permissions gets a two-element array of denials.
     */
    static void deny(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied); // as the system's permission screen answers
        // dispatchRequestPermissionsResult is hidden on Activity, so it is called by reflection
        // with the request's own code; this reaches onRequestPermissionsResult the way a real
        // reply would.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    @Test
    public void firstRunAsksForTheAppLanguage() throws Exception {
        // Nothing is stored yet, so no preferred language is set.
        Host.start(launcherIntent());
        assertEquals(AppLanguageSelectionActivity.class.getName(), nextScreen());
    }

    @Test
    public void newUserWithALanguageGoesToSignIn() throws Exception {
        // A stored language moves past language selection, and without credentials the next screen
        // is login or registration.
        MTSettings.saveAppPreferredLanguage("eng");
        Host.start(launcherIntent());
        assertEquals(LoginRegistrationActivity.class.getName(), nextScreen());
    }

    @Test
    public void signedInUserGoesToTheMainMenu() throws Exception {
        MTSettings.saveAppPreferredLanguage("eng");
        // Credentials, the overview flag and one saved profile together route to the main menu.
        // The next test stores only the credentials.
        MTSettings.saveCredentials("1001", "secret", true, "7001");
        MTSettings.setAppOverviewShown();
        MTProfiles.saveProfile("1001", "Asha", "Rao", "asha@example.com", "", "", "", "", "", "female", "Pune", "India", "", "", "", "self");
        Host.start(launcherIntent());
        assertEquals(OnLoginMainActivity.class.getName(), nextScreen());
    }

    @Test
    public void signedInUserWithoutProfilesIsSetUpFirst() throws Exception {
        MTSettings.saveAppPreferredLanguage("eng");
        MTSettings.saveCredentials("1001", "secret", true, "7001");
        Host.start(launcherIntent());
        // Matched by name suffix because that activity's class is not imported here.
        assertTrue(nextScreen().endsWith("InitializeActivity"));
    }

    @Test
    public void replacingAnInstallLastOpenedAtCode16RunsTheUpgradeStepsWithTheManifestsCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MTSettings.saveCredentials("1001", "secret", true, "7001");
        // Writes 16 straight into preferences so the replace broadcast finds an older stored code
        // than the installed one.
        MTKeyValuePreferences.mTSaveSharedPreferenceInt(app, MTSettings.LAST_OPENED_APP_VERSION_CODE, 16);
        MTSettings.setLastScheduleMetaDownloadTime();
        // The broadcast is limited to this package, and idleFor(50) lets its receiver finish
        // before the checks.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        Host.idleFor(50);
        // The test name ties 21 to the manifest's version code; the stored code must equal it once
        // the upgrade steps have run.
        assertEquals(21, MTSettings.getLastOpenedAppVersionCode());
        assertTrue("vitals are downloaded again", MTSettings.isForceDownloadVitalsAfterUpgrade());
        assertTrue("schedules are downloaded again", MTSettings.isScheduleBeSynced());
    }
}
