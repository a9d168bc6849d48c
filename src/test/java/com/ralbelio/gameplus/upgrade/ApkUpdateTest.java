/*
 * Drives the in-app APK upgrade against a StandInBackend serving a published release: the check,
 * the confirmation dialog, download with progress and the install intent, plus a declined update,
 * a failed check and the unknown-sources settings round trip. setUp fills the payload from a fixed
 * seed, builds MainActivity, starts the backend, registers the activity with UpgradeUtility and
 * sets a callback that records each progress value and result code. Helpers wait for the dialog,
 * the settings request and the downloaded file, since the flow finishes after the call that starts
 * it returns.
 */
package com.ralbelio.gameplus.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.mellelia.lovelive.allstars.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.StandInBackend;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * Seed 7 makes the payload the same on every run; the downloaded file is compared against it
     * byte for byte.
     */
    private final byte[] apk = new byte[200_000];
    private final List<Integer> progress = new ArrayList<>();
    private final List<Integer> results = new ArrayList<>();
    private Activity activity;
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearFileProviderCache();
        new Random(7).nextBytes(apk);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        backend = StandInBackend.start(activity);
        UpgradeUtility.setMainActivity(activity);
        // The callback set on this instance still receives results from the static
        // GApkUpdateWithUI calls in the tests.
        new ApkUpdateWithUIInterface().setUpgradeCustomCallback(new GApkUpdateCustomCallback() {
            public void onProgress(int value) { progress.add(value); }
            public void onResult(int result, String message) { results.add(result); }
        });
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void newerVersionIsAskedForDownloadedWithProgressAndInstalled() throws Exception {
        backend.publishRelease(2, "1.1.0", apk);
        // Allowing package installs up front lets the flow go straight to the install intent
        // without the settings screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        ApkUpdateWithUIInterface.GApkUpdateWithUI(activity, 100);
        confirm(true);
        await(() -> results.contains(GApkUpdateCustomCallback.RESULT_INSTALL_STARTED));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer as a content URI from the app's gshare FileProvider.
        assertEquals("com.mellelia.lovelive.allstars.gshare.fileprovider", install.getData().getAuthority());
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
        assertTrue(progress.size() > 1);
        assertEquals(100, (int) progress.get(progress.size() - 1));

        // Version code 1 is not newer, so the check reports no new version and shows no second
        // dialog.
        backend.publishRelease(1, "1.0.0", apk);
        ApkUpdateWithUIInterface.GApkUpdateWithUI(activity, 100);
        await(() -> results.contains(GApkUpdateCustomCallback.RESULT_NO_NEW_VERSION));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void declinedUpdateDownloadsNothingAndAFailedCheckAsksNothing() throws Exception {
        // With no release published the check fails and nothing is asked.
        ApkUpdateWithUIInterface.GApkUpdateWithUI(activity, 100);
        await(() -> results.contains(GApkUpdateCustomCallback.RESULT_CHECK_FAILED));
        assertNull(ShadowDialog.getLatestDialog());

        backend.publishRelease(2, "1.1.0", apk);
        ApkUpdateWithUIInterface.GApkUpdateWithUI(activity, 100);
        confirm(false);
        await(() -> results.contains(GApkUpdateCustomCallback.RESULT_DECLINED));
        assertNull(downloaded());
        assertTrue(progress.isEmpty());
    }

    @Test
    public void unknownSourcesSettingsAnswerDecidesTheInstall() throws Exception {
        backend.publishRelease(2, "1.1.0", apk);
        ApkUpdateWithUIInterface.GApkUpdateWithUI(activity, 100);
        confirm(true);
        // Without install permission, confirming opens the unknown-app-sources settings for a
        // result instead of installing.
        IntentForResult settings = settingsRequest();

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        UpgradeUtility.onActivityResult(activity, settings.requestCode, Activity.RESULT_OK, null);
        await(() -> results.contains(GApkUpdateCustomCallback.RESULT_INSTALL_STARTED));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        ApkUpdateWithUIInterface.GApkUpdateWithUI(activity, 100);
        confirm(true);
        UpgradeUtility.onActivityResult(activity, settingsRequest().requestCode, Activity.RESULT_CANCELED, null);
        await(() -> results.contains(GApkUpdateCustomCallback.RESULT_INSTALL_NOT_ALLOWED));
        // Drains every remaining started activity to show that no install intent was sent.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
        }
    }

    /**
     * Waits for a dialog beyond those already shown, checks that its title names version 1.1.0,
     * then clicks accept or decline.
     */
    private void confirm(boolean update) throws InterruptedException {
        int shown = ShadowDialog.getShownDialogs().size();
        await(() -> ShadowDialog.getShownDialogs().size() > shown);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.1.0", shadowOf(dialog).getTitle().toString());
        dialog.getButton(update ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /**
     * Polls the started-for-result queue, discarding other requests, until the unknown-sources
     * settings request turns up.
     */
    private IntentForResult settingsRequest() throws InterruptedException {
        IntentForResult[] request = new IntentForResult[1];
        await(() -> {
            IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.intent.getAction())) {
                request[0] = next;
            }
            return request[0] != null;
        });
        return request[0];
    }

    /**
     * Returns the first file in the upgrade directory, or null when nothing has been downloaded.
     */
    private File downloaded() {
        File[] apks = activity.getExternalFilesDir("upgrade").listFiles();
        return apks.length == 0 ? null : apks[0];
    }
}
