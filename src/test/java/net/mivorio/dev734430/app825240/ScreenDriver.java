package net.mivorio.dev734430.app825240;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives a screen under Robolectric as a person would, for the start command and the screen
 * tests: gives the media shadows what a device's decoder reads from the shipped audio, waits for
 * background work, taps rows and menu items, and prints or draws what the screen shows.
 */
final class ScreenDriver {

    static final String STAND_IN = "http://localhost:8765";

    /** The services that the system has created, by class. */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The start id last handed to each live service. */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private static int startId;
    /** The started intents that deliverStartedServices handed on, in order (startSystem clears it). */
    static final List<Intent> delivered = new ArrayList<>();
    /** Robolectric records bind intents among the started ones: these are not handed on. */
    private static final Intent[] bindOnly = {
            new Intent("net.mivorio.dev734430.app825240.audio.action.START").setClassName("net.mivorio.dev734430.app825240", "net.mivorio.dev734430.app825240.AudioService"),
            new Intent().setClassName("net.mivorio.dev734430.app825240", "net.mivorio.dev734430.app825240.AudioCacheService")};

    private ScreenDriver() {
    }

    /**
     * Plays the system's part for the app's services: binding AudioService or AudioCacheService
     * connects to a live instance, and each started intent reaches its service's onStartCommand.
     * Shared storage is mounted, as on a device.
     */
    static void startSystem() throws IOException {
        services.clear();
        delivered.clear();
        // A new system: the screens of earlier tests in this JVM no longer receive its broadcasts.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        registerMedia(app);
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent : new Intent[] {
                new Intent("net.mivorio.dev734430.app825240.audio.action.START", null, app, AudioService.class),
                new Intent("net.mivorio.dev734430.app825240.audio.action.PLAY", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class)}) {
            Service service = controller(intent.getComponent()).get();
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /** Destroys the services that the system created, as when the app's process ends. */
    static void stopSystem() {
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        services.clear();
    }

    private static ServiceController<? extends Service> controller(ComponentName component) {
        try {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The live instance of a service that the system has created (created now if none). */
    static <T extends Service> T service(Class<T> type) {
        return type.cast(controller(new ComponentName(RuntimeEnvironment.getApplication(), type)).get());
    }

    /**
     * Hands each intent that the app started to its service, as the system would. As on a
     * device, an IntentService that stopped itself with stopSelf(), or whose last start has
     * ended with stopSelf(startId), is destroyed: its queued intents are dropped and the next
     * start makes a new instance.
     */
    static void deliverStartedServices() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            if (intent.filterEquals(bindOnly[0]) || intent.filterEquals(bindOnly[1]))
                continue;
            ServiceController<? extends Service> service = controller(intent.getComponent());
            Class<?> type = service.get().getClass();
            if (stoppedBySelf(service, lastStartIds.getOrDefault(type, -1)))
                service = controller(intent.getComponent());
            lastStartIds.put(type, ++startId);
            delivered.add(intent);
            service.withIntent(intent).startCommand(0, startId);
            stoppedBySelf(service, 0);
        }
    }

    /** Destroys an IntentService that called stopSelf with the given start id (0: stopSelf()). */
    private static boolean stoppedBySelf(ServiceController<? extends Service> service, int id) {
        Service instance = service.get();
        if (!(instance instanceof IntentService) || !shadowOf(instance).isStoppedBySelf() || shadowOf(instance).getStopSelfId() != id)
            return false;
        services.remove(instance.getClass());
        service.destroy();
        return true;
    }

    /**
     * Gives MediaPlayer and MediaMetadataRetriever, for each shipped Ogg file, its duration and
     * Vorbis tags, both for the asset and for its URL on the stand-in server (or the server that
     * server_base_url names).
     */
    static void registerMedia(Context context) throws IOException {
        Map<Long, String> assetsByOffset = new HashMap<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> assetsByOffset.getOrDefault(offset, fd + "@" + offset));
        String base = System.getProperty(Playlist.SERVER_BASE_URL, STAND_IN);
        File root = new File("src/main/assets");
        for (String folder : root.list()) {
            for (String name : new File(root, folder).list()) {
                byte[] ogg = Files.readAllBytes(new File(root, folder + "/" + name).toPath());
                String path = folder + "/" + name;
                AssetFileDescriptor asset = context.getAssets().openFd(path);
                assetsByOffset.put(asset.getStartOffset(), path);
                describe(DataSource.toDataSource(asset), ogg);
                describe(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), ogg);
                describe(DataSource.toDataSource(base + "/files/" + path), ogg);
                asset.close();
            }
            // The stand-in's live stream repeats the folder's audio for its 30 s.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/stream/" + folder), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        }
    }

