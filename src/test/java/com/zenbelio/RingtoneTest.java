/*
 * Runs each ringtone-setting test once per screen name from screens(), driving a real screen under
 * Robolectric with the local stub server running. launch sets the rights, the media authority and
 * mounted storage before the screen starts. Each test picks a row by kind with row and opens a
 * context-menu group through host.choose. The test then plays Android's side by hand: confirm
 * clicks the dialog, and returnFromSettings and answerStorageRequest answer what the screen
 * started for a result. assertBecomesTheDefault checks the outcome through the system default and
 * the recorded MediaStore inserts, and assertRequestDropped checks that a refused request is never
 * resumed.
 */
package com.zenbelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** Setting a track as ringtone, notification or alarm sound, from the row's context menu of every screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class RingtoneTest
{
    /**
     * Each array is one run; its only element becomes the constructor's screenName and the run's
     * display name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] { { "Audio482620" }, { "Audio482624" }, { "Audio482625" }, { "Audio482630" } });
    }

    /** The RingtoneManager type of context-menu groups 1, 2 and 3. */
    private static final int[] TYPES = { 0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    private final String screenName;
    private AppHost host;
    private Activity screen;
    private stubs.StubServer server;

    public RingtoneTest(String screenName)
    {
        this.screenName = screenName;
    }

    @After
    public void stopServing()
    {
        // server stays null when a test fails before launch starts it, so nothing is stopped then.
        if (server != null) server.stop();
    }

    /** Launches the screen with the given rights and waits for its rows; MediaStore records its inserts. */
    private void launch(boolean settingsRight, boolean storage) throws Exception
    {
        // Started before the screen so the remote tracks, served from stubs/www, can be fetched
        // once the screen asks for them.
        server = AppHost.serve(new File("stubs/www"));
        host = new AppHost();
        // The write-settings right is an app op rather than a runtime permission, so it is set
        // through AppOpsManager and not through grantPermissions.
        allowSettings(settingsRight);
        if (storage) host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no provider behind the media authority, the resolver's recorded insert statements
        // are what assertBecomesTheDefault reads back.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Mounted here by default; withoutExternalStorageNothingIsSet unmounts it only after
        // launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = host.launch(screenName, null).get();
        // The tests look rows up by kind, so this waits until at least three are laid out, failing
        // after 10000 ms.
        assertTrue(host.await(() -> list().getChildCount() >= 3, 10000));
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int row)
    {
        return ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    /**
     * Searches the adapter rather than the laid-out children, so rows off screen count too; the
     * first match wins and no match fails the test.
     */
    private int row(Predicate<AudioItem> kind)
    {
        for (int i = 0; i < list().getAdapter().getItemCount(); ++i) {
            if (kind.test(item(i))) return i;
        }
        throw new AssertionError("no such row");
    }

    /**
     * group indexes TYPES directly, so group 2 asks for the TYPE_NOTIFICATION default; null means
     * no default of that type is set.
     */
    private Uri defaultOf(int group)
    {
        return RingtoneManager.getActualDefaultRingtoneUri(screen, TYPES[group]);
    }

    private void confirm()
    {
        // button1 is the dialog's positive button; settle lets the work the click started run
        // before the next step.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
    }

    private void allowSettings(boolean allowed)
    {
        // Allowed maps to MODE_ALLOWED and refused to MODE_ERRORED, for this process's uid and the
        // app's package.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The next activity the screen started for a result with this action; permission requests are started so too. */
    private ShadowActivity.IntentForResult startedForResult(String action)
    {
        ShadowActivity.IntentForResult started;
        // Each start with another action is taken off the queue and lost, so a later call cannot
        // see it.
        do {
            started = shadowOf(screen).getNextStartedActivityForResult();
        } while (!action.equals(started.intent.getAction()));
        return started;
    }

    /** This package's write-settings screen, started for request code 50, returns as Android's does. */
    private void returnFromSettings(boolean allowed)
    {
        ShadowActivity.IntentForResult settings = startedForResult(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The screen must open the settings page for its own package with request code 50, the
        // code assertRequestDropped later replays by hand.
        assertEquals(Uri.parse("package:" + screen.getPackageName()), settings.intent.getData());
        assertEquals(50, settings.requestCode);
        // The app op changes before the result arrives, and the result is RESULT_CANCELED even
        // when allowed, so the screen can learn the outcome only by checking the right again.
        allowSettings(allowed);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.settle();
    }

    /** Android's answer to the storage permission request. */
    private void answerStorageRequest(boolean granted)
    {
        ShadowActivity.IntentForResult request = startedForResult(PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The request must ask for the storage permission alone.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        // Granting on the shadow app keeps later permission checks in line with the result intent.
        if (granted) host.shadowApp.grantPermissions(asked);
        // The result carries the names and a parallel results array, one entry per asked name.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
        host.settle();
    }

    /** Waits for a new default of the group's type, and compares its file with the track. */
    private void assertBecomesTheDefault(int group, Uri before, File track) throws Exception
    {
        // Polls until a default exists and differs from before; with before null, any default
        // passes.
        assertTrue(host.await(() -> defaultOf(group) != null && !defaultOf(group).equals(before), 10000));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(screen.getContentResolver()).getInsertStatements();
        // Only the latest insert is checked, the one the new default must point to.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        // The expected id is the number of inserts so far: after the third insert the default must
        // be the external audio content URI plus /3.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + inserts.size(), defaultOf(group).toString());
        // The flag is picked by group the same way TYPES is indexed, with index 0 unused, so group
        // 3 requires IS_ALARM to be true.
        assertEquals(true, values.getAsBoolean(new String[] { "", MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM }[group]));
        // The file named under DATA in the insert is compared byte for byte with the source track.
        assertArrayEquals(Files.readAllBytes(track.toPath()),
                Files.readAllBytes(new File(values.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    @Test
    public void grantingBothRightsMakesTheTrackTheDefaultOfEachType() throws Exception
    {
        // Neither right is held at launch, and the loop revokes both again before each group so
        // every round passes through the settings page and the storage request.
        launch(false, false);
        int asset = row(AudioItem::isAsset);
        for (int group = 1; group <= 3; ++group) {
            allowSettings(false);
            host.shadowApp.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            host.choose(screen, asset, group);
            // The order is fixed: the dialog, then the settings page, then the storage request,
            // each consumed in turn by its helper.
            confirm();
            returnFromSettings(true);
            answerStorageRequest(true);
            // before is null because no default of this type was set earlier in the run; the asset
            // item's uri is a path under src/main/assets.
            assertBecomesTheDefault(group, null, new File("src/main/assets", item(asset).uri));
        }
        // Both rights are held now: the remote track is set at once
        int remote = row(AudioItem::isDownloadable);
        // The alarm default left by the loop's last round; the new one must differ from it.
        Uri before = defaultOf(3);
        // No confirm or answers follow: with both rights held, the choice alone must set the
        // default.
        host.choose(screen, remote, 3);
        // The remote item's file is stubs/www plus the last segment of its uri, the file the
        // server sent.
        assertBecomesTheDefault(3, before, new File("stubs/www", Uri.parse(item(remote).uri).getLastPathSegment()));
    }

    /** After a refusal a later grant resumes nothing: the request was dropped. */
    private void assertRequestDropped(int group)
    {
        // The rights are given only now, after the refusal, and result code 50 is fed straight to
        // onActivityResult with RESULT_OK.
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowSettings(true);
        shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
        // No service started and no default set show the replay found nothing pending.
        assertNull(host.shadowApp.peekNextStartedService());
        assertNull(defaultOf(group));
    }

    @Test
    public void refusingTheSettingsRightSetsNothing() throws Exception
    {
        launch(false, true);
        // Group 2 is the notification sound.
        host.choose(screen, row(AudioItem::isAsset), 2);
        confirm();
        // Storage is already held, so the refused settings page is the only request made.
        returnFromSettings(false);

        assertRequestDropped(2);
    }

    @Test
    public void refusingTheStoragePermissionAfterItsRationaleSetsNothing() throws Exception
    {
        launch(true, false);
        // Makes the screen show its rationale dialog, which confirm accepts before the storage
        // request is answered with a denial.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.choose(screen, row(AudioItem::isAsset), 3);
        confirm();
        answerStorageRequest(false);

        assertRequestDropped(3);
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception
    {
        launch(true, true);
        // The toast names the type of group 2, the notification sound.
        host.choose(screen, row(item -> item.type.isLiveStream()), 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutExternalStorageNothingIsSet() throws Exception
    {
        launch(true, true);
        // Unmounted only after launch, so the screen starts normally and the check happens at the
        // choice.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.choose(screen, row(AudioItem::isAsset), 3);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTelephonyTheRingtoneEntryIsNotOffered() throws Exception
    {
        // The phone type is set before launch, so the screen already sees no telephony when its
        // menu is built.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        launch(true, true);
        int asset = row(AudioItem::isAsset);
        // Group 1, the ringtone entry, is left out, while group 2 stays offered.
        assertNull(AppHost.contextEntry(screen, asset, 1));
        assertNotEquals(null, AppHost.contextEntry(screen, asset, 2));
    }
}
