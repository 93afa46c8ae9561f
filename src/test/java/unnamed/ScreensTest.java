/*
 * Drives each screen through MainActivity as Host.launch starts it, on files written into emulated
 * external storage with set modification times so that the order of each list is known. Covered
 * are the video grid, the convert dialog with its preview, the file chooser, the queue dialog and
 * its toolbar badge, playing, sharing and deleting in the music list, sharing the app, and the
 * notification intents. Dialogs are read through latestDialog, which idles the main looper first
 * so that a dialog opened by a click is showing.
 */
package unnamed;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.renbevo.mp3.converter.mp3videoconverter.Host;
import com.renbevo.mp3.converter.mp3videoconverter.MainActivity;
import com.renbevo.mp3.converter.mp3videoconverter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screens do, through MainActivity as the app starts itself, on files in the emulated
 * storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void videoListShowsMoviesAndDownloadVideosNewestFirstAndRescansOnResume() throws Exception {
        // Modification times are in milliseconds: the .txt file falls between the two videos in
        // time, yet it must not be listed.
        file("Movies/old.mp4", new byte[1], 1000000);
        file("Download/new.webm", new byte[1], 3000000);
        file("Movies/notes.txt", new byte[1], 2000000);
        ActivityController<MainActivity> app = Host.launch(null);
        RecyclerView grid = (RecyclerView) app.get().findViewById(R.id.recycleview);

        // The grid lays out two columns.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // new.webm, modified at 3000000, comes before old.mp4 at 1000000, so the list is newest
        // first and videos in Download count too.
        assertEquals(Arrays.asList("new.webm", "old.mp4"), videos(grid));
        Rect offsets = new Rect();
        grid.getLayoutManager().calculateItemDecorationsForChild(grid.getChildAt(0), offsets);
        // The first cell is offset 8 pixels left, top and right, with nothing below.
        assertEquals(new Rect(8, 8, 8, 0), offsets);

        Host.storage("Movies/old.mp4").delete();
        Host.storage("Download/new.webm").delete();
        // Pausing and resuming makes the list scan again; with both videos deleted, the grid hides
        // and the empty message shows.
        app.pause().resume();
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, app.get().findViewById(R.id.no_video).getVisibility());
    }

    @Test
    public void convertDialogPreviewsAndQueuesTheVideo() throws Exception {
        file("Movies/clip.mp4", new byte[1], 1000000);
        MainActivity activity = Host.launch(null).get();
        ((RecyclerView) activity.findViewById(R.id.recycleview)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Clicking the first cell opens the convert dialog, titled with the file name without its
        // extension.
        AlertDialog dialog = latestDialog();
        assertEquals("Convert clip", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        Spinner spinner = (Spinner) dialog.findViewById(R.id.convert_spinner);
        // The spinner offers seven entries.
        assertEquals(7, spinner.getCount());

        ImageView play = (ImageView) dialog.findViewById(R.id.play_or_not);
        // The first tap starts the preview, hiding the thumbnail and switching the icon to stop;
        // the second tap undoes both.
        play.performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.convert_thumb).getVisibility());
        assertEquals(R.mipmap.play_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.convert_thumb).getVisibility());
        assertEquals(R.mipmap.play_icon, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Position 3 is the entry that queues bitrate "128", as assertTask checks below.
        spinner.setSelection(3);
        // The playback thread is taken before converting, while the dialog still has its player.
        Thread playback = ((SimpleExoPlayer) ((PlayerView) dialog.findViewById(R.id.player_view)).getPlayer()).getPlaybackLooper().getThread();
        dialog.findViewById(R.id.btn_convert).performClick();
        // Idling runs what the click posted, so the dialog is dismissed and the task queued before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // A released player has ended its playback thread.
        playback.join(10000);
        // The join waits at most ten seconds; a live thread after that means the player was not
        // released.
        assertFalse(playback.isAlive());
        // The output keeps the name, swaps the extension for .mp3, and goes under Music.
        assertTask(activity, Host.storage("Movies/clip.mp4"), "128", "Music/clip.mp3");
        // The badge shows the queue size, here one task.
        assertEquals("1", badge(activity));

        assertEquals("Converting clip", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // The snackbar's action opens the queue dialog, which lists the single task.
        activity.findViewById(R.id.snackbar_action).performClick();
        assertEquals(1, ((ListView) latestDialog().findViewById(R.id.lv_queue)).getAdapter().getCount());
    }

    @Test
    public void openPicksAFileInTheChooserAndConvertsIt() throws Exception {
        MainActivity activity = Host.launch(null).get();
        // The open menu item starts the chooser for a result, with its start path set to external
        // storage.
        shadowOf(activity).clickMenuItem(R.id.open);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), chooser.getStringExtra("path"));

        File picked = file("Download/my picked.mkv", new byte[1], 1000000);
        // Returning the picked file's URI as the result opens the same convert dialog for that
        // file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AlertDialog dialog = latestDialog();
        assertEquals("Convert my picked", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Converting without touching the spinner queues bitrate "copy", so the default entry is
        // copy; the space in the name carries into the output path.
        dialog.findViewById(R.id.btn_convert).performClick();
        assertTask(activity, picked, "copy", "Music/my picked.mp3");
    }

    @Test
    public void queueDialogListsTheTasksAndTheBadgeCountsThem() throws Exception {
        MainActivity activity = Host.launch(null).get();
        shadowOf(activity).clickMenuItem(R.id.queue);
        AlertDialog dialog = latestDialog();
        // With an empty queue, the dialog shows the message view in place of the list.
        assertEquals(View.GONE, dialog.findViewById(R.id.lv_queue).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_conv).getVisibility());
        dialog.dismiss();
        activity.updateQueueBadge();
        // With no tasks the queue item is hidden, so there is no badge to read.
        assertFalse(queueItem(activity).isVisible());

        for (String name : new String[]{"first.mp4", "second.mp4"}) {
            ConvertTask task = new ConvertTask();
            task.file = Host.storage("Movies/" + name);
            // These tasks only need a file; nothing is written to storage for them.
            activity.getConversionQueue().enqueue(task);
        }
        activity.updateQueueBadge();
        assertEquals("2", badge(activity));
        shadowOf(activity).clickMenuItem(R.id.queue);
        ListView list = (ListView) latestDialog().findViewById(R.id.lv_queue);
        // The progress is set straight on the first task; the open list shows it only after a
        // second of looper time has passed.
        activity.getConversionQueue().getTask(0).progress = 40;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View first = list.getChildAt(0);
        assertEquals("first", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        // In the shown text the percent sign comes before the number.
        assertEquals("%40", ((TextView) first.findViewById(R.id.tv_pb)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.pb_bar).getVisibility());
        // Only the first task's bar shows; the second task's bar stays hidden.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.pb_bar).getVisibility());
    }

    @Test
    public void musicListPlaysSharesAndDeletesTheMp3sAndTabsSwitchTheLists() throws Exception {
        // older.mp3 carries the launcher icon as its cover and newer.mp3 has none; the later time
        // makes newer.mp3 the newest.
        file("Music/older.mp3", Host.mp3(Files.readAllBytes(new File("src/main/res/mipmap-mdpi/ic_launcher.png").toPath())), 1000000);
        file("Music/newer.mp3", Host.mp3(null), 2000000);
        MainActivity activity = Host.launch(null).get();
        // The music tab hides the video pane and shows the music pane once the looper has run.
        activity.findViewById(R.id.music_dir).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.on_music).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.on_video).getVisibility());
        final ListView list = (ListView) activity.findViewById(R.id.lv_mp3);
        // Rows come newest first, each titled with the file name without its extension.
        assertEquals("newer", ((TextView) list.getChildAt(0).findViewById(R.id.tv_cover)).getText().toString());
        assertEquals("older", ((TextView) list.getChildAt(1).findViewById(R.id.tv_cover)).getText().toString());
        // The cover of the tagged file appears only after further idling; the file without a cover
        // keeps no drawable.
        Host.idleUntil(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.cover)).getDrawable() != null, 10000);
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.cover)).getDrawable());

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping a row starts a chooser whose wrapped intent opens the file's URI as audio.
        Intent play = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(Host.storage("Music/newer.mp3")), play.getData());
        assertEquals("audio/*", play.getType());

        // Entry 0 of the long-press dialog shares the file through a SEND intent with its name as
        // the subject.
        choose(list, 0, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(Uri.fromFile(Host.storage("Music/newer.mp3")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("newer", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Entry 1 deletes the file from storage and drops it from the list, leaving one row.
        choose(list, 1, 1);
        assertFalse(Host.storage("Music/older.mp3").exists());
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_mp3)).getAdapter().getCount());

        // The video tab switches the panes back, and the grid is still in the layout.
        activity.findViewById(R.id.video_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.on_video).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.on_music).getVisibility());
        assertTrue(activity.findViewById(R.id.recycleview) != null);
    }

    @Test
    public void shareSendsTheAppsTextWithItsStoreLink() throws Exception {
        MainActivity activity = Host.launch(null).get();
        // The share menu item starts a chooser wrapping a SEND intent whose text ends with the
        // app's store link.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Convert your videos to mp3 https://play.google.com/store/apps/details?id=com.renbevo.mp3.converter.mp3videoconverter",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationTapsOpenTheQueueOrClearTheDoneNotification() throws Exception {
        ActivityController<MainActivity> app = Host.launch(null);
        // A new intent with "notify" set to 1 opens the queue dialog.
        app.newIntent(new Intent(app.get(), MainActivity.class).putExtra("notify", 1));
        assertTrue(latestDialog().findViewById(R.id.lv_queue) != null);

        NotificationManager manager = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted under id 1, the id the next intent must clear.
        manager.notify(1, new Notification());
        // A new intent with "finish" set to true cancels notification 1.
        app.newIntent(new Intent(app.get(), MainActivity.class).putExtra("finish", true));
        assertNull(shadowOf(manager).getNotification(1));
    }

    /**
     * Makes the parent folders, writes the bytes and sets the modification time in milliseconds.
     */
    private static File file(String path, byte[] bytes, long modified) throws Exception {
        File file = Host.storage(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        file.setLastModified(modified);
        return file;
    }

    private static List<String> videos(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Reads the file from each bound holder, so every position has to be laid out in the
            // grid.
            names.add(((VideoListFragment.VideoViewHolder) grid.findViewHolderForAdapterPosition(i)).file.getName());
        }
        return names;
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-presses a music item and picks an entry of the Share / Delete dialog. */
    private static void choose(ListView list, int position, int choice) {
        // Calls the listener directly, as a long press would, then taps the chosen entry in the
        // dialog's list.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        ListView choices = latestDialog().getListView();
        choices.performItemClick(choices.getChildAt(choice), choice, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem queueItem(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.queue);
    }

    private static String badge(MainActivity activity) {
        // A hidden item has no badge to read, so visibility is checked first.
        assertTrue(queueItem(activity).isVisible());
        return ((TextView) queueItem(activity).getActionView().findViewById(R.id.menu_badge)).getText().toString();
    }

    private static void assertTask(MainActivity activity, File file, String bitrate, String outputName) {
        // Only the first task in the queue is compared.
        ConvertTask task = activity.getConversionQueue().getTask(0);
        assertEquals(file, task.file);
        assertEquals(bitrate, task.bitrate);
        assertEquals(outputName, task.outputName);
    }
}