    private static void describe(DataSource source, byte[] ogg) {
        int duration = oggDurationMillis(ogg);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        Map<String, Integer> keys = Map.of("TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE, "ARTIST", MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM, "YEAR", MediaMetadataRetriever.METADATA_KEY_YEAR, "DATE", MediaMetadataRetriever.METADATA_KEY_DATE);
        for (Map.Entry<String, String> tag : vorbisComments(ogg).entrySet())
            if (keys.containsKey(tag.getKey()))
                ShadowMediaMetadataRetriever.addMetadata(source, keys.get(tag.getKey()), tag.getValue());
    }

    /** The Vorbis comment header's fields, by upper-case name. */
    static Map<String, String> vorbisComments(byte[] ogg) {
        Map<String, String> tags = new HashMap<>();
        int at = indexOf(ogg, "\3vorbis".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (at < 0)
            return tags;
        ByteBuffer in = ByteBuffer.wrap(ogg, at + 7, ogg.length - at - 7).order(ByteOrder.LITTLE_ENDIAN);
        int vendorLength = in.getInt();
        in.position(in.position() + vendorLength);
        for (int count = in.getInt(); count > 0; count--) {
            byte[] field = new byte[in.getInt()];
            in.get(field);
            String text = new String(field, StandardCharsets.UTF_8);
            int equals = text.indexOf('=');
            if (equals > 0)
                tags.put(text.substring(0, equals).toUpperCase(Locale.ROOT), text.substring(equals + 1));
        }
        return tags;
    }

    /** The last page's granule position over the sample rate of the identification header. */
    static int oggDurationMillis(byte[] ogg) {
        int id = indexOf(ogg, "\1vorbis".getBytes(StandardCharsets.ISO_8859_1), 0);
        ByteBuffer in = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        int rate = in.getInt(id + 12);
        long granule = 0;
        for (int page = indexOf(ogg, "OggS".getBytes(StandardCharsets.ISO_8859_1), 0); page >= 0;
                page = indexOf(ogg, "OggS".getBytes(StandardCharsets.ISO_8859_1), page + 4))
            granule = Math.max(granule, in.getLong(page + 6));
        return (int) (granule * 1000 / rate);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    static boolean idleUntil(long maxMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + maxMillis;
        do {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            // The looper's clock moves on with the wait, so delayed work and playback advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * Recreates the activity as a rotation does. Robolectric's showDialog keeps its dialogs out of
     * the activity's managed dialogs, so recreate() brings none back: as a device does, the new
     * activity shows again each dialog that was showing (creating and preparing it from its
     * restored state), and the old activity's dialogs go.
     */
    static <T extends Activity> ActivityController<T> rotate(ActivityController<T> controller) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
        List<Integer> showing = new ArrayList<>();
        List<Dialog> old = new ArrayList<>(dialogs.values());
        for (Map.Entry<Integer, Dialog> dialog : dialogs.entrySet())
            if (dialog.getValue().isShowing())
                showing.add(dialog.getKey());
        controller.recreate();
        for (Dialog dialog : old)
            dialog.dismiss();
        for (int id : showing)
            controller.get().showDialog(id);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler);
    }

    static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        if (list.findViewHolderForAdapterPosition(position) == null)
            list.scrollToPosition(position); // as a person scrolls to a row below the window's end
        idleUntil(5000, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapRow(Activity activity, int position) {
        row(activity, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the seek bar's thumb to the progress as a user would: start, move (from the user), stop. */
    static void dragSeekBar(Activity activity, int progress) {
        SeekBar bar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        View view = root.findViewById(id);
        return view instanceof TextView && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    /**
     * A device's showDialog prepares a dialog again each time it shows it, Robolectric's only when it
     * creates it: the activity's closed dialogs are forgotten, so that showing one again creates and
     * prepares it.
     */
    static void forgetClosedDialogs(Activity activity) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(activity), "dialogForId");
        dialogs.values().removeIf(dialog -> !dialog.isShowing());
    }

    /** The options menu as the screen builds and prepares it. */
    static Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // The screen keeps items of the menu it was last given: it is given its action bar's again.
        activity.invalidateOptionsMenu();
        return menu;
    }

    /** The menu that the screen's action bar shows, where an item's action view expands. */
    static Menu toolbarMenu(Activity activity) {
        android.support.v7.widget.Toolbar bar = activity.getWindow().getDecorView().findViewById(R.id.action_bar);
        return bar != null ? bar.getMenu() : null;
    }

    /** Chooses an options item: the action bar's own, as a tap does, else one of a built menu. */
    static boolean selectOption(Activity activity, int id) {
        forgetClosedDialogs(activity);
        Menu bar = toolbarMenu(activity);
        MenuItem item = bar != null && bar.findItem(id) != null ? bar.findItem(id) : optionsMenu(activity).findItem(id);
        boolean handled = activity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** The context menu that a long press on the row builds. */
    static Menu contextMenu(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    static boolean selectContextItem(Activity activity, int position, int group) {
        forgetClosedDialogs(activity);
        Menu menu = contextMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                boolean handled = activity.onContextItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return handled;
            }
        }
        throw new AssertionError("no context item of group " + group);
    }

    /** What the screen shows: title, rows, the music controls, the menu and an open dialog. */
    static String describe(Activity activity, boolean withMenu) {
        StringBuilder out = new StringBuilder("Screen: ").append(activity.getClass().getSimpleName())
                .append("\nTitle: ").append(activity.getTitle()).append('\n');
        RecyclerView list = list(activity);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            out.append(String.format(Locale.ROOT, "Row %d: %s", i, holder == null ? "(not laid out)"
                    : text(holder.itemView, R.id.row_title) + " | " + text(holder.itemView, R.id.row_description)
                    + " | cache " + text(holder.itemView, R.id.row_cache_state)
                    + (holder.itemView.findViewById(R.id.row_state) != null
                        && ((android.widget.ImageView) holder.itemView.findViewById(R.id.row_state)).getDrawable() != null ? " | state icon" : ""))).append('\n');
        }
        ServiceController<? extends Service> player = services.get(AudioService.class);
        if (player != null)
            out.append("Player: ").append(((AudioService) player.get()).getPlaybackState()).append(' ')
                    .append(((AudioService) player.get()).getTrackTitle()).append('\n');
        View controls = activity.findViewById(R.id.music_controls);
        if (controls instanceof ViewGroup) {
            out.append("Now playing: ").append(text(controls, R.id.track_title)).append("\nTime: ")
                    .append(text(controls, R.id.time_current)).append(" / ").append(text(controls, R.id.time_total))
                    .append("\nControls:");
            for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
                View view = controls.findViewById(id);
                if (view != null && view.isShown())
                    out.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
            out.append('\n');
        }
        Menu bar = toolbarMenu(activity);
        for (int i = 0; bar != null && i < bar.size(); i++)
            if (bar.getItem(i).isActionViewExpanded())
                out.append("Progress: ").append(bar.getItem(i).getTitle()).append(" (action view shown)\n");
        if (withMenu) {
            out.append("Menu:");
            appendMenu(out, optionsMenu(activity), "");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\nDialog:");
            appendTexts(out, dialog.getWindow().getDecorView());
        }
        return out.append('\n').toString();
    }

    private static void appendMenu(StringBuilder out, Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible())
                continue;
            out.append('\n').append(indent).append("  ").append(item.getTitle()).append(item.isChecked() ? " (checked)" : "");
            if (item.hasSubMenu())
                appendMenu(out, item.getSubMenu(), indent + "  ");
        }
    }

    private static void appendTexts(StringBuilder out, View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            out.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                appendTexts(out, ((ViewGroup) view).getChildAt(i));
    }

    /** Draws the screen's window into a PNG file. */
    static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
