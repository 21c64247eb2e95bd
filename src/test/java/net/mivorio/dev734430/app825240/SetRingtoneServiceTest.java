package net.mivorio.dev734430.app825240;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "net.mivorio.dev734430.app825240.SetRingtoneService.";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service as a screen does and waits, at most 20 s, for its answer. */
    private Intent setSound(String asset, int type) throws InterruptedException {
        broadcasts.clear();
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(asset, "Spoken one", "", AudioItem.Source.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "Audio436051")
                .putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 2000 && broadcasts.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private String dataPath(Uri row) {
        try (Cursor cursor = context.getContentResolver().query(row, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        byte[] audio;
        try (InputStream in = context.getAssets().open("Audio436051/spoken_one.ogg")) {
            audio = in.readAllBytes();
        }
        // A device's media store writes a row's file at its path; Robolectric's file descriptors
        // can't be closed on Java 17 without opening java.io, so the writes go to the path here.
        for (long id = 1; id <= types.length; id++) {
            Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            shadowOf(resolver).registerOutputStreamSupplier(row, () -> {
                try {
                    File file = new File(dataPath(row));
                    file.getParentFile().mkdirs();
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] folders = {"Ringtones/", "Notifications/", "Alarms/"};
        for (int t = 0; t < types.length; t++) {
            assertEquals(P + "RINGTONE_SET", setSound("spoken_one.ogg", types[t]).getAction());

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[t]);
            try (Cursor row = resolver.query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Spoken one", row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                assertEquals(folders[t], row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH)));
                assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_PENDING)));
                for (int f = 0; f < flags.length; f++)
                    assertEquals(f == t ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
            }
            assertArrayEquals(audio, Files.readAllBytes(new File(dataPath(sound)).toPath()));
        }
    }

    @Test
    public void unreadableAudioReportsAnErrorAndChangesNothing() throws Exception {
        Uri before = Uri.parse("content://settings/system/alarm_alert_test");
        Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT, before.toString());

        Intent error = setSound("missing.ogg", RingtoneManager.TYPE_ALARM);

        assertEquals(P + "ERROR", error.getAction());
        assertTrue(error.getStringExtra("net.mivorio.dev734430.app825240.extra.ERROR_MESSAGE").contains("Audio436051/missing.ogg"));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
