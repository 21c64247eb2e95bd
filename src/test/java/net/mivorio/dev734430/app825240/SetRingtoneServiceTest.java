/*
 * Tests SetRingtoneService under Robolectric by starting it with an asset AudioItem, the asset
 * folder and a ringtone type, then waiting for exactly one local broadcast, either RINGTONE_SET or
 * ERROR. setUp registers the receiver that fills broadcasts before any test starts the service,
 * and setSound reads what it collected. The success case follows the default notification URI to
 * its MediaStore row and checks the row's title, relative path and flags, and that its file holds
 * the asset's exact bytes. The failure case checks that the error names the missing asset path,
 * that the alarm setting keeps its old value and that no audio row is left behind.
 */
package net.mivorio.dev734430.app825240;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of the service's action and extra names; every key here is built as P plus a suffix,
     * such as P + "ERROR", except the error message extra, which uses its own name.
     */
    private static final String P = "net.mivorio.dev734430.app825240.SetRingtoneService.";

    /**
     * JUnit builds a new instance for each test, so this list starts empty every time and holds
     * only that test's answers.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        ScreenDriver.startSystem();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent matches only if the filter contains every category the intent carries, so
        // DEFAULT is listed to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        ScreenDriver.stopSystem();
    }

    /** Starts the service as a screen does, the system hands the start on, and waits for its answer. */
    private Intent setSound(String asset, int type) {
        context.startService(new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(asset, "Spoken one", "", AudioItem.Source.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "Audio436051")
                .putExtra(P + "RINGTONE_TYPE", type));
        // The start has to be handed on before waiting; the wait then idles for up to 20 s until
        // the first answer arrives.
        ScreenDriver.deliverStartedServices();
        assertTrue(ScreenDriver.idleUntil(20_000, () -> !broadcasts.isEmpty()));
        // Exactly one answer is required, so a run that reports both success and error fails here.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private String dataPath(Uri row) {
        // Reads the DATA column, the file path behind the row; the assert fails if the URI names
        // no row.
        try (Cursor cursor = context.getContentResolver().query(row, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void anAssetTrackBecomesTheNotificationSound() throws Exception {
        // The manifest declares the service: else this throws NameNotFoundException.
        context.getPackageManager().getServiceInfo(new ComponentName(context, SetRingtoneService.class), 0);
        // Expected bytes come from the same folder that setSound passes as AUDIO_FOLDER, so they
        // match what the service should copy.
        byte[] audio;
        try (InputStream in = context.getAssets().open("Audio436051/spoken_one.ogg")) {
            audio = in.readAllBytes();
        }

        assertEquals(P + "RINGTONE_SET", setSound("spoken_one.ogg", RingtoneManager.TYPE_NOTIFICATION).getAction());

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = context.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Spoken one", row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
            // A notification sound is expected under "Notifications/", flagged only as a
            // notification, and with IS_PENDING 0, meaning the write was finished and published.
            assertEquals("Notifications/", row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_PENDING)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
        }
        // Byte-for-byte comparison of the stored file with the asset.
        assertArrayEquals(audio, Files.readAllBytes(new File(dataPath(sound)).toPath()));
    }

    @Test
    public void unreadableAudioReportsAnErrorAndChangesNothing() throws Exception {
        // A recognisable URI is stored first so the test can prove that the failed run left the
        // alarm setting unchanged.
        Uri before = Uri.parse("content://settings/system/alarm_alert_test");
        Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT, before.toString());

        Intent error = setSound("missing.ogg", RingtoneManager.TYPE_ALARM);

        assertEquals(P + "ERROR", error.getAction());
        // The message has to include the folder and asset joined, "Audio436051/missing.ogg",
        // showing which path failed.
        assertTrue(error.getStringExtra("net.mivorio.dev734430.app825240.extra.ERROR_MESSAGE").contains("Audio436051/missing.ogg"));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        // An empty external audio table shows that no partial row survived the failure.
        try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
