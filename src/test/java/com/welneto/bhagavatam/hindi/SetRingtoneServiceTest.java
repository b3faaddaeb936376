/*
 * Starts SetRingtoneService with intents built by setSound and waits for its broadcasts through a
 * CacheTestSupport.Recorder listening for the RINGTONE_SET and ERROR actions. setUp resets process
 * state through AppHost, mounts external storage and starts a local TestServer. tearDown stops the
 * server and clears the "audio_cache.dat" map so a cached entry does not outlive its test. The
 * checks compare the copied bytes with the source and read back the default sound of each type.
 */
package com.welneto.bhagavatam.hindi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * SetRingtoneService copies a track (an asset, a cached file or a remote file) into the shared
 * folder of its sound type, adds it to the MediaStore and makes it the default sound of that type.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix of every extra and broadcast action name the service uses here.
     */
    private static final String S = "com.welneto.bhagavatam.hindi.SetRingtoneService.";

    private Application app;
    private CacheTestSupport.Recorder recorder;
    private CacheTestSupport.TestServer server;

    @Before
    public void setUp() throws Exception
    {
        AppHost.resetProcess();
        app = RuntimeEnvironment.getApplication();
        // External storage must report mounted for the public Ringtones, Notifications and Alarms
        // folders to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        recorder = new CacheTestSupport.Recorder(app, S + "RINGTONE_SET", S + "ERROR");
        server = new CacheTestSupport.TestServer();
    }

    @After
    public void tearDown()
    {
        server.stop();
        // Putting null clears the map registered under "audio_cache.dat" that the cached-track
        // step installs.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private void setSound(AudioItem item, String folder, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", folder)
                .putExtra(S + "RINGTONE_TYPE", type);
        // Creates the service and delivers the intent with flags 0 and start id 1, as the system
        // would on startService.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The default sound of this type is the copy. Robolectric's MediaStore, like that of Android 10
     * and later, refuses a row for a file path, so the copy itself is set.
     */
    private void assertDefaultSoundIs(int type, File copy)
    {
        // The stored default must equal the file URI of the copy.
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void eachKindOfTrackBecomesTheDefaultSoundOfItsType() throws Exception
    {
        // The asset track of screen 50, as its ringtone
        String asset = app.getResources().getStringArray(R.array.Audio144450_track_files)[0];
        // The first track of screen 50 is copied under its own file name into Ringtones.
        setSound(new AudioItem(asset, "Intro", "", AudioItem.Source.ASSET), "Audio144450", RingtoneManager.TYPE_RINGTONE);
        recorder.await(S + "RINGTONE_SET");
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), asset);
        InputStream in = app.getAssets().open("Audio144450/" + asset);
        // The buffer is sized from the copy; one full read followed by end of stream shows that
        // the asset has exactly the copy's length.
        byte[] assetBytes = new byte[(int) ringtone.length()];
        assertEquals(assetBytes.length, in.read(assetBytes));
        assertEquals(-1, in.read());
        in.close();
        assertArrayEquals(assetBytes, Files.readAllBytes(ringtone.toPath()));
        assertDefaultSoundIs(RingtoneManager.TYPE_RINGTONE, ringtone);

        // A track the cache holds, as the notification sound
        File cached = new File(app.getCacheDir(), "cached.wav");
        Files.write(cached.toPath(), CacheTestSupport.TestServer.AUDIO);
        // The map marks the URL as cached at cached.wav, so the service can take the bytes from
        // that file.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setFlag("http://host/cached.wav", true);
        cacheMap.setFilePath("http://host/cached.wav", cached.getPath());
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        setSound(new AudioItem("http://host/cached.wav", "Cached", "", AudioItem.Source.FILE), "Audio144450", RingtoneManager.TYPE_NOTIFICATION);
        recorder.await(S + "RINGTONE_SET");
        File notification = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "cached.wav");
        assertArrayEquals(CacheTestSupport.TestServer.AUDIO, Files.readAllBytes(notification.toPath()));
        assertDefaultSoundIs(RingtoneManager.TYPE_NOTIFICATION, notification);

        // A remote track, downloaded, as the alarm sound
        setSound(new AudioItem(server.url("/track.wav"), "Remote", "", AudioItem.Source.FILE), "Audio144450", RingtoneManager.TYPE_ALARM);
        recorder.await(S + "RINGTONE_SET");
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track.wav");
        assertArrayEquals(CacheTestSupport.TestServer.AUDIO, Files.readAllBytes(alarm.toPath()));
        assertDefaultSoundIs(RingtoneManager.TYPE_ALARM, alarm);
    }

    @Test
    public void missingItemIsReportedAsError() throws Exception
    {
        // With a null item, the service broadcasts ERROR carrying the "could not get selected
        // item" message.
        setSound(null, "Audio144450", RingtoneManager.TYPE_RINGTONE);
        Intent error = recorder.await(S + "ERROR");
        assertEquals(app.getString(R.string.error_could_not_get_selected_item),
                error.getStringExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE"));
    }
}
