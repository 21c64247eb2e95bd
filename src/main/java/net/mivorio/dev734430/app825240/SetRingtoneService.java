package net.mivorio.dev734430.app825240;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a track as the system's ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager TYPE_ value) on its worker thread. An asset of the playlist's folder
 * (AUDIO_FOLDER) is copied out of the app and a web file is downloaded into the sound type's
 * public folder (before Android 10 the app's own one when that can't be written, and a local path
 * is used as is; from 10 on the media store writes the file, a local one's audio too). The file is
 * entered into the media store and becomes the default sound of the type; the answer is
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev734430.app825240.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev734430.app825240.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev734430.app825240.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "net.mivorio.dev734430.app825240.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "net.mivorio.dev734430.app825240.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        try {
            if (item == null || typeName(type) == 0)
                throw new IllegalArgumentException(getString(R.string.error_invalid_parameters));
            if (item.source.isLiveStream())
                throw new IllegalArgumentException(getString(R.string.unable_to_set_live_stream, getString(typeName(type))));
            File file = localFile(item.uri);
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store takes no file paths: it makes the file in the type's public
                // folder, which stays pending until the audio is written.
                try (InputStream audio = file != null ? new FileInputStream(file) : openAudio(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
                    sound = insertSound(null, fileName(item.uri), item, type);
                    try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                        if (out == null)
                            throw new FileNotFoundException(sound.toString());
                        copy(audio, out);
                    }
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.IS_PENDING, 0);
                    getContentResolver().update(sound, values, null, null);
                }
            } else {
                if (file == null) {
                    file = new File(soundFolder(type), fileName(item.uri));
                    copy(openAudio(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER)), file);
                } else if (!file.canRead()) {
                    throw new FileNotFoundException(file.getPath());
                }
                sound = insertSound(file, file.getName(), item, type);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            broadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            String title = item != null ? item.title : "";
            String typeName = typeName(type) != 0 ? getString(typeName(type)) : String.valueOf(type);
            broadcast(new Intent(BROADCAST_ERROR).putExtra(FileDownloader.EXTRA_ERROR_MESSAGE,
                    getString(R.string.unable_to_set_sound, title, typeName, e.getMessage())));
        }
    }

    /** The display name of a sound type, 0 for a type that is not one of the three. */
    private static int typeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return R.string.ringtone;
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return 0;
        }
    }

    /** The file of a local path or file: uri, or null for an asset or a web file. */
    private static File localFile(String uri) {
        if (uri.startsWith("/"))
            return new File(uri);
        if (uri.startsWith("file:"))
            return new File(Uri.parse(uri).getPath());
        return null;
    }

    private static String fileName(String uri) {
        if (URLUtil.isNetworkUrl(uri))
            return URLUtil.guessFileName(uri, null, null);
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /** The type's public sound folder, or the app's own one when the public one can't be written. */
    private File soundFolder(int type) throws IOException {
        String name = folderName(type);
        File folder = Environment.getExternalStoragePublicDirectory(name);
        if (folder != null && (folder.isDirectory() || folder.mkdirs()) && folder.canWrite())
            return folder;
        folder = getExternalFilesDir(name);
        if (folder == null)
            throw new IOException(getString(R.string.unable_to_set_no_external_storage, getString(typeName(type))));
        return folder;
    }

    private static String folderName(int type) {
        return type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (URLUtil.isNetworkUrl(item.uri))
            return HttpTransfer.openConnection(item.uri, "audio/*", null, 30_000, 60_000).getInputStream();
        String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
        try {
            return getAssets().open(path);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException(getString(R.string.unable_to_load_asset, path));
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            copy(input, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    /**
     * Enters a sound of the type into the media store: the given file, or, without one, a pending
     * file of the name in the type's public folder.
     */
    private Uri insertSound(File file, String name, AudioItem item, int type) throws IOException {
        String extension = MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        if (file != null) {
            values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Audio.Media.SIZE, file.length());
        } else {
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, folderName(type) + "/");
            values.put(MediaStore.Audio.Media.IS_PENDING, 1);
        }
        values.put(MediaStore.Audio.Media.TITLE, item.title.isEmpty() ? name : item.title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
        if (!item.artist.isEmpty())
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            throw new IOException(getString(R.string.error_media_store_refused, name));
        return uri;
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
