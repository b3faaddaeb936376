/*
 * Drives screen Audio144450 through its row context menus and checks that choosing ringtone,
 * notification or alarm sound goes through the write-settings dialog, the system settings screen
 * and the storage permission request before the default sound of that type points at a copy of the
 * track on public storage. setUp launches the screen and waits for its six rows. The helpers then
 * set the write-settings app op, press the latest dialog's positive button, answer the last
 * storage request and compare a type's default URI with a file. The later tests check that refused
 * steps leave the defaults unchanged and that a live stream or a phone-less device only gets a
 * toast.
 */
package com.welneto.bhagavatam.hindi;

import static com.welneto.bhagavatam.hindi.RowMenus.choose;
import static com.welneto.bhagavatam.hindi.RowMenus.find;
import static com.welneto.bhagavatam.hindi.RowMenus.item;
import static com.welneto.bhagavatam.hindi.RowMenus.offers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Ringtone, notification and alarm sound on screen 50, whose flags enable the sound entries: the
 * context menu's ringtone, notification and alarm sound go through the write-settings and storage
 * permission steps, then SetRingtoneService makes a copy of the track the default sound of that
 * type; the refusals the screen checks.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreenTest
{
    /**
     * Declared as a class rule, so JUnit runs it once around all tests of this class rather than
     * around each test.
     */
    @ClassRule
    public static final MediaServerRule MEDIA_SERVER = new MediaServerRule();

    /**
     * The only permission the screen is expected to request; answerStorageRequest asserts that the
     * request names exactly this one.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The Robolectric application, whose app ops, permission grants and ringtone settings the
     * helpers change and read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private Audio144450 screen;

    @Before
    public void setUp()
    {
        host = new AppHost();
        screen = host.launch(Audio144450.class).get();
        // Rows arrive after launch, so this polls for up to 10000 ms until the adapter holds six;
        // the tests use rows 0 to 5.
        assertTrue(host.runUntil(() -> RowMenus.rowCount(screen) == 6, 10000));
    }

    /** What the user answers on the system's "Modify system settings" screen. */
    private void allowWriteSettings(boolean allowed)
    {
        // The op is keyed by this process's uid and the app's package. MODE_ERRORED stands for the
        // user refusing on that screen, and MODE_ALLOWED for allowing.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The cast requires the latest dialog to be an AlertDialog.
     */
    private static void confirm()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's follow-up work before the test inspects started
        // activities or permission requests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the storage permission request the screen made last. */
    private void answerStorageRequest(boolean granted)
    {
        // This must follow a step that makes a request, because a missing request leaves nothing
        // to read the permissions from.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        // The grant is recorded before the callback runs, so a check made from the callback agrees
        // with the results array.
        if (granted) {
            shadowOf(app).grantPermissions(STORAGE);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    private boolean isDefaultSound(int type, File copy)
    {
        return Uri.fromFile(copy).equals(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void ringtoneAfterTheWriteSettingsAndStoragePermissionSteps() throws Exception
    {
        // With write settings refused, the ringtone entry first brings up a dialog, and confirming
        // it must open the system settings screen for this package.
        allowWriteSettings(false);
        assertTrue(offers(screen, 0, R.string.audio_context_menu_ringtone));
        choose(screen, 0, R.string.audio_context_menu_ringtone);

        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(Uri.parse("package:com.welneto.bhagavatam.hindi"), settings.intent.getData());
        // The op flips before the result returns, as if the user had allowed it there. The OK
        // result then leads on to the storage request.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerStorageRequest(true);

        // Row 0's uri serves as a file name both inside the Audio144450 assets folder and under
        // the public Ringtones directory.
        String asset = item(screen, 0).uri;
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), asset);
        // The copy and the setting are written off the test thread, so this polls for up to 10000
        // ms.
        assertTrue(host.runUntil(() -> isDefaultSound(RingtoneManager.TYPE_RINGTONE, copy), 10000));
        InputStream in = app.getAssets().open("Audio144450/" + asset);
        // The buffer is sized from the copy. A full read followed by end of stream shows that the
        // asset has the same length before the bytes are compared.
        byte[] assetBytes = new byte[(int) copy.length()];
        assertEquals(assetBytes.length, in.read(assetBytes));
        assertEquals(-1, in.read());
        in.close();
        assertArrayEquals(assetBytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void notificationSoundAfterTheRationaleAndAlarmSoundWithPermissionsHeld() throws Exception
    {
        allowWriteSettings(true);
        // The rationale flag makes the screen show a dialog before the storage request. Because
        // write settings are already allowed, no settings screen comes first.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        confirm();
        answerStorageRequest(true);
        final File notification = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
        assertTrue(host.runUntil(() -> isDefaultSound(RingtoneManager.TYPE_NOTIFICATION, notification), 10000));
        // The copy of row 1 must match stubs/media/track1.wav, read from under basedir or from the
        // working directory.
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("basedir", "."), "stubs/media/track1.wav").toPath()), Files.readAllBytes(notification.toPath()));

        // Both permissions are held now, so the alarm entry on row 2 needs no dialog or request
        // before the copy is made.
        choose(screen, 2, R.string.audio_context_menu_alarm_sound);
        final File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track2.wav");
        assertTrue(host.runUntil(() -> isDefaultSound(RingtoneManager.TYPE_ALARM, alarm), 10000));
    }

    @Test
    public void refusedPermissionsSetNothing() throws Exception
    {
        // The defaults before any step, kept so the end can show that neither refusal changed
        // them.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);

        // The user leaves the settings screen without allowing the app to modify settings
        allowWriteSettings(false);
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        confirm();
        // A cancelled settings screen with the op still refused must end the flow, with no storage
        // request made afterwards.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // The user denies the storage permission
        allowWriteSettings(true);
        // Write settings are allowed and the rationale flag is unset, so the storage request comes
        // at once, and it is denied.
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        answerStorageRequest(false);

        // Gives background work 500 ms before the defaults are compared.
        host.run(500);
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(notification, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamAndDeviceWithoutTelephonyAreRefused() throws Exception
    {
        // Both permissions are held, so only the row itself and the phone type decide the outcome.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // Row 5 is refused with a toast naming the notification sound.
        choose(screen, 5, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // A menu opened while the device had telephony, chosen after it is gone
        MenuItem ringtone = find(screen, 1, R.string.audio_context_menu_ringtone);
        // The ringtone item was found above while telephony was present. With the phone type set
        // to none, a freshly built menu drops ringtone but keeps alarm sound.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(offers(screen, 1, R.string.audio_context_menu_ringtone));
        assertTrue(offers(screen, 1, R.string.audio_context_menu_alarm_sound));
        // Choosing the stale item must still be refused, with the Wi-Fi toast.
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }
}
